// Stand-in for the outside native (FFmpeg-based) decoder library, which is not available:
// it keeps the same static API and hands the decoding to JCodec (pure Java).
package com.android.codec.avc;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.common.VideoDecoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.jcodec.scale.ColorUtil;

public class FFmpegDecoder {
	public static final int CODEC_ID_H264 = 28;
	public static final int CODEC_ID_MPEG4 = 13;

	private static final class State {
		final VideoDecoder decoder;
		final byte[][] yuv;
		byte[] rgb565 = new byte[0];

		State(VideoDecoder decoder, int width, int height) {
			this.decoder = decoder;
			int size = ((width + 15) & ~15) * ((height + 15) & ~15);
			this.yuv = new byte[][] { new byte[size], new byte[size], new byte[size] };
		}
	}

	private static final Map<Long, State> decoders = new ConcurrentHashMap<>();
	private static final AtomicLong nextHandle = new AtomicLong(1);

	public static long create2(int width, int height, int unused1, int unused2, int codecId) {
		VideoDecoder decoder;
		if (codecId == CODEC_ID_H264) {
			decoder = new H264Decoder();
		} else if (codecId == CODEC_ID_MPEG4) {
			decoder = new MPEG4Decoder();
		} else {
			return 0;
		}
		long handle = nextHandle.getAndIncrement();
		decoders.put(handle, new State(decoder, Math.max(width, 16), Math.max(height, 16)));
		return handle;
	}

	public static int decodeToBuffer(long handle, ByteBuffer in, int offset, int length, ByteBuffer out,
			int[] outWidth, int[] outHeight) {
		outWidth[0] = 0;
		outHeight[0] = 0;
		State state = decoders.get(handle);
		if (state == null) {
			return -1;
		}
		try {
			synchronized (state) {
				byte[] data = new byte[length];
				ByteBuffer src = in.duplicate();
				src.position(offset);
				src.get(data);
				Picture pic = state.decoder.decodeFrame(ByteBuffer.wrap(data), state.yuv);
				if (pic == null) {
					return 0;
				}
				Rect crop = pic.getCrop();
				int x0 = crop == null ? 0 : crop.getX();
				int y0 = crop == null ? 0 : crop.getY();
				int w = crop == null ? pic.getWidth() : crop.getWidth();
				int h = crop == null ? pic.getHeight() : crop.getHeight();
				int bytes = w * h * 2;
				if (w <= 0 || h <= 0 || bytes > out.capacity()) {
					return 0;
				}
				Picture rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
				ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
				byte[] px = rgb.getPlaneData(0); // interleaved R,G,B, each stored as value - 128
				if (state.rgb565.length < bytes) {
					state.rgb565 = new byte[bytes];
				}
				byte[] dst = state.rgb565;
				int d = 0;
				for (int y = 0; y < h; y++) {
					int s = ((y0 + y) * pic.getWidth() + x0) * 3;
					for (int x = 0; x < w; x++, s += 3) {
						int r = px[s] + 128, g = px[s + 1] + 128, b = px[s + 2] + 128;
						int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
						dst[d++] = (byte) v;
						dst[d++] = (byte) (v >> 8);
					}
				}
				ByteBuffer o = out.duplicate();
				o.position(0);
				o.put(dst, 0, bytes);
				outWidth[0] = w;
				outHeight[0] = h;
				return bytes;
			}
		} catch (Throwable t) {
			return 0;
		}
	}

	public static void release(long handle) {
		decoders.remove(handle);
	}
}
