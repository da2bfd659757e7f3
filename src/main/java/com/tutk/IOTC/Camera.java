package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A P2P camera: connect by UID, start a channel, show its video to the registered listeners, take
 * snapshots and record the H.264 stream.
 */
public class Camera {
	public interface SnapshotListener {
		void OnSnapshotComplete();
	}

	/**
	 * These are static, so they are shared by every Camera instance rather than kept per camera.
	 */
	static int nCodecId_temp;
	static int nFlow_total_FPS_count;
	static int nFlow_total_FPS_count_noClear;
	static int view_Width;
	static int view_Height;

	/**
	 * -1 means not connected. connect stores the library's result here even when it is a negative
	 * error.
	 */
	volatile int sessionId = -1;
	final Object lockObject = new Object();
	final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	final Map<Integer, CameraSession> sessions = new ConcurrentHashMap<Integer, CameraSession>();
	int receivedFrameCount;
	int decodedFrameCount;
	boolean needFirstFrameBitmap;

	volatile boolean snapshotRequested;
	Bitmap snapshotBitmap;
	SnapshotListener snapshotListener;
	private String snapshotPath;

	int codec_ID_for_recording;
	volatile boolean isRecording;
	long lastRecordFrameTime = -1;
	private OutputStream recordStream;
	private boolean recordKeyFrameSeen;

	/** Opens the P2P session; returns its id, or the library's negative error code. */
	public int connect(String uid) {
		sessionId = IOTCAPIs.IOTC_Connect_ByUID(uid);
		return sessionId;
	}

	/** Opens a channel and its ioctrl sender; returns the AV index, or a negative error code. */
	public int start(int channel, String account, String password) {
		// This uses whatever sessionId holds, so connect must have succeeded first.
		int avIndex = AVAPIs.avClientStart(sessionId, account, password, 20, new int[1], channel);
		if (avIndex >= 0) {
			// A session is registered only when avClientStart succeeds.
			CameraSession session = new CameraSession(channel, avIndex);
			sessions.put(channel, session);
			// The sender thread starts here, so ioctrls queued through sendIOCtrl go out from now
			// on.
			session.ioCtrlQueue.start();
		}
		return avIndex;
	}

	public void startShow(int channel) {
		CameraSession session = sessions.get(channel);
		// At most one receiver per channel; calling this again while showing does nothing.
		if (session != null && session.videoReceiver == null) {
			session.videoReceiver = new VideoReceiver(this, session);
			session.videoReceiver.start();
		}
	}

	/** Stops the channel's receiver and waits until it has ended. */
	public void stopShow(int channel) {
		CameraSession session = sessions.get(channel);
		if (session == null || session.videoReceiver == null) {
			return;
		}
		// The thread is joined before the field is cleared, so startShow cannot start a second
		// receiver while this one still runs.
		session.videoReceiver.stopThread();
		try {
			session.videoReceiver.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		session.videoReceiver = null;
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		// A listener registered twice is kept once, so it gets each frame once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		listeners.remove(listener);
	}

	/** Stops every channel, sends what waits for the camera, and closes the session. */
	public void disconnect() {
		// Per channel the order matters: stop the receiver, let the sender finish queued ioctrls,
		// and only then close the AV channel they send on.
		for (CameraSession session : sessions.values()) {
			stopShow(session.getChannel());
			session.ioCtrlQueue.stopSending();
			try {
				session.ioCtrlQueue.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			AVAPIs.avClientStop(session.getAvIndex());
		}
		sessions.clear();
		// This closes any open record file, even if the caller never stopped recording.
		stopRecording();
		IOTCAPIs.IOTC_Session_Close(sessionId);
		// Reset only after every channel is closed and the session itself is closed.
		sessionId = -1;
	}

	void sendIOCtrl(int channel, int type, byte[] data) {
		// Nothing is sent for a channel that was never started.
		CameraSession session = sessions.get(channel);
		if (session != null) {
			session.ioCtrlQueue.enqueue(session.getAvIndex(), type, data);
		}
	}

	/** The next picture shown is saved at path (PNG), then the listener is told. */
	public void takeSnapshot(String path, SnapshotListener listener) {
		snapshotPath = path;
		snapshotListener = listener;
		// The volatile flag is written last, so a thread that sees it true also sees the path and
		// listener set above.
		snapshotRequested = true;
	}

	boolean saveSnapshot(Bitmap bitmap) {
		// try-with-resources closes the file even when compress fails. An IOException gives false.
		try (FileOutputStream out = new FileOutputStream(snapshotPath)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	void onSnapshotTaken() {
		// Clearing the request means only one picture is saved per takeSnapshot.
		snapshotRequested = false;
	}

	/** Records the H.264 stream, from its next key frame on, to path as raw H.264. */
	public boolean startRecording(String path) {
		try {
			// If the file cannot be opened, no recording state changes.
			recordStream = new FileOutputStream(path);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Reset before isRecording is set, so nothing is written until the next key frame; raw
		// H.264 cut mid-stream would not decode from its start.
		recordKeyFrameSeen = false;
		lastRecordFrameTime = -1;
		isRecording = true;
		return true;
	}

	public synchronized void stopRecording() {
		isRecording = false;
		if (recordStream != null) {
			try {
				recordStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			recordStream = null;
		}
	}

	void onRecordingKeyFrame() {
		recordKeyFrameSeen = true;
	}

	/**
	 * Synchronized with stopRecording, so a write never runs on a stream that is being closed.
	 */
	synchronized void recordVideoFrame(byte[] data, int offset, int length, int intervalMs) {
		// Frames are dropped before onRecordingKeyFrame has been called and after stopRecording.
		if (recordStream == null || !recordKeyFrameSeen) {
			return;
		}
		try {
			recordStream.write(data, offset, length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The power of two (or multiple of 8 above 8) to scale a picture down by so that its shorter side
	 * stays at least minSideLength and it has at most maxNumOfPixels; -1 leaves either unbounded.
	 */
	static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// ceil keeps the scaled pixel count at or under the limit. For 3000x2000 with a limit of
		// 1000000, sqrt(6) = 2.45 becomes 3.
		int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// 128 is the cap used when no minimum side is given.
		int upperBound = minSideLength == -1 ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		int initialSize;
		// When the two bounds conflict, the pixel limit wins.
		if (upperBound < lowerBound) {
			initialSize = lowerBound;
		} else if (maxNumOfPixels == -1 && minSideLength == -1) {
			initialSize = 1;
		} else {
			initialSize = minSideLength == -1 ? lowerBound : upperBound;
		}
		if (initialSize > 8) {
			// Above 8, the value rounds up to a multiple of 8 instead: 10 gives 16, and 17 gives
			// 24.
			return (initialSize + 7) / 8 * 8;
		}
		int roundedSize = 1;
		// Rounds up to the next power of two: the 3 from the example above becomes 4.
		while (roundedSize < initialSize) {
			roundedSize <<= 1;
		}
		return roundedSize;
	}
}
