package com.solnovan.P2PCamLive.Deluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.MyApplication;
import com.hichip.HiSmartWifiSet;
import com.solnovan.bayitcam.DeviceListActivity;
import com.solnovan.bayitcam.R;

import io.vec.demo.mediacodec.DecodeActivity;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceSelectSetTest {
	/**
	 * Path where the screen writes its tone file; tests read it back or block it with a directory.
	 */
	private static final String WAV = "/sdcard/tone_generate_test12345678.wav";

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi()).setConnectionInfo(info);
		scanHomeNet("[WPA2-PSK-CCMP][ESS]");
		// Longer than the 50 s run: at its end the shadow player's replay (prepare, start) loops at one instant.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(WAV)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
		// The directory must exist for the tone to be written; deleting any earlier file lets the
		// refusal test prove no new tone was made.
		new File("/sdcard").mkdirs();
		new File(WAV).delete();
		// As on a phone, frames come as time passes (by default each frame request moves the clock 15 ms).
		ShadowChoreographer.setPaused(true);
		// HiSmartWifiSet keeps its state in static fields, so broadcasting starts false in each
		// test.
		HiSmartWifiSet.HiStopSmartConnection();
		// Reset because the full run of Set leaves it at 1.
		DeviceListActivity.nPageIndex = 0;
	}

	@Test
	public void showsConnectedSsidAndItsSavedPassword() {
		// Passwords are saved in the wifipw preferences with the SSID as key.
		prefs().edit().putString("HomeNet", "saved-pw").commit();
		AddDeviceSelectSet activity = start();
		assertEquals("HomeNet", ((TextView) activity.findViewById(R.id.editSSID)).getText().toString());
		assertEquals("saved-pw", password(activity).getText().toString());
	}

	@Test
	public void emptyPasswordIsRefused() {
		AddDeviceSelectSet activity = start();
		click(activity, R.string.set);
		assertEquals(activity.getString(R.string.add_pass_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(HiSmartWifiSet.broadcasting);
		assertFalse(new File(WAV).exists());
	}

	@Test
	public void setBroadcastsPlaysToneAndFinishesAfterProgress() throws Exception {
		AddDeviceSelectSet activity = start();
		password(activity).setText("pw1234");
		click(activity, R.string.set);

		assertTrue(HiSmartWifiSet.broadcasting);
		assertEquals("HomeNet", HiSmartWifiSet.ssid);
		assertEquals("pw1234", HiSmartWifiSet.password);
		// 9 is the mode the cases in authModeFollowsScannedCapabilities give for
		// [WPA2-PSK-CCMP][ESS], the capabilities set in setUp.
		assertEquals(9, HiSmartWifiSet.authMode);
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(WAV).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
		// The RIFF size counts everything after the first 8 bytes.
		assertEquals(wav.capacity() - 8, wav.getInt(4));
		assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
		// Standard WAV header fields: format 1 is PCM, one channel, 16000 samples/s, byte rate
		// 16000 × 1 channel × 2 bytes = 32000, and 16 bits per sample.
		assertEquals(1, wav.getShort(20));
		assertEquals(1, wav.getShort(22));
		assertEquals(16000, wav.getInt(24));
		assertEquals(32000, wav.getInt(28));
		assertEquals(16, wav.getShort(34));
		assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
		// The data chunk is the rest of the file, so the header is exactly 44 bytes.
		assertEquals(wav.capacity() - 44, wav.getInt(40));
		MediaPlayer player = ReflectionHelpers.getField(activity, "musicPlayer");
		assertTrue(player.isPlaying());
		assertEquals("pw1234", prefs().getString("HomeNet", null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());

		// This is 1000 steps of 50 ms; by then the progress has reached 100% and the screen has
		// closed itself.
		passTime(Duration.ofSeconds(50));
		assertEquals("100%", ((TextView) dialog.findViewById(R.id.txt_left)).getText().toString());
		assertFalse(dialog.isShowing());
		assertFalse(HiSmartWifiSet.broadcasting);
		// END means the player was released, not only stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(1, DeviceListActivity.nPageIndex);
		// nPageIndex 1 makes DeviceListActivity open its LAN search page on its next resume; 99 is
		// the result code handed back.
		assertEquals(99, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setRunsBySmartLinkAloneWhenTheToneCannotBeWritten() {
		// A directory at the tone path makes writing the file fail; the test deletes it again at
		// the end.
		new File(WAV).mkdir();
		AddDeviceSelectSet activity = start();
		password(activity).setText("pw1234");
		click(activity, R.string.set);
		assertTrue(HiSmartWifiSet.broadcasting);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		passTime(Duration.ofSeconds(50));
		assertFalse(HiSmartWifiSet.broadcasting);
		assertTrue(activity.isFinishing());
		new File(WAV).delete();
	}

	@Test
	public void toneLibraryReportsBadArguments() {
		// A null SSID, or an output path in a missing directory, must give a negative result.
		assertTrue(DecodeActivity.ToneBegin(null, "pw", WAV, "192.168.1.23") < 0);
		assertTrue(DecodeActivity.ToneBegin("HomeNet", "pw", "/nonexistent-dir/x.wav", "192.168.1.23") < 0);
	}

	@Test
	public void showPasswordTogglesVisibilityKeepingCursorAtEnd() {
		prefs().edit().putString("HomeNet", "saved-pw").commit();
		AddDeviceSelectSet activity = start();
		EditText pwd = password(activity);
		// The cursor is put at 0 before each click; afterwards it sits at 8, the length of
		// saved-pw.
		pwd.setSelection(0);
		click(activity, R.string.show_password);
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
		assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(8, pwd.getSelectionStart());
		pwd.setSelection(0);
		click(activity, R.string.show_password);
		// Hiding again restores class text with the password variation and the masking
		// transformation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(8, pwd.getSelectionStart());
	}

	@Test
	public void pauseReleasesWakeLock() {
		ActivityController<AddDeviceSelectSet> controller = Robolectric.buildActivity(AddDeviceSelectSet.class).setup();
		// The wake lock is taken while the screen is set up and released on pause.
		assertTrue(MyApplication.sWakeLock.isHeld());
		controller.pause();
		assertFalse(MyApplication.sWakeLock.isHeld());
	}

	@Test
	public void authModeFollowsScannedCapabilities() {
		Object[][] cases = {
			{"[WEP]", 1},
			{"[WPA-PSK-CCMP+TKIP][WPA2-PSK-CCMP+TKIP][WEP]", 1},
			{"[WPA-PSK-CCMP+TKIP][WPA2-PSK-CCMP+TKIP][ESS]", 14},
			{"[WPA2-PSK-TKIP][ESS]", 10},
			{"[WPA2-PSK-CCMP][ESS]", 9},
			{"[WPA-PSK-TKIP][ESS]", 7},
			{"[WPA-EAP-CCMP][WPA2-EAP-CCMP]", 5},
			{"[WPA2-EAP-CCMP]", 4},
			{"[ESS]", 0},
		};
		// Each case replaces the scan result, starts a new activity and reads its mAuthMode; a
		// [WEP] tag gives 1 even beside WPA entries, and a network with no security tags gives 0.
		for (Object[] c : cases) {
			scanHomeNet((String) c[0]);
			byte mode = ReflectionHelpers.getField(start(), "mAuthMode");
			assertEquals((String) c[0], c[1], (int) mode);
		}
	}

	/**
	 * Lets time pass in steps: with frames paused, a frame's sync barrier hides later work from a
	 * single long idleFor until the clock has moved past the next frame.
	 */
	private static void passTime(Duration time) {
		for (long ms = 0; ms < time.toMillis(); ms += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static AddDeviceSelectSet start() {
		return Robolectric.buildActivity(AddDeviceSelectSet.class).setup().get();
	}

	private static void click(Activity activity, int textId) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getText(textId), View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view may carry the text, so the test never clicks an unintended one.
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	private static EditText password(Activity activity) {
		return activity.findViewById(R.id.editPwd);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("wifipw", Context.MODE_PRIVATE);
	}

	private static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	private static void scanHomeNet(String capabilities) {
		ScanResult result = new ScanResult();
		result.SSID = "HomeNet";
		result.capabilities = capabilities;
		// Replaces all scan results with one network named HomeNet, the SSID set in setUp, so its
		// capabilities are the ones the screen matches.
		shadowOf(wifi()).setScanResults(Collections.singletonList(result));
	}
}
