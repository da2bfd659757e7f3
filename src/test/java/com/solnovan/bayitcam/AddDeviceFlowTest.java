/*
 * Drives the device list screen's add-device flow under Robolectric. Each test opens the chooser
 * through the list's add action, takes one way of adding a camera, brings the list back with
 * resume and checks what its rows or next screen then show. Cameras come online through
 * IOTCAPIs.IOTC_Device_Login and network state is set on the shadow ConnectivityManager. The
 * static nPageIndex and the IOTC state outlive a single activity, so start() and offline() reset
 * them around every test.
 */
package com.solnovan.bayitcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.solnovan.P2PCamLive.Deluxe.AddDeviceSelectActivity;
import com.solnovan.P2PCamLive.Deluxe.AddDeviceSelectHint;
import com.solnovan.P2PCamLive.Deluxe.AddDeviceSelectSet;
import com.solnovan.command.SearchResult;
import com.tutk.IOTC.IOTCAPIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceFlowTest {
	/**
	 * Controller of the list screen; the helpers pause it before a chooser runs and the tests
	 * resume it to return, as when the chooser closes.
	 */
	ActivityController<DeviceListActivity> home;
	/**
	 * Looked up once per test, so each later read goes through whatever adapter the list holds at
	 * that moment.
	 */
	ListView list;

	@Before
	public void start() {
		// Static, so a value set by an earlier test (the Wi-Fi test sets 1) would carry into this
		// one; it must be 0 before the activity is built.
		DeviceListActivity.nPageIndex = 0;
		home = Robolectric.buildActivity(DeviceListActivity.class).setup();
		list = home.get().findViewById(R.id.list);
	}

	@After
	public void offline() {
		// The exact row counts asserted below, such as two after a LAN search or none after a
		// refusal, depend on no camera from an earlier test still being online.
		IOTCAPIs.IOTC_DeInitialize();
	}

	/** Taps the list screen's add button and runs the chooser it opens, as the user picks. */
	AddDeviceSelectActivity chooser() {
		// A null view is passed because the handler is called directly, not from a click.
		home.get().onAddDevice(null);
		// Fails with a null pointer if the add action started nothing for a result.
		Intent intent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		assertEquals(AddDeviceSelectActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing the list here lets a later home.resume() run the same path as a real return from
		// the chooser.
		home.pause();
		// Building with the captured intent gives the chooser the same extras the list sent.
		return Robolectric.buildActivity(AddDeviceSelectActivity.class, intent).setup().get();
	}

	/**
	 * A null mobile state leaves TYPE_MOBILE without info, as on a Wi-Fi-only device. The active
	 * network is the mobile one only when mobile is CONNECTED, otherwise the Wi-Fi one even when
	 * it is down; for example, (DISCONNECTED, DISCONNECTED) makes a disconnected Wi-Fi the active
	 * network.
	 */
	void network(NetworkInfo.State mobile, NetworkInfo.State wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = mobile == null ? null : ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile);
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(cm).setActiveNetworkInfo(mobile == NetworkInfo.State.CONNECTED ? mobileInfo : wifiInfo);
	}

	/**
	 * Throws ClassCastException if the adapter holds anything but SearchResult rows at that
	 * position.
	 */
	String row(int position) {
		return ((SearchResult) list.getAdapter().getItem(position)).UID;
	}

	@Test
	public void lanSearchListsTheDevicesOnlineAndATapAddsOne() {
		// Two cameras are online before the chooser opens, so the LAN search is expected to list
		// exactly these two.
		IOTCAPIs.IOTC_Device_Login("LANCAM00000000000001", "cam", "admin");
		IOTCAPIs.IOTC_Device_Login("LANCAM00000000000002", "cam", "admin");
		AddDeviceSelectActivity chooser = chooser();
		chooser.onAddLan(null);
		// The chooser must answer with result code 99 and close before the list resumes.
		assertEquals(99, shadowOf(chooser).getResultCode());
		assertTrue(chooser.isFinishing());
		home.resume();
		assertEquals(0, DeviceListActivity.nPageIndex);
		// The page index stays 0, yet the list now holds the two search results, each reported at
		// the local address.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("127.0.0.1", ((SearchResult) list.getAdapter().getItem(0)).IP);
		// The UID is read before the click, since the click changes the adapter's rows.
		String tapped = row(1);
		list.performItemClick(null, 1, 1);
		// After the tap only the tapped camera is expected to remain.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(tapped, row(0));
	}

	@Test
	public void addNewOnWifiOpensTheHintThenTheSetupScreen() {
		network(null, NetworkInfo.State.CONNECTED); // a Wi-Fi-only tablet has no mobile network
		AddDeviceSelectActivity chooser = chooser();
		// The network set above lets this path pass the Wi-Fi check that refuses in the last test.
		chooser.onAddNew(null);
		assertEquals(99, shadowOf(chooser).getResultCode());
		// The hint is started without a result, unlike the chooser itself.
		Intent hintIntent = shadowOf(chooser).getNextStartedActivity();
		assertEquals(AddDeviceSelectHint.class.getName(), hintIntent.getComponent().getClassName());
		AddDeviceSelectHint hint = Robolectric.buildActivity(AddDeviceSelectHint.class, hintIntent).setup().get();
		// onNext must both open the setup screen and finish the hint.
		hint.onNext(null);
		assertEquals(AddDeviceSelectSet.class.getName(), shadowOf(hint).getNextStartedActivity().getComponent().getClassName());
		assertTrue(hint.isFinishing());
	}

	@Test
	public void addOldAsksForAUidAndAddsIt() {
		chooser().onAddOld(null);
		// The choice is passed through the static flag gAddOld, which the resume is expected to
		// consume and clear.
		home.resume();
		assertFalse(DeviceListActivity.gAddOld);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("OLDCAM00000000000001");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Work posted by the OK button runs only once the main looper is idled, so the list would
		// still be empty without this.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("OLDCAM00000000000001", row(0));
	}

	@Test
	public void addByWifiOpensTheSetupScreenWhoseEndLeadsToTheSearchPage() {
		chooser().onAddByWifi(null);
		// Like gAddOld, gAddWifi must be cleared once the resume has acted on it.
		home.resume();
		assertFalse(DeviceListActivity.gAddWifi);
		Intent setup = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		assertEquals(AddDeviceSelectSet.class.getName(), setup.getComponent().getClassName());
		// The camera comes online only after the setup screen opens, so just the later resume can
		// find it.
		IOTCAPIs.IOTC_Device_Login("WIFICAM0000000000001", "cam", "admin");
		home.pause();
		DeviceListActivity.nPageIndex = 1; // as the setup screen sets it when it completes
		home.resume();
		assertEquals("WIFICAM0000000000001", row(0));
	}

	@Test
	public void theChooserRefusesMobileDataOrNoNetwork() {
		// Two passes with Wi-Fi down: mobile data connected, then no network at all. Each must
		// show the Wi-Fi error toast, close the chooser and leave the list empty.
		for (NetworkInfo.State mobile : new NetworkInfo.State[] { NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED }) {
			network(mobile, NetworkInfo.State.DISCONNECTED);
			AddDeviceSelectActivity chooser = chooser();
			chooser.onAddNew(null);
			assertEquals(chooser.getString(R.string.adddeviceselect_wifierror), ShadowToast.getTextOfLatestToast());
			assertTrue(chooser.isFinishing());
			home.resume();
			assertEquals(0, list.getAdapter().getCount());
			// Cleared so the next pass checks only the toast it raises itself.
			ShadowToast.reset();
		}
	}
}
