/*
 * Created by Camera.start for each channel whose avClientStart succeeded, and kept in its sessions
 * map by channel; the channel and AV index stay fixed for its life.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

/** One open AV channel of a camera: its queues, statistics and last picture. */
final class CameraSession {
	final int sessionChannel;
	private final int avIndex;
	int receivedBytes;
	int extraReceivedBytes;
	int frameCount;
	int decoderIndex = -1;
	volatile Bitmap lastFrame;
	final AVFrameQueue VideoFrameQueue = new AVFrameQueue();
	final AVFrameQueue pendingQueue = new AVFrameQueue();
	final IOCtrlQueue ioCtrlQueue = new IOCtrlQueue();
	VideoReceiver videoReceiver;

	CameraSession(int channel, int avIndex) {
		this.sessionChannel = channel;
		this.avIndex = avIndex;
	}

	int getAvIndex() {
		return avIndex;
	}

	int getChannel() {
		return sessionChannel;
	}
}
