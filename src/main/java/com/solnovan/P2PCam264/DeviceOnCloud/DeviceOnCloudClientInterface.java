/*
 * Listener with separate error, upload and download callbacks, each given an int code; the
 * constants -1, 0 and 1 name those outcomes.
 */
package com.solnovan.P2PCam264.DeviceOnCloud;

public interface DeviceOnCloudClientInterface
{
	public static final int ERROR = -1;
	public static final int UPLOADOK = 0;
	public static final int DOWNLOADOK = 1;
	
	public void error(int errorCode);
	public void uploadok(int errorCode);
	public void downloadok(int errorCode);
}
