/*
 * Each start stores the notification intent, arms the retry alarm, reports STATE_FETCHING_URL and
 * asks the licence server. Every licence answer goes through finish, which cancels the alarm,
 * reports the end state and stops the service. Bound clients register their own Messenger through
 * the service Messenger. Every state change goes through setState, so a registered client hears
 * each one.
 */
package jp.valbemex.brs.apkextension.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import jp.valbemex.brs.apkextension.downloader.DownloaderClientMarshaller;
import jp.valbemex.brs.apkextension.downloader.DownloaderServiceMarshaller;
import jp.valbemex.brs.apkextension.downloader.IDownloaderClient;

/**
 * Download service for the APK expansion files. A start checks the licence with the app's public
 * key and salt before anything is downloaded, keeps a retry alarm pointed at the app's alarm
 * receiver while it works, and tells its client each state. Fetching the file URLs from the
 * licence answer and the download itself are not written: an allowed licence ends in
 * STATE_FAILED_FETCHING_URL.
 */
public abstract class DownloaderService extends Service {
	private static final String TAG = DownloaderService.class.getName();

	public static final String EXTRA_PENDING_INTENT = "EPI";
	/**
	 * 60 * 1000 ms, so the alarm fires one minute after a start unless finish cancels it first.
	 */
	private static final long RETRY_ALARM_MILLIS = 60 * 1000;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	/**
	 * Sent as it stands to a client that registers, so a late client still learns the last state.
	 */
	private int mState = IDownloaderClient.STATE_IDLE;
	private int mFlags;
	private Messenger mClientMessenger;
	private PendingIntent mNotificationIntent;
	private LicenseChecker mLicenseChecker;

	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
				mFlags = data.getInt(DownloaderServiceMarshaller.PARAMS_FLAGS);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				// Only the latest client receives state messages; a new registration replaces the
				// earlier messenger.
				mClientMessenger = data.getParcelable(DownloaderClientMarshaller.PARAM_MESSENGER);
				notifyClient();
				break;
			default:
				break;
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		// The client's Stub wraps this binder in a Messenger and sends its requests to the handler
		// above.
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mNotificationIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
		// If the service ends before a licence answer, the alarm fires the receiver with an intent
		// carrying the notification intent, which the Intent overload of
		// startDownloadServiceIfRequired unpacks to start the service again.
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_ALARM_MILLIS, getRetryIntent());
		setState(IDownloaderClient.STATE_FETCHING_URL);

		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		APKExpansionPolicy policy = new APKExpansionPolicy(this,
				new AESObfuscator(getSALT(), getPackageName(), deviceId));
		mLicenseChecker = new LicenseChecker(this, policy, getPublicKey());
		mLicenseChecker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				finish(IDownloaderClient.STATE_FAILED_FETCHING_URL);
			}

			@Override
			public void dontAllow(int reason) {
				finish(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}

			@Override
			public void applicationError(int errorCode) {
				finish(IDownloaderClient.STATE_FAILED);
			}
		});
		// The system does not restart the service after killing it; the alarm above is the retry
		// path.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Null when the service was only bound and never started.
		if (mLicenseChecker != null) {
			mLicenseChecker.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Cancelling first keeps a finished check from being retried; stopSelf comes last so the end
	 * state is sent before the service stops.
	 */
	private void finish(int state) {
		getAlarmManager().cancel(getRetryIntent());
		setState(state);
		stopSelf();
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	}

	private PendingIntent getRetryIntent() {
		Intent intent = new Intent();
		intent.setClassName(this, getAlarmReceiverClassName());
		intent.putExtra(EXTRA_PENDING_INTENT, mNotificationIntent);
		// Same component and request code 0 on every call, so this matches the PendingIntent set
		// in onStartCommand and cancel removes it; FLAG_UPDATE_CURRENT replaces its extras with
		// the current notification intent.
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void setState(int state) {
		mState = state;
		notifyClient();
	}

	private void notifyClient() {
		// Without a client the state is only kept in mState, to be sent on the next update
		// request.
		if (mClientMessenger == null) {
			return;
		}
		Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
		msg.getData().putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, mState);
		try {
			mClientMessenger.send(msg);
		} catch (RemoteException e) {
			Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
		}
	}
}
