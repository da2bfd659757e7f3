/*
 * Registers with a Camera, starts its show for one channel and draws each decoded bitmap for that
 * camera and channel across the whole surface. The surface callbacks store and clear the holder,
 * so drawing is skipped while no surface exists, though the latest bitmap is still kept in
 * lastBitmap.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;

/** Shows a camera channel's pictures on its surface. */
public class Monitor extends SurfaceView implements SurfaceHolder.Callback, IRegisterIOTCListener {
	private static final long STOP_SHOW_DELAY_MS = 1000L;

	Camera camera;
	int channel;
	private SurfaceHolder surfaceHolder;
	volatile Bitmap lastBitmap;

	public Monitor(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void attachCamera(Camera camera, int channel) {
		this.camera = camera;
		this.channel = channel;
		camera.registerIOTCListener(this);
		camera.startShow(channel);
	}

	/** Stops receiving now; the show itself stops after a delay, on a timer. */
	public void deattachCamera() {
		camera.unregisterIOTCListener(this);
		new Timer().schedule(new StopShowTask(this), STOP_SHOW_DELAY_MS);
	}

	@Override
	public void receiveFrameData(Camera camera, int channel, Bitmap bitmap) {
		if (camera != this.camera || channel != this.channel) {
			return;
		}
		lastBitmap = bitmap;
		// Read once into a local, so surfaceDestroyed clearing the field between the null check
		// and the unlock cannot break this call.
		SurfaceHolder holder = surfaceHolder;
		Canvas canvas = holder == null ? null : holder.lockCanvas();
		if (canvas != null) {
			// A null source rectangle draws the whole bitmap stretched to the canvas, so aspect
			// ratio is not kept: a 640x360 picture fills a 1080x1920 canvas.
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] data, int size, int frameNo,
			byte[] frameInfo, boolean isIFrame, int codecId) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNum,
			int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}
}
