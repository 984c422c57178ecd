/*
 * Alarm broadcast receiver: on each broadcast it asks DownloaderClientMarshaller to start
 * APKExtensionDownloaderService if still required, passing the received intent along.
 */
package jp.valbemex.brs.apkextension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import jp.valbemex.brs.apkextension.downloader.DownloaderClientMarshaller;

public class APKExtensionAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, APKExtensionDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
