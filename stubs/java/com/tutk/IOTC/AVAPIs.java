// Stand-in for the P2P library's AV calls: the camera is a device, not rebuilt. Each AV channel of a
// session (IOTCAPIs) has a client index and a device index; frames go from the device to the client
// with a running frame number, ioctrls go either way.
package com.tutk.IOTC;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AVAPIs {
	public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
	public static final int AV_ER_INVALID_SID = -20010;
	public static final int AV_ER_DATA_NOREADY = -20012;

	/** A frame (data, info block, number) or an ioctrl (data, type). */
	private static final class Message {
		final byte[] data;
		final byte[] info;
		final int number;

		Message(byte[] data, int size, byte[] info, int number) {
			this.data = Arrays.copyOf(data, size);
			this.info = info;
			this.number = number;
		}
	}

	/** One AV channel: the frames and ioctrls waiting on each side. */
	private static final class Channel {
		final LinkedBlockingQueue<Message> frames = new LinkedBlockingQueue<Message>();
		final LinkedBlockingQueue<Message> toDevice = new LinkedBlockingQueue<Message>();
		final LinkedBlockingQueue<Message> toClient = new LinkedBlockingQueue<Message>();
		int frameNo;
	}

	/** Keyed by AV index: even for the client's side, odd for the device's. */
	static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
	static final Map<String, Channel> bySessionChannel = new ConcurrentHashMap<>();
	private static final AtomicInteger nextIndex = new AtomicInteger();

	private static int open(int sid, int channel, int side) {
		if (!IOTCAPIs.sessions.containsKey(sid)) {
			return AV_ER_INVALID_SID;
		}
		Channel ch = bySessionChannel.computeIfAbsent(sid + "/" + channel, k -> new Channel());
		int index = nextIndex.getAndIncrement() * 2 + side;
		channels.put(index, ch);
		return index;
	}

	public static int avClientStart(int sid, String account, String password, int timeoutSec, int[] servType, int channel) {
		return open(sid, channel, 0);
	}

	public static int avServStart(int sid, String account, String password, int timeoutSec, int servType, int channel) {
		return open(sid, channel, 1);
	}

	public static void avClientStop(int avIndex) {
		channels.remove(avIndex);
	}

	/** Device side: queues one frame for the client, with its info block (FRAMEINFO_t). */
	public static int avSendFrameData(int avIndex, byte[] data, int size, byte[] frameInfo, int infoSize) {
		Channel ch = channels.get(avIndex);
		if (ch == null) {
			return AV_ER_INVALID_SID;
		}
		synchronized (ch) {
			ch.frames.add(new Message(data, size, Arrays.copyOf(frameInfo, infoSize), ch.frameNo++));
		}
		return 0;
	}

	/** Client side: the next frame's size, or AV_ER_DATA_NOREADY when none waits. */
	public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMaxSize, int[] outBufSize, int[] outFrameSize,
			byte[] frameInfo, int frameInfoMaxSize, int[] outFrameInfoSize, int[] frameNo) {
		Channel ch = channels.get(avIndex);
		if (ch == null) {
			return AV_ER_INVALID_SID;
		}
		Message frame = ch.frames.poll();
		if (frame == null) {
			return AV_ER_DATA_NOREADY;
		}
		if (frame.data.length > bufMaxSize) {
			return AV_ER_BUFPARA_MAXSIZE_INSUFF;
		}
		System.arraycopy(frame.data, 0, buf, 0, frame.data.length);
		outFrameInfoSize[0] = Math.min(frame.info.length, frameInfoMaxSize);
		System.arraycopy(frame.info, 0, frameInfo, 0, outFrameInfoSize[0]);
		outBufSize[0] = frame.data.length;
		outFrameSize[0] = frame.data.length;
		frameNo[0] = frame.number;
		return frame.data.length;
	}

	public static void avClientCleanBuf(int avIndex) {
		Channel ch = channels.get(avIndex);
		if (ch != null) {
			ch.frames.clear();
		}
	}

	public static int avSendIOCtrl(int avIndex, int type, byte[] data, int size) {
		Channel ch = channels.get(avIndex);
		if (ch == null) {
			return AV_ER_INVALID_SID;
		}
		(avIndex % 2 == 0 ? ch.toDevice : ch.toClient).add(new Message(data, size, null, type));
		return 0;
	}

	/** The next ioctrl sent to this side: its size, its type in type[0]; AV_ER_DATA_NOREADY after the timeout. */
	public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int maxSize, int timeoutMs) {
		Channel ch = channels.get(avIndex);
		if (ch == null) {
			return AV_ER_INVALID_SID;
		}
		try {
			Message msg = (avIndex % 2 == 0 ? ch.toClient : ch.toDevice).poll(timeoutMs, TimeUnit.MILLISECONDS);
			if (msg == null) {
				return AV_ER_DATA_NOREADY;
			}
			type[0] = msg.number;
			int size = Math.min(msg.data.length, maxSize);
			System.arraycopy(msg.data, 0, buf, 0, size);
			return size;
		} catch (InterruptedException e) {
			return AV_ER_DATA_NOREADY;
		}
	}
}
