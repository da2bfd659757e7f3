/*
 * Copies the countdown value once when created; when run, it stops rendering only if the monitor
 * still waits for the end and decodeCount equals that copy, then clears the wait flag.
 */
package com.tutk.IOTC;

import java.util.TimerTask;

/** Ends playback when no frame was decoded since the countdown began. */
final class PlaybackEndCheckTask extends TimerTask {
	private final VideoRenderThread renderThread;
	private final long countdownDecodeCount;

	PlaybackEndCheckTask(VideoRenderThread renderThread) {
		this.renderThread = renderThread;
		this.countdownDecodeCount = renderThread.monitor.countdownDecodeCount;
	}

	@Override
	public void run() {
		MediaCodecMonitor_MPEG4 monitor = renderThread.monitor;
		if (monitor.waitPlaybackEnd && monitor.decodeCount == countdownDecodeCount) {
			renderThread.stopRendering();
			monitor.waitPlaybackEnd = false;
		}
	}
}
