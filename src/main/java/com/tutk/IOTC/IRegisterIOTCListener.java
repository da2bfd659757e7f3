/*
 * Callbacks a Camera delivers to each registered listener: decoded bitmaps, raw frames with their
 * info block, and stream statistics, each tagged with camera and channel.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
	void receiveFrameData(Camera camera, int channel, Bitmap bitmap);

	void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] data, int size, int frameNo,
			byte[] frameInfo, boolean isIFrame, int codecId);

	void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNum, int frameCount,
			int incompleteFrameCount);
}
