package com.tutk.IOTC;

import android.graphics.Bitmap;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The camera's side of the P2P stand-in, for the tests and the example: it comes online, takes a
 * client's channel, sends frames with their info block and reads the ioctrls it is sent.
 */
final class TestDevice {
	static final int MPEG4 = 76;
	static final int H264 = 78;
	static final int MJPEG = 79;

	final String uid;
	private int avIndex = -1;
	byte[] lastIOCtrl;

	TestDevice(String uid) {
		this.uid = uid;
		// Logging in here puts the device online before any client connects.
		IOTCAPIs.IOTC_Device_Login(uid, "camera", "admin");
	}

	/** Takes the channel of the client that connected last. */
	void accept(int channel) {
		// This must be called after the client's start, since it takes the channel of the client
		// that connected last.
		avIndex = AVAPIs.avServStart(IOTCAPIs.IOTC_Listen(uid, 5000), "admin", "admin", 5, 0, channel);
	}

	void send(int codecId, boolean keyFrame, int timestampMs, byte[] data) {
		// The 16-byte little-endian info block: codec at 0 (short), key flag at byte 2, 1 at byte
		// 4, timestamp in ms at 12.
		ByteBuffer info = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		info.putShort(0, (short) codecId).put(2, (byte) (keyFrame ? 1 : 0)).put(4, (byte) 1).putInt(12, timestampMs);
		AVAPIs.avSendFrameData(avIndex, data, data.length, info.array(), 16);
	}

	/** The type of the next ioctrl the client sent (its body in lastIOCtrl), or a negative code. */
	int nextIOCtrl(int timeoutMs) {
		int[] type = new int[1];
		// Ioctrl bodies longer than 1024 bytes are cut off at that length.
		byte[] buf = new byte[1024];
		int size = AVAPIs.avRecvIOCtrl(avIndex, type, buf, buf.length, timeoutMs);
		// lastIOCtrl is null when the wait timed out or failed.
		lastIOCtrl = size < 0 ? null : java.util.Arrays.copyOf(buf, size);
		return size < 0 ? size : type[0];
	}

	static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** An H.264 key frame (SPS, PPS and IDR slice) of a grey picture, made with JCodec's encoder. */
	static byte[] h264KeyFrame(int width, int height) {
		Picture rgb = Picture.create(width, height, ColorSpace.RGB);
		Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
		ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
		H264Encoder encoder = H264Encoder.createH264Encoder();
		ByteBuffer frame = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv))).getData();
		byte[] data = new byte[frame.remaining()];
		frame.get(data);
		return data;
	}
}
