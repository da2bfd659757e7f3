package com.solnovan.P2PCamLive.Deluxe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.solnovan.bayitcam.R;

/** Asks the user to get the camera ready for Wi-Fi setup, then opens the setup screen. */
public class AddDeviceSelectHint extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features can only be requested before content is set, so this call has to stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_device_select_hint);
	}

	public void onNext(View v)
	{
		startActivity(new Intent(this, AddDeviceSelectSet.class));
		// Finishing here leaves the setup screen in this one's place, so Back does not return to
		// the hint.
		finish();
	}
}
