// Stand-in for the camera maker's smart-link library, which broadcasts Wi-Fi credentials for a
// camera to pick up (a device's pairing, not rebuilt): it keeps what it would broadcast while started.
package com.hichip;

public class HiSmartWifiSet {
	public static String ssid;
	public static String password;
	public static byte authMode;
	public static boolean broadcasting;

	/** 0 when the broadcast starts; -1 without an SSID (Wi-Fi off). */
	public static int HiStartSmartConnection(String ssid, String password, byte authMode) {
		if (ssid == null || ssid.isEmpty()) {
			return -1;
		}
		HiSmartWifiSet.ssid = ssid;
		HiSmartWifiSet.password = password;
		HiSmartWifiSet.authMode = authMode;
		broadcasting = true;
		return 0;
	}

	public static int HiStopSmartConnection() {
		broadcasting = false;
		ssid = null;
		password = null;
		authMode = 0;
		return 0;
	}
}
