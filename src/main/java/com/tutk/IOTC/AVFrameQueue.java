/*
 * Holds frames in arrival order; every method locks the queue, so producer and consumer threads
 * can share it.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

/** A thread-safe first-in first-out queue of frames. */
final class AVFrameQueue {
	private final LinkedList<AVFrame> frames = new LinkedList<AVFrame>();

	synchronized int getCount() {
		return frames.size();
	}

	synchronized void addLast(AVFrame frame) {
		frames.addLast(frame);
	}

	synchronized AVFrame removeHead() {
		// Returns null when the queue is empty.
		return frames.pollFirst();
	}

	synchronized void removeAll() {
		frames.clear();
	}
}
