package com.tutk.IOTC;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The ioctrls waiting for a channel, and the thread that sends them on to the camera in order. After
 * stopSending it sends what is already queued, then ends.
 */
final class IOCtrlQueue extends Thread {
	private static final class IOCtrl {
		final int avIndex;
		final int type;
		final byte[] data;

		IOCtrl(int avIndex, int type, byte[] data) {
			this.avIndex = avIndex;
			this.type = type;
			this.data = data;
		}
	}

	private final LinkedBlockingQueue<IOCtrl> queue = new LinkedBlockingQueue<IOCtrl>();
	/**
	 * volatile because the stopping thread writes it and this sender thread reads it.
	 */
	private volatile boolean running = true;

	void enqueue(int avIndex, int type, byte[] data) {
		queue.add(new IOCtrl(avIndex, type, data));
	}

	void stopSending() {
		running = false;
	}

	@Override
	public void run() {
		while (true) {
			IOCtrl ioCtrl;
			try {
				// A timed poll rather than take, so running is rechecked at least every 50 ms once
				// the queue is empty.
				ioCtrl = queue.poll(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (ioCtrl == null) {
				// The thread ends only on an empty poll, so everything enqueued before stopSending
				// is still sent.
				if (!running) {
					return;
				}
				continue;
			}
			// data must not be null; its whole length is sent.
			AVAPIs.avSendIOCtrl(ioCtrl.avIndex, ioCtrl.type, ioCtrl.data, ioCtrl.data.length);
		}
	}
}
