/*
 * Runs one session from end to end and prints what each step returns, with no assertions. A
 * TestDevice logs in, the Camera connects and starts channel 0, and only then does the device
 * accept it. Listeners, a Monitor and an MPEG-4 monitor are attached before any frame is sent. A
 * snapshot and a recording are requested before the MJPEG, H.264 and MPEG-4 frames go out, so both
 * see them. The run waits for all ten MPEG-4 decodes before it stops the recording, reads the last
 * pictures, and detaches.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The camera library's example, run under Robolectric: mvn -q test -Dtest=CameraExample
 * A device comes online through the P2P stand-in and sends MJPEG, H.264 and MPEG-4 frames; a
 * Camera connects, a Monitor and a MediaCodecMonitor_MPEG4 show them, a snapshot is taken and a
 * few frames are recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {
	@Test
	public void run() throws Exception {
		TestDevice device = new TestDevice("EXAMPLE0000000000001");
		Camera camera = new Camera();
		// connect gives the session ID and start the AV index; either may be a negative error,
		// which is printed rather than checked.
		System.out.println("connect: session " + camera.connect(device.uid) + ", AV index " + camera.start(0, "admin", "admin"));
		// Must follow camera.start, since accept takes the channel of the client that connected
		// last.
		device.accept(0);
		camera.registerIOTCListener(new CameraTest.Recorder() {
			@Override
			public void receiveFrameData(Camera camera, int channel, Bitmap bitmap) {
				System.out.println("picture " + bitmap.getWidth() + "x" + bitmap.getHeight());
			}

			@Override
			public void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] data, int size, int frameNo,
					byte[] frameInfo, boolean isIFrame, int codecId) {
				System.out.println("frame " + frameNo + ": codec " + codecId + ", " + size + " bytes" + (isIFrame ? ", key" : ""));
			}
		});
		Monitor monitor = new Monitor(RuntimeEnvironment.getApplication());
		MediaCodecMonitor_MPEG4 mpeg4 = new MediaCodecMonitor_MPEG4(RuntimeEnvironment.getApplication());
		monitor.attachCamera(camera, 0);
		mpeg4.attachCamera(camera, 0);
		// Called by hand because no window ever creates the surface; decoding waits on it.
		mpeg4.surfaceCreated(mpeg4.getHolder());
		// Waits up to 2 s for the first ioctrl the attached monitors made the camera send, and
		// prints its type or a negative code.
		System.out.println("camera asked for ioctrl " + device.nextIOCtrl(2000));

		File snapshot = File.createTempFile("snapshot", ".png");
		File recording = File.createTempFile("recording", ".h264");
		// Requested before any frame, so the snapshot holds the first picture shown.
		camera.takeSnapshot(snapshot.getPath(), () -> System.out.println("snapshot saved: " + snapshot + ", " + snapshot.length() + " bytes"));
		camera.startRecording(recording.getPath());
		for (int i = 0; i < 3; i++) {
			// Frames 0, 40 and 80 ms apart; green rises 0, 80, 160 so each picture differs.
			device.send(TestDevice.MJPEG, true, i * 40, TestDevice.jpeg(160, 120, Color.rgb(0, 80 * i, 200)));
		}
		byte[] key = TestDevice.h264KeyFrame(128, 96);
		device.send(TestDevice.H264, true, 120, key);
		// A four-byte start code followed by the byte 0x41, a non-IDR slice header, sent as a
		// non-key frame after the key frame at 120 ms.
		device.send(TestDevice.H264, false, 160, new byte[] { 0, 0, 0, 1, 0x41, 0 });
		for (int i = 0; i < 10; i++) {
			// Ten frames from 200 to 560 ms; only the first is marked as a key frame.
			device.send(TestDevice.MPEG4, i == 0, 200 + i * 40, new byte[] { 0, 0, 1, (byte) 0xB6, (byte) i });
		}
		System.out.println("camera told: ioctrl " + device.nextIOCtrl(3000));
		// Blocks for at most about 3 s and fails the run if fewer than ten frames were decoded.
		CameraTest.waitFor(() -> mpeg4.decodeCount == 10);
		camera.stopRecording();
		// Throws a null pointer if no picture reached either the session or the Monitor.
		System.out.println("last picture " + camera.sessions.get(0).lastFrame.getWidth() + "x" + camera.sessions.get(0).lastFrame.getHeight()
				+ ", Monitor's " + monitor.lastBitmap.getWidth() + "x" + monitor.lastBitmap.getHeight());
		System.out.println("MPEG-4 frames decoded by MediaCodec: " + mpeg4.decodeCount);
		System.out.println("recording: " + recording + ", " + recording.length() + " bytes");

		monitor.deattachCamera();
		// CameraTest expects this ioctrl only after a delay of about a second, so a 3 s wait is
		// allowed.
		System.out.println("after the stop: ioctrl " + device.nextIOCtrl(3000));
		mpeg4.surfaceDestroyed(mpeg4.getHolder());
		camera.disconnect();
	}
}
