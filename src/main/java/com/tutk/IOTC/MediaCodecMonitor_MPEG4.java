/*
 * Gets compressed frames from an attached Camera and queues those with codec id 76 in a static
 * queue shared by every instance. Once the surface exists, a VideoRenderThread is started with
 * this monitor and the surface; when the surface goes away, surfaceDestroyed blocks until that
 * thread is no longer alive. The end of a recording's playback is found by comparing decodeCount
 * with the value saved by startPlaybackCountdown.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Renders a camera channel's MPEG-4 frames through MediaCodec onto its surface. */
public class MediaCodecMonitor_MPEG4 extends SurfaceView implements SurfaceHolder.Callback, IRegisterIOTCListener {
	static final AVFrameQueue VideoFrameQueue = new AVFrameQueue();
	static int keepFPS;
	static int drawFPS;
	static long mDecodeCount_temp;

	/** A stream of codec buffers, each a 4-byte big-endian length and its bytes; null for a camera. */
	public InputStream inputSource;
	MediaCodecListener codecListener;
	boolean retryFrame;
	AVFrame currentFrame;
	long lastFpsTime;
	volatile long decodeCount;
	volatile boolean waitPlaybackEnd;
	volatile long countdownDecodeCount;
	final Object renderLock = new Object();
	int outputStride;
	int outputHeight;

	private Camera camera;
	private int channel;
	VideoRenderThread renderThread;

	public MediaCodecMonitor_MPEG4(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	static ByteBuffer readInputBuffer(InputStream inputSource) throws IOException {
		DataInputStream in = new DataInputStream(inputSource);
		// readInt takes four bytes big-endian: 00 00 01 00 gives a 256-byte buffer, which
		// readFully fills or throws EOFException if the stream ends first.
		byte[] buffer = new byte[in.readInt()];
		in.readFully(buffer);
		return ByteBuffer.wrap(buffer);
	}

	void startPlaybackCountdown() {
		// PlaybackEndCheckTask copies this value when created and stops rendering if decodeCount
		// has not moved past it.
		countdownDecodeCount = decodeCount;
	}

	public void setMediaCodecListener(MediaCodecListener listener) {
		codecListener = listener;
	}

	/** While a recording plays back: rendering ends once no frame was decoded for 5 s. */
	public void waitForPlaybackEnd() {
		waitPlaybackEnd = true;
	}

	public void attachCamera(Camera camera, int channel) {
		this.camera = camera;
		this.channel = channel;
		// Unlike Monitor.attachCamera, this does not call startShow.
		camera.registerIOTCListener(this);
	}

	public void deattachCamera() {
		camera.unregisterIOTCListener(this);
	}

	@Override
	public void receiveFrameData(Camera camera, int channel, Bitmap bitmap) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] data, int size, int frameNo,
			byte[] frameInfo, boolean isIFrame, int codecId) {
		// Frames for another camera or channel, or with any other codec id, are dropped; the
		// AVFrame copies data up to size, and the info block.
		if (camera == this.camera && channel == this.channel && codecId == 76) {
			VideoFrameQueue.addLast(new AVFrame(data, size, frameInfo));
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNum,
			int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		renderThread = new VideoRenderThread(this, holder.getSurface());
		renderThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/** Stops rendering and waits until the render thread has released its decoder. */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (renderLock) {
			renderThread.stopRendering();
			while (renderThread.isAlive()) {
				try {
					// wait releases renderLock for up to 100 ms at a time, so code synchronizing
					// on it can run while the thread finishes; an interrupt returns before the
					// thread has ended.
					renderLock.wait(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
