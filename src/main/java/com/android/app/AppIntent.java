/*
 * Opens a URL with an ACTION_VIEW intent through AndroidApp.processIntent, returning 0 when the
 * activity starts and -1 when parsing or starting throws.
 */
package com.android.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AppIntent
{
	private static String TAG = "app::AppIntent";
	static 
	{
	    // Loads the native library when the class is first used.
	    System.loadLibrary("AndroidAppCpp");
	}	
	
	public AppIntent() {
	}
    
	//-----------------------------------------------------------------------------

	public static int openUrl(String url)
	{
		int res = -1;
		Log.w(TAG, "app::AppIntent::openUrl()");
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			AndroidApp.processIntent(intent);
			Log.w(TAG, "    return result..." );	
			res = 0;
		 } catch (Exception e) {
			Log.w(TAG, "    return NULL...");
		}

		return res;
	}	

}
