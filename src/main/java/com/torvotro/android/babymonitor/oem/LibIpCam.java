/*
 * Loads two native camera-search libraries at class initialization and declares native calls that
 * return arrays of found camera addresses.
 */
package com.torvotro.android.babymonitor.oem;

public class LibIpCam {
	static
	{
		System.loadLibrary("YotascopeCameraSearch");
		System.loadLibrary("JovisionCameraSearch");
	}
		
	public native String[] getYotascopeCameraIp(int param);
	public native String[] getJovisionCameraIp(int param);
	public native String[] getAoniCameraIp(int param);
}
