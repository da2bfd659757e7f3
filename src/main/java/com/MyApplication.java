/*
 * Application class that holds one process-wide static wake lock that activities create and share.
 */
package com;

import android.app.Application;
import android.os.PowerManager;

public class MyApplication extends Application {
	public static PowerManager.WakeLock sWakeLock;
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
