/*
 * Returns Build.VERSION.RELEASE for "VERSION.RELEASE" and Build.PRODUCT for "PRODUCT"; any other
 * name is logged and gives an empty string, and name must not be null.
 */
package com.android.app;

import android.os.Build;
import android.util.Log;

public class AppDeviceInfo {
	private static String TAG = "app::AppDeviceInfo";
	public AppDeviceInfo() {
	}
	
	public static String getDeviceInfo(String name)
	{
		Log.w(TAG, "app::AppDeviceInfo::getDeviceInfo()");
		Log.w(TAG, name);

		String r = "";
		
		if ( name.equals("VERSION.RELEASE")) {
			Log.w(TAG, "    return Build.VERSION.RELEASE...");
			r = Build.VERSION.RELEASE;
		} else if ( name.equals("PRODUCT")) {
			Log.w(TAG, "    return Build.PRODUCT...");
			r = Build.PRODUCT;
		} else {
			Log.w(TAG, "    return NULL...");
		}
		return r;
	}
}
