/*
 * Menu of ways to add a device. Each button handler closes this screen and reports the choice
 * through static fields on DeviceListActivity and, for some choices, result code 99. onAddNew
 * first requires an active Wi-Fi link through isNetworkAvailable, which itself shows a toast and
 * finishes on any other network state, then opens AddDeviceSelectHint. The other three handlers
 * only set a flag or page index and close.
 */
package com.solnovan.P2PCamLive.Deluxe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.solnovan.bayitcam.DeviceListActivity;
import com.solnovan.bayitcam.R;
import com.solnovan.command.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceSelectActivity extends Activity {
	
    private ConnectivityManager manager;
    private List<SearchResult> list = new ArrayList<SearchResult>();
    StringBuffer sb = new StringBuffer(256);
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_add_device_select);
	}
	
	/**
	 * Returns true only for a connected or connecting Wi-Fi link with no mobile link up. Every
	 * false path shows the same toast and finishes the activity, so a caller need do nothing more
	 * on false.
	 */
	private boolean isNetworkAvailable(){
		
		
        
        manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network at all goes straight to the error branch.
		if (manager.getActiveNetworkInfo() != null) {
            manager.getActiveNetworkInfo().isAvailable();
            // Mobile is checked first, so an active mobile link is rejected even when Wi-Fi is
            // also up.
            // A device without a mobile radio, such as a Wi-Fi-only tablet, has no mobile network info.
            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State gprs = mobile == null ? null : mobile.getState();
            NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        	if( (gprs == NetworkInfo.State.CONNECTED) || (gprs == NetworkInfo.State.CONNECTING) ) 
        	{
        		Toast.makeText(this, getText(R.string.adddeviceselect_wifierror).toString(), Toast.LENGTH_SHORT).show();
				finish();
				return false;
        	} 
        	else if( (wifi == NetworkInfo.State.CONNECTED) || (wifi == NetworkInfo.State.CONNECTING) ) 
        	{
        		return true;
        	} 
        	else 
        	{
        		Toast.makeText(this, getText(R.string.adddeviceselect_wifierror).toString(), Toast.LENGTH_SHORT).show();
				finish();
				return false;
        	}
        	
		}
		else
		{
			Toast.makeText(this, getText(R.string.adddeviceselect_wifierror).toString(), Toast.LENGTH_SHORT).show();
			finish();
			return false;
		}
	}
	
	/**
	 * Reports result 99 with an empty intent and closes; onAddLan sets nPageIndex to 1 before
	 * calling it.
	 */
	private void StartLanSearch()
	{
		Intent resultIntent= new Intent();
		setResult( 99, resultIntent );			
		this.finish();	
	}
	
	public void onAddNew(View v)
	{
	    if(isNetworkAvailable())
        {
			// Result 99 is set and finish is requested before the hint screen starts; finish takes
			// effect after this handler returns, so the start still happens.
			Intent resultIntent= new Intent();
			this.setResult( 99, resultIntent );						
			this.finish();	
			
			Intent intent = new Intent();
			intent.setClass(this,AddDeviceSelectHint.class);
			// A negative request code means no result is delivered back to this activity.
			startActivityForResult(intent, -1);

		}
	}
	
	public void onAddOld(View v)
	{
	  	// Only this static flag carries the choice; no result code is set.
	  	DeviceListActivity.gAddOld = true;
		finish();
	}
	
	public void onAddLan(View v)
	{
		DeviceListActivity.nPageIndex = 1;
	    StartLanSearch();
	}
	
	public void onAddByWifi(View v)
	{		   
		DeviceListActivity.gAddWifi= true;
		finish();
		
	}
}
