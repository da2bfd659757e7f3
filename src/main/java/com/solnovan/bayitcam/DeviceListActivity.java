/*
 * Keeps an in-memory list of devices, each a SearchResult of UID and IP, in one ListView that
 * switches between the user's devices and the results of a LAN search. A device joins the list
 * either by tapping a search result or by typing a UID into a dialog, which stores it with an
 * empty IP. onResume reads the static flags other screens leave and acts on at most one of them
 * per resume, clearing it first so it runs only once.
 */
package com.solnovan.bayitcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovan.P2PCamLive.Deluxe.AddDeviceSelectActivity;
import com.solnovan.P2PCamLive.Deluxe.AddDeviceSelectSet;
import com.solnovan.command.SearchResult;
import com.tutk.IOTC.IOTCAPIs;

import java.util.ArrayList;
import java.util.List;

/**
 * The device list (page 0) and the LAN search page (page 1). The add-device screens say what to do
 * next through gAddOld, gAddWifi and nPageIndex, read when this screen is back in front.
 */
public class DeviceListActivity extends Activity {
	public static boolean gAddOld;
	public static boolean gAddWifi;
	public static int nPageIndex;

	/**
	 * Request code shared by both add-device launches.
	 */
	private static final int REQUEST_ADD_DEVICE = 1;
	private static final int LAN_SEARCH_TIMEOUT_MS = 2000;

	/**
	 * devices holds the user's list; found holds only the latest search and is refilled by each
	 * showSearchPage.
	 */
	private final List<SearchResult> devices = new ArrayList<SearchResult>();
	private final List<SearchResult> found = new ArrayList<SearchResult>();
	private ListView list;
	private TextView txtPage;
	/**
	 * Decides what a tap on a row does: true while found is shown, so a tap copies that result
	 * into devices.
	 */
	private boolean onSearchPage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		txtPage = (TextView)findViewById(R.id.txt_page);
		list = (ListView)findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onSearchPage) {
					devices.add(found.get(position));
					showDevices();
				}
			}
		});
		showDevices();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The checks run in this order, so if gAddOld and gAddWifi are both set, only gAddOld is
		// cleared and handled now and gAddWifi waits for the next resume.
		if (gAddOld)
		{
			gAddOld = false;
			askUid();
		}
		else if (gAddWifi)
		{
			gAddWifi = false;
			startActivityForResult(new Intent(this, AddDeviceSelectSet.class), REQUEST_ADD_DEVICE);
		}
		else if (nPageIndex == 1)
		{
			nPageIndex = 0;
			showSearchPage();
		}
	}

	public void onAddDevice(View v)
	{
		startActivityForResult(new Intent(this, AddDeviceSelectActivity.class), REQUEST_ADD_DEVICE);
	}

	private void showDevices()
	{
		onSearchPage = false;
		txtPage.setText(R.string.devices);
		// A fresh adapter over the same list shows entries added since; each row shows
		// SearchResult.toString, the UID above the IP.
		list.setAdapter(new ArrayAdapter<SearchResult>(this, android.R.layout.simple_list_item_1, devices));
	}

	private void showSearchPage()
	{
		// Cleared first so repeated searches do not pile up earlier results.
		found.clear();
		IOTCAPIs.st_LanSearchInfo[] infos = IOTCAPIs.IOTC_Lan_Search(new int[1], LAN_SEARCH_TIMEOUT_MS);
		for (IOTCAPIs.st_LanSearchInfo info : infos)
		{
			found.add(new SearchResult(info.UID, info.IP));
		}
		onSearchPage = true;
		txtPage.setText(R.string.lan_devices);
		list.setAdapter(new ArrayAdapter<SearchResult>(this, android.R.layout.simple_list_item_1, found));
	}

	private void askUid()
	{
		final EditText editUid = new EditText(this);
		new AlertDialog.Builder(this)
			.setTitle(R.string.add_old_title)
			.setView(editUid)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Surrounding spaces are trimmed and blank input adds nothing; Cancel also
					// leaves the list unchanged.
					String uid = editUid.getText().toString().trim();
					if (uid.length() > 0) {
						devices.add(new SearchResult(uid, ""));
						showDevices();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
