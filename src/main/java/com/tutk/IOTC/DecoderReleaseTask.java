/*
 * Run on another thread, it waits for the receiver thread to end before freeing the decoder
 * handle; if interrupted while waiting, the handle is not released.
 */
package com.tutk.IOTC;

import com.android.codec.avc.FFmpegDecoder;

/** Releases a receiver's decoder once the receiver has ended. */
final class DecoderReleaseTask implements Runnable {
	private final VideoReceiver receiver;
	private final long handle;

	DecoderReleaseTask(VideoReceiver receiver, long handle) {
		this.receiver = receiver;
		this.handle = handle;
	}

	@Override
	public void run() {
		try {
			receiver.join();
		} catch (InterruptedException e) {
			return;
		}
		FFmpegDecoder.release(handle);
	}
}
