/*
 * Tests Camera against a TestDevice over the AVAPIs/IOTCAPIs calls. Before each test the camera
 * connects and starts channel 0, the device accepts it, and a Recorder is registered. After each
 * test the camera disconnects and IOTC is deinitialised. Frames sent with device.send reach
 * listeners on the camera's own threads, so assertions poll with waitFor. ioctrls the camera sends
 * are read in order with nextIOCtrl, and each test first consumes the one that starting the show
 * produces before it sends frames.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import talvevik.AVIOCTRLDEFs_hx;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/** Records what the camera hands its listeners. */
	static class Recorder implements IRegisterIOTCListener {
		/**
		 * Copy-on-write lists, because camera threads add while the test thread reads sizes and
		 * elements.
		 */
		final List<Bitmap> bitmaps = new CopyOnWriteArrayList<Bitmap>();
		final List<Integer> frameNos = new CopyOnWriteArrayList<Integer>();
		/**
		 * Replaced as a whole array, so a reader never sees a mix of two reports.
		 */
		volatile int[] info;

		public void receiveFrameData(Camera camera, int channel, Bitmap bitmap) {
			bitmaps.add(bitmap);
		}

		public void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] data, int size, int frameNo,
				byte[] frameInfo, boolean isIFrame, int codecId) {
			frameNos.add(frameNo);
		}

		public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNum,
				int frameCount, int incompleteFrameCount) {
			// Keeps frame rate, online number and frame count; bit rate and incomplete frames are
			// not checked.
			info = new int[] { frameRate, onlineNum, frameCount };
		}
	}

	/**
	 * JUnit makes a new instance per test, so each test gets a fresh device (logged in by its
	 * constructor) and a fresh camera.
	 */
	final TestDevice device = new TestDevice("CAMTEST0000000000001");
	final Camera camera = new Camera();
	final Recorder recorder = new Recorder();

	@Before
	public void connect() {
		assertTrue(camera.connect(device.uid) >= 0);
		assertTrue(camera.start(0, "admin", "admin") >= 0);
		// Must come after start: accept takes the channel of the client that connected last.
		device.accept(0);
		camera.registerIOTCListener(recorder);
	}

	@After
	public void disconnect() {
		camera.disconnect();
		IOTCAPIs.IOTC_DeInitialize();
	}

	/**
	 * Checks up to 300 times 10 ms apart, about 3 s in all, then checks once more, so a condition
	 * that turns true on the last sleep still passes.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	@Test
	public void mjpegFramesReachEveryListenerAsBitmapsWithStatistics() throws Exception {
		Monitor monitor = new Monitor(RuntimeEnvironment.getApplication());
		monitor.attachCamera(camera, 0);
		// Attaching a Monitor must make the camera send ioctrl type 511 before any frame is read.
		assertEquals(511, device.nextIOCtrl(2000));
		for (int i = 0; i < 3; i++) {
			device.send(TestDevice.MJPEG, true, i * 40, TestDevice.jpeg(64, 48, Color.RED));
		}
		waitFor(() -> recorder.bitmaps.size() == 3 && recorder.info != null);
		// Three bitmaps of 64x48 must arrive, and the Monitor must keep the last one.
		assertEquals(48, recorder.bitmaps.get(2).getHeight());
		assertEquals(64, monitor.lastBitmap.getWidth());
		// frames shown, online number, frames received
		assertArrayEquals(new int[] { 3, 1, 3 }, recorder.info);
	}

	@Test
	public void h264FramesReachListenersAndTheFirstFillsLastFrame() throws Exception {
		camera.startShow(0);
		// The ioctrl from startShow is consumed and not checked here.
		device.nextIOCtrl(2000);
		device.send(TestDevice.H264, true, 0, TestDevice.h264KeyFrame(96, 64));
		waitFor(() -> camera.sessions.get(0).lastFrame != null);
		assertEquals(96, camera.sessions.get(0).lastFrame.getWidth());
		assertEquals(64, camera.sessions.get(0).lastFrame.getHeight());
		// One frame numbered 0 reaches the listeners; the first frame also sets lastFrame.
		assertEquals(List.of(0), recorder.frameNos);
	}

	@Test
	public void snapshotSavesTheNextPictureAndClearsTheRequest() throws Exception {
		File file = File.createTempFile("snapshot", ".png");
		CountDownLatch told = new CountDownLatch(1);
		camera.startShow(0);
		device.nextIOCtrl(2000);
		// The request is made before the frame is sent, so that frame is the one written to the
		// file.
		camera.takeSnapshot(file.getPath(), told::countDown);
		device.send(TestDevice.MJPEG, true, 0, TestDevice.jpeg(32, 24, Color.BLUE));
		assertTrue(told.await(3, TimeUnit.SECONDS));
		byte[] png = Files.readAllBytes(file.toPath());
		assertEquals(32, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		// The flag may clear after the callback runs, so it is polled rather than read once.
		waitFor(() -> !camera.snapshotRequested);
	}

	@Test
	public void recordingWritesFramesFromTheFirstKeyFrameOn() throws Exception {
		File file = File.createTempFile("record", ".h264");
		camera.startShow(0);
		device.nextIOCtrl(2000);
		device.send(TestDevice.H264, true, 0, new byte[] { 0, 0, 0, 1, 0x65, 0 });
		// Frames already flow when recording starts, so the recording waits for a later key frame.
		waitFor(() -> recorder.frameNos.size() == 1);
		assertTrue(camera.startRecording(file.getPath()));
		byte[] p1 = { 0, 0, 0, 1, 0x41, 1 }, key = { 0, 0, 0, 1, 0x65, 2 }, p3 = { 0, 0, 0, 1, 0x41, 3 };
		device.send(TestDevice.H264, false, 40, p1);
		device.send(TestDevice.H264, true, 80, key);
		device.send(TestDevice.H264, false, 120, p3);
		// Key frame plus p3 make 12 bytes; p1 comes before that key frame and must not be written.
		waitFor(() -> file.length() >= key.length + p3.length);
		camera.stopRecording();
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x65, 2, 0, 0, 0, 1, 0x41, 3 }, Files.readAllBytes(file.toPath()));
		assertFalse(camera.isRecording);
	}

	@Test
	public void firstMpeg4KeyFrameIsReportedToTheCameraOnce() throws Exception {
		camera.startShow(0);
		// Two key frames are sent, but only the first may produce ioctrl 4098, with an 8-byte body
		// of zeros.
		assertEquals(511, device.nextIOCtrl(2000));
		device.send(TestDevice.MPEG4, true, 0, new byte[] { 1 });
		device.send(TestDevice.MPEG4, false, 40, new byte[] { 2 });
		device.send(TestDevice.MPEG4, true, 80, new byte[] { 3 });
		assertEquals(4098, device.nextIOCtrl(2000));
		assertArrayEquals(new byte[8], device.lastIOCtrl);
		// All three frames are handled before the last check, so the second key frame has had its
		// chance to send another ioctrl.
		waitFor(() -> recorder.frameNos.size() == 3);
		assertEquals(AVAPIs.AV_ER_DATA_NOREADY, device.nextIOCtrl(300));
	}

	@Test
	public void deattachStopsTheShowAfterTheDelay() throws Exception {
		Monitor monitor = new Monitor(RuntimeEnvironment.getApplication());
		monitor.attachCamera(camera, 0);
		assertEquals(511, device.nextIOCtrl(2000));
		// The listener is removed at once, but the stop ioctrl, 767, must come no sooner than 900
		// ms later; videoReceiver is then cleared.
		monitor.deattachCamera();
		assertFalse(camera.listeners.contains(monitor));
		long start = System.currentTimeMillis();
		assertEquals(767, device.nextIOCtrl(5000));
		assertTrue(System.currentTimeMillis() - start >= 900);
		waitFor(() -> camera.sessions.get(0).videoReceiver == null);
	}

	@Test
	public void stopShowRightAfterStartShowReturns() throws Exception {
		// Both calls run on one separate thread, so a hang in stopShow shows as a thread still
		// alive after 5 s rather than a blocked test.
		Thread show = new Thread(() -> {
			camera.startShow(0);
			camera.stopShow(0);
		});
		show.start();
		show.join(5000);
		assertFalse("stopShow hung", show.isAlive());
	}

	/** A gap in frame numbers drops frames until the next key frame; the stream starts at a key frame. */
	@Test
	public void frameNumberAndKeyFrameRulesAndConnectErrors() throws Exception {
		camera.startShow(0);
		device.nextIOCtrl(2000);
		device.send(TestDevice.H264, false, 0, new byte[] { 0 }); // 0: no key frame yet, dropped
		device.send(TestDevice.H264, true, 40, new byte[] { 1 }); // 1
		device.send(TestDevice.H264, false, 80, new byte[] { 2 }); // 2
		// avRecvFrameData2 takes the frame off the queue before it returns
		// AV_ER_BUFPARA_MAXSIZE_INSUFF, so frame 3 never arrives and frame 4 follows a gap.
		device.send(TestDevice.H264, false, 120, new byte[4147201]); // 3: too big, lost
		device.send(TestDevice.H264, false, 160, new byte[] { 4 }); // 4: after the gap, dropped
		device.send(TestDevice.H264, true, 200, new byte[] { 5 }); // 5
		device.send(TestDevice.H264, false, 240, new byte[] { 6 }); // 6
		waitFor(() -> recorder.frameNos.size() == 4);
		assertEquals(List.of(1, 2, 5, 6), recorder.frameNos);

		Camera unknown = new Camera();
		// A new Camera with a UID no device logged in with: connect must give
		// IOTC_ER_CAN_NOT_FIND_DEVICE, and start on that failed session a negative code.
		assertEquals(IOTCAPIs.IOTC_ER_CAN_NOT_FIND_DEVICE, unknown.connect("NO-SUCH-UID"));
		assertTrue(unknown.start(0, "admin", "admin") < 0);
	}

	@Test
	public void timeZoneMessageFollowsItsLayout() {
		byte[] zone = "Asia/Jerusalem".getBytes();
		// Expected layout: three little-endian ints at offsets 0, 4 and 8 (276, 1, 120), the zone
		// name from offset 12 ending in a zero byte, then at 268 only the low 32 bits of the long,
		// 0x55667788 from 0x1122334455667788, and the last int at 272, for 276 bytes in all.
		byte[] msg = AVIOCTRLDEFs_hx.SMsgAVIoctrlTimeZoneExt.parseContent(276, 1, 120, zone, 0x1122334455667788L, 1);
		ByteBuffer b = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(276, msg.length);
		assertEquals(276, b.getInt(0));
		assertEquals(1, b.getInt(4));
		assertEquals(120, b.getInt(8));
		assertEquals("Asia/Jerusalem", new String(msg, 12, zone.length));
		assertEquals(0, msg[12 + zone.length]);
		assertEquals(0x55667788, b.getInt(268));
		assertEquals(1, b.getInt(272));
	}
}
