/*
 * Attaches both an MPEG-4 monitor and a Monitor to one camera, as CameraExample does, and checks
 * decoding, pacing and the end of rendering after playback stops. The frame queue, keepFPS and
 * drawFPS are static, so they are reset before each test, and the first ioctrl, 511, is consumed
 * before frames are sent. surfaceCreated and surfaceDestroyed are called by hand on both sides of
 * each test.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MPEG-4 frames from a camera, rendered as the example attaches the monitors. */
@RunWith(RobolectricTestRunner.class)
public class MediaCodecMonitorTest {
	final TestDevice device = new TestDevice("CAMTEST0000000000002");
	final Camera camera = new Camera();
	final Monitor monitor = new Monitor(RuntimeEnvironment.getApplication());
	final MediaCodecMonitor_MPEG4 mpeg4 = new MediaCodecMonitor_MPEG4(RuntimeEnvironment.getApplication());

	@Before
	public void attach() {
		MediaCodecMonitor_MPEG4.VideoFrameQueue.removeAll();
		MediaCodecMonitor_MPEG4.keepFPS = 0;
		MediaCodecMonitor_MPEG4.drawFPS = 0;
		camera.connect(device.uid);
		camera.start(0, "admin", "admin");
		device.accept(0);
		mpeg4.attachCamera(camera, 0);
		monitor.attachCamera(camera, 0);
		// No window creates the surface, so it is created here before frames arrive.
		mpeg4.surfaceCreated(mpeg4.getHolder());
		assertEquals(511, device.nextIOCtrl(2000));
	}

	@After
	public void detach() {
		mpeg4.surfaceDestroyed(mpeg4.getHolder());
		camera.disconnect();
		IOTCAPIs.IOTC_DeInitialize();
	}

	/** 40 frames 40 ms apart: all are decoded, paced at about 25 a second. */
	void sendStream() {
		for (int i = 0; i < 40; i++) {
			// A key frame every tenth frame (0, 10, 20, 30), with timestamps 0 to 1560 ms. The
			// bytes 00 00 01 B6 are the MPEG-4 VOP start code, and the last byte makes each frame
			// differ.
			device.send(TestDevice.MPEG4, i % 10 == 0, i * 40, new byte[] { 0, 0, 1, (byte) 0xB6, (byte) i });
		}
	}

	@Test
	public void mpeg4FramesAreDecodedAndCounted() throws Exception {
		sendStream();
		CameraTest.waitFor(() -> mpeg4.decodeCount == 40);
		int fps = MediaCodecMonitor_MPEG4.keepFPS;
		// Frames 40 ms apart give 25 a second; 20 to 27 is accepted.
		assertTrue("keepFPS " + fps, fps >= 20 && fps <= 27);
	}

	@Test
	public void renderingEndsAboutFiveSecondsAfterPlaybackStops() throws Exception {
		// Counted first so the check below measures only timers created during this test.
		long timers = timerThreads();
		// Turned on before the stream so the countdown covers its end.
		mpeg4.waitForPlaybackEnd();
		sendStream();
		CameraTest.waitFor(() -> mpeg4.decodeCount == 40);
		// java.util.Timer threads are named "Timer-N" by default; at most one new one may appear
		// for all countdowns.
		assertTrue("one timer for all countdowns", timerThreads() - timers <= 1);
		long stopped = System.currentTimeMillis();
		synchronized (mpeg4.renderLock) {
			// renderLock must be notified between 4 and 7 s after the last decode; a wait that
			// times out at 10 s fails.
			mpeg4.renderLock.wait(10000);
		}
		long waited = System.currentTimeMillis() - stopped;
		assertTrue("woke after " + waited, waited > 4000 && waited < 7000);
		assertFalse(mpeg4.waitPlaybackEnd);
		// The render thread must end within a second of that wake-up.
		mpeg4.renderThread.join(1000);
		assertFalse(mpeg4.renderThread.isAlive());
	}

	static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}
}
