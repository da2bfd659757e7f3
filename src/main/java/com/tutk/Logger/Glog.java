/*
 * Passes tag and message straight to Android's Log, at info or debug level.
 */
package com.tutk.Logger;

import android.util.Log;

public class Glog {
	public static void I(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void D(String tag, String msg) {
		Log.d(tag, msg);
	}
}
