/*
 * Screen that sends the phone's current Wi-Fi credentials to a device by two means at once:
 * HiSmartWifiSet's smart connection, and an audio tone built by DecodeActivity.ToneBegin and
 * played through MediaPlayer. onCreate fills the SSID and saved password and works out the auth
 * mode from scan results. onSet starts both methods and, on success, shows a non-cancelable
 * progress dialog whose runnable ticks for about 50 s before calling Exit and closing with result
 * 99. Exit stops both methods and frees the player. The wake lock in MyApplication is held while
 * the screen is resumed.
 */
package com.solnovan.P2PCamLive.Deluxe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MyApplication;
import com.solnovan.bayitcam.DeviceListActivity;
import com.solnovan.bayitcam.R;
import com.hichip.HiSmartWifiSet;

import io.vec.demo.mediacodec.DecodeActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AddDeviceSelectSet  extends Activity {
	private EditText editPwd;
	private TextView editSSID;
	private WifiManager mWifiManager;
	private String mAuthString;
	/**
	 * Auth code chosen by wifiSetting, from 0 to 14, passed to HiStartSmartConnection; it stays 0
	 * when Wi-Fi is off or no scan entry matches the SSID.
	 */
	private byte mAuthMode;
	private String ip;
	private SharedPreferences sharedPreferences;
	/**
	 * SSID without surrounding quotes; also the key for the saved password in the wifipw
	 * preferences.
	 */
	private String mConnectedSsid;
	private AlertDialog dialog;
	private View dialogView;
	private ProgressBar pb;
	private TextView tv_left;
	private TextView tv_right;
	private MediaPlayer musicPlayer;
	private File musicFile;
	/**
	 * Path handed to ToneBegin; the file is played only when that call returns 0 and the file
	 * exists.
	 */
	private String musicPath = "/sdcard/tone_generate_test12345678.wav";
	/**
	 * True while the password is shown as plain text; flipped by onck.
	 */
	private boolean isChecked = false;
	
	private Handler aphandler = new Handler(); 
	/**
	 * Progress in tenths of a percent: it starts at 1 and each 100 ms tick adds 2, so 1000 is
	 * passed after 500 ticks, about 50 s; integer division shows 501 as 50%.
	 */
	private int iprocess=1;
	private Runnable runable = new Runnable() {  
	    @Override
	    public void run() {

	    	iprocess=iprocess+2;
 	        pb.setProgress(iprocess);
 	        tv_left.setText(iprocess/10+"%");
 	        tv_right.setText(iprocess/10+"/100");
 	        // On timeout the screen closes with the same result code 99 and page index 1 that the
 	        // LAN-search choice in AddDeviceSelectActivity uses.
 	        if(iprocess>=1000)
 	        {
 	        	Exit();
 	        	DeviceListActivity.nPageIndex = 1;
 	        	Intent resultIntent= new Intent();
 	    		setResult(99, resultIntent );
 				finish();	
 	        	
 	        }
 	        else
 	        {
 	        	// Re-posting itself keeps the tick chain alive until the limit is reached.
 	        	aphandler.postDelayed(this, 100);
 	        }
 			
	    	
	        
	    }  
	}; 
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_add_device_select_set);
		
		// Maps each SSID to the last password used with it; onSet writes it only after a
		// successful start.
		sharedPreferences = getSharedPreferences("wifipw", MODE_PRIVATE);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here; acquired in onResume and released in onPause.
        MyApplication.sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

	
		editPwd = (EditText)findViewById(R.id.editPwd);
		editSSID = (TextView)findViewById(R.id.editSSID);
		// Must run after both views are found because it fills them; it returns early when Wi-Fi
		// is off, leaving the SSID and auth fields unset.
		wifiSetting();

		  // The dialog and its progress layout are built once here, and showdlg shows them.
		  dialog = new AlertDialog.Builder(this).create();  
		dialogView = LinearLayout.inflate(this,R.layout.activity_add_device_process, null);   
		
        pb=(ProgressBar)dialogView.findViewById(R.id.progressBar);    
        tv_left=(TextView)dialogView.findViewById(R.id.txt_left);    
        tv_right=(TextView)dialogView.findViewById(R.id.txt_right);    
        
        

		editSSID.setFocusable(true);
		
	}
	@Override
	protected void onResume() {
        super.onResume();
        // Wake locks count acquisitions by default, so each acquire here is balanced by the
        // release in onPause.
        MyApplication.sWakeLock.acquire();
    }
	@Override
	protected void onPause() {
        super.onPause();
        MyApplication.sWakeLock.release();
    }
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
    }
	
	private void showdlg()
	{
	  if (dialog != null ) {  
		  // Showing and posting the runnable only when the dialog is not yet visible keeps a
		  // single tick chain running.
		  if(dialog.isShowing() != true)
		  {
	             // show comes first so that the custom layout replaces the content the dialog
	             // installs when it is first shown.
	             dialog.show();  
	             dialog.setContentView(dialogView);  
	             dialog.setCanceledOnTouchOutside(false);
	             // Not cancelable, so only Exit, reached through the runnable's timeout, closes
	             // it.
	             dialog.setCancelable(false);
					
					
						Window mWindow = dialog.getWindow();
						WindowManager.LayoutParams lp = mWindow.getAttributes();
						mWindow.setGravity(Gravity.CENTER);
						mWindow.setAttributes(lp);


			  
				  aphandler.postDelayed(runable, 100);
				  
		  }
	    }  
		
		
	}
	
	/**
	 * Stops both pairing methods and the tone, and releases the tone's player when there is one.
	 */
	private void Exit()
	{
			HiSmartWifiSet.HiStopSmartConnection();
			DecodeActivity.FeedExit();
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.release();
				musicPlayer = null;
			}
			// Exit also runs when onSet fails, before the dialog was ever shown, so dismiss is
			// guarded.
			if(dialog.isShowing()==true)
			{
			   dialog.dismiss();
			}
	}
	
	
	/**
	 * Builds dotted form with the lowest byte of the int as the first octet: 0x0501A8C0 gives
	 * 192.168.1.5. onSet passes the result to ToneBegin.
	 */
	private String getIp()
	{
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);  
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
        int ipAddress = wifiInfo.getIpAddress();   
        String ip = (ipAddress & 0xFF) + "." +   
                ((ipAddress >> 8 ) & 0xFF) + "." +   
                ((ipAddress >> 16 ) & 0xFF) + "." +   
                ( ipAddress >> 24 & 0xFF) ;  
        return ip;
	}
	
	/**
	 * Fills the SSID view, restores the password saved for that SSID, and picks mAuthString and
	 * mAuthMode from the scan entry with the same SSID.
	 */
	private void wifiSetting()
	{

		mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager.isWifiEnabled() == false)
		{
			return;
		}
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		int ipAddress =  wifiInfo.getIpAddress();

        // broadcast address of the current subnet
        ip = (ipAddress & 0xff) + "." +
        ((ipAddress >> 8) & 0xff) + "." +  
        ((ipAddress >> 16) & 0xff) + "." +  
        (255);
		mConnectedSsid = wifiInfo.getSSID();
		
		int iLen = mConnectedSsid.length();
		// A quoted SSID is unwrapped, e.g. "Home" in quotes becomes Home, so it can match
		// ScanResult.SSID and serve as the preference key.
		if (mConnectedSsid.startsWith("\"") 
				&& mConnectedSsid.endsWith("\""))
		{
			mConnectedSsid = mConnectedSsid.substring(1, iLen-1);
		}
		
		editSSID.setText(mConnectedSsid);
		
		editPwd.setText(sharedPreferences.getString(mConnectedSsid, ""));
		editPwd.setSelection(editPwd.getText().length());
		
		List<ScanResult> ScanResultlist = mWifiManager.getScanResults();
		
		int len = ScanResultlist.size();
		for (int i = 0; i < len; i++)
		{
			ScanResult AccessPoint = ScanResultlist.get(i);
			// Cases are tested from WEP down to OPEN and the first that holds wins: capabilities
			// [WPA2-PSK-CCMP][ESS] fail the WPA-PSK test, lack TKIP, and fall to mode 9, WPA2-PSK
			// AES.
			if ( AccessPoint.SSID.equals(mConnectedSsid) )
			{
				boolean WpaPsk = AccessPoint.capabilities.contains("WPA-PSK");
				boolean Wpa2Psk = AccessPoint.capabilities.contains("WPA2-PSK");
				boolean Wpa = AccessPoint.capabilities.contains("WPA-EAP");
				boolean Wpa2 = AccessPoint.capabilities.contains("WPA2-EAP");
				boolean Tkip = AccessPoint.capabilities.contains("TKIP");
				// CCMP in the capabilities is taken as AES.
				boolean AES = AccessPoint.capabilities.contains("CCMP");
				
				
				if(AccessPoint.capabilities.contains("WEP"))
				{
					mAuthString = "OPEN-WEP";
					mAuthMode = 1;
					break;
				}
				
				if ( WpaPsk && Wpa2Psk && AES && Tkip )
				{
					mAuthString = "WPA-PSK WPA2-PSK TKIP AES";
					mAuthMode = 14;
					break;
				}
				
				if ( WpaPsk && Wpa2Psk && Tkip )
				{
					mAuthString = "WPA-PSK WPA2-PSK TKIP";
					mAuthMode = 13;
					break;
				}
				
				if ( WpaPsk && Wpa2Psk && AES )
				{
					mAuthString = "WPA-PSK WPA2-PSK AES";
					mAuthMode = 12;
					break;
				}
				
				if ( Wpa2Psk && AES && Tkip )
				{
					mAuthString = "WPA2-PSK TKIP";
					mAuthMode = 11;
					break;
				}
				
				if ( Wpa2Psk && Tkip )
				{
					mAuthString = "WPA2-PSK TKIP";
					mAuthMode = 10;
					break;
				}
				
				if ( Wpa2Psk && AES )
				{
					mAuthString = "WPA2-PSK AES";
					mAuthMode = 9;
					break;
				}
				
				if ( WpaPsk && AES && Tkip )
				{
					mAuthString = "WPA-PSK TKIP";
					mAuthMode = 8;
					break;
				}
				
				if ( WpaPsk && Tkip )
				{
					mAuthString = "WPA-PSK TKIP";
					mAuthMode = 7;
					break;
				}
			
				if ( WpaPsk && AES )
				{
					mAuthString = "WPA-PSK AES";
					mAuthMode = 6;
					break;
				}
				
				if ( Wpa && Wpa2 )
				{
					mAuthString = "WPA-EAP WPA2-EAP";
					mAuthMode = 5;
					break;
				}		

				if ( Wpa2 )
				{
					mAuthString = "WPA2-EAP";
					mAuthMode = 4;
					break;
				}
				
				if ( Wpa )
				{
					mAuthString = "WPA-EAP";
					mAuthMode = 3;
					break;					
				}
				
				// There is no break here, so a later scan entry with the same SSID is still
				// examined and can replace this choice.
				mAuthString = "OPEN";
				mAuthMode = 0;
			}
		}
		Log.d("camera", "Auth Mode  = " + mAuthString);
	}
	
	/**
	 * Starts both pairing methods with the SSID, password and auth mode, pauses 2 s, then either
	 * stops everything or saves the password and shows the progress dialog.
	 */
	public void onSet(View v)
	{
		String Password = editPwd.getText().toString();
		// An empty password is refused before either method starts.
		if ( Password.length() == 0 )
		{
			Toast.makeText(this, getText(R.string.add_pass_empty).toString(), Toast.LENGTH_SHORT).show();
			return;
		} 
		
		Log.i("tag", "Start Connection ssid:" + mConnectedSsid 
				+ " mode:" + mAuthString);
		// The return code is checked only after the tone has started and the pause, so on failure
		// Exit also stops the tone.
		int iret=HiSmartWifiSet.HiStartSmartConnection(mConnectedSsid, Password, mAuthMode);
		
		musicFile = new File(musicPath);
        
        int ret = DecodeActivity.ToneBegin(mConnectedSsid, Password, musicPath, getIp());
        
        if(ret == 0)
        {    
	        if (musicFile.exists()) 
	        { 
	        	musicPlayer = MediaPlayer.create(AddDeviceSelectSet.this, 
        		Uri.parse(musicFile.getAbsolutePath())); 
	        	musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        	musicPlayer.setVolume(100, 100);
	        	musicPlayer.start(); 
	        } 
	        else
	        { 
	        	System.out.println("the file no exist!"); 
	        } 
          
        }
        
        // Start is called again after each completion, so the tone repeats until Exit releases the
        // player; exceptions from the prepare attempt are only printed.
        if (musicPlayer != null) musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer arg0) {
				try{
					musicPlayer.prepare();
				}
				catch(IllegalStateException e){
					e.printStackTrace();
				} 
				catch (IOException e) 
				{   
					e.printStackTrace();
				}
				musicPlayer.start();   
			}	
        });
		try {
			// Pauses the calling thread for 2 s before acting on the start result.
			Thread.sleep(2000);
		}  catch (InterruptedException e) {
			e.printStackTrace();
		} 

        
        if(iret!=0)
        {
        	Exit();
        }
        else
        {
        	// commit writes synchronously, so the password is stored before the dialog appears.
        	SharedPreferences.Editor editor= sharedPreferences.edit();
            editor.putString(mConnectedSsid, Password);
            editor.commit();
            
            showdlg();
            
            
        }
	}
	
	/**
	 * Toggles password visibility; isChecked false means the password is hidden, so the first tap
	 * shows it.
	 */
	public void onck(View view)
    {

		if(isChecked==false)
		{
		    editPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		else
		{
			editPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);   	
		}
		
		// Keeps the cursor at the end after the input type changes.
		editPwd.setSelection(editPwd.getText().length());
		isChecked=!isChecked;
 
    }
}
