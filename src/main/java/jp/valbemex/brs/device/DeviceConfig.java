package jp.valbemex.brs.device;

import android.app.Activity;

/**
 * Device settings bridge; it keeps the activity that the engine's calls run against.
 */
public class DeviceConfig {
	/**
	 * Static, so it holds the activity until the next setContext replaces it.
	 */
	private static Activity mContext;

	public static void setContext(Activity context) {
		mContext = context;
	}
}
