/*
 * Links an app to the download service in two parts: the static starters launch the service with
 * the notification PendingIntent, and a Stub binds to it and routes everything to an
 * IDownloaderClient through one main-thread Messenger. On binding, the service's binder becomes a
 * Messenger delivered as an MSG_ONSERVICECONNECTED message. Afterwards the service sends state
 * messages to the Messenger the client registers from getMessenger. disconnect unbinds only after
 * a successful connect.
 */
package jp.valbemex.brs.apkextension.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import jp.valbemex.brs.apkextension.downloader.impl.DownloaderService;

/**
 * Starts the download service and carries its messages to an IDownloaderClient.
 */
public class DownloaderClientMarshaller {
	private static final String TAG = DownloaderClientMarshaller.class.getName();

	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;
	public static final int MSG_ONSERVICECONNECTED = 12;

	public static final String PARAM_NEW_STATE = "newState";
	public static final String PARAM_PROGRESS = "progress";
	public static final String PARAM_MESSENGER = "messenger";

	// results of startDownloadServiceIfRequired
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	/**
	 * The files to fetch are only known from the licence server's answer, so a download may be
	 * needed until the licence check has run: the service is started with the notification intent.
	 * Throws NameNotFoundException when the package is not installed.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		// Called only so that a missing package throws NameNotFoundException; the returned info is
		// not used.
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return LVL_CHECK_REQUIRED;
	}

	/**
	 * For the retry alarm, whose intent carries the notification intent.
	 */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		// Reads the PendingIntent under the same key that DownloaderService puts into its retry
		// alarm intent.
		PendingIntent pendingIntent = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
	}

	public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
		return new Stub(client, serviceClass);
	}

	private static class Stub implements IStub {
		private final IDownloaderClient mClient;
		private final Class<?> mServiceClass;
		/**
		 * True only while a bindService call has succeeded and no disconnect has followed, so
		 * disconnect never unbinds twice.
		 */
		private boolean mBound;

		/**
		 * The handler runs on the main looper, so each IDownloaderClient callback runs on the main
		 * thread, whichever thread sent the message.
		 */
		private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				switch (msg.what) {
				case MSG_ONDOWNLOADSTATE_CHANGED:
					mClient.onDownloadStateChanged(data.getInt(PARAM_NEW_STATE));
					break;
				case MSG_ONDOWNLOADPROGRESS:
					mClient.onDownloadProgress((DownloadProgressInfo)data.getParcelable(PARAM_PROGRESS));
					break;
				case MSG_ONSERVICECONNECTED:
					mClient.onServiceConnected((Messenger)data.getParcelable(PARAM_MESSENGER));
					break;
				default:
					break;
				}
			}
		});

		private final ServiceConnection mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Message msg = Message.obtain(null, MSG_ONSERVICECONNECTED);
				// Wrapping the raw binder lets the client reach the service with
				// DownloaderServiceMarshaller.CreateProxy.
				msg.getData().putParcelable(PARAM_MESSENGER, new Messenger(service));
				try {
					// Posting through the Stub's own Messenger, instead of calling the client
					// directly, keeps onServiceConnected on the same main-thread path as the other
					// callbacks.
					mMessenger.send(msg);
				} catch (RemoteException e) {
					Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};

		Stub(IDownloaderClient client, Class<?> serviceClass) {
			mClient = client;
			mServiceClass = serviceClass;
		}

		@Override
		public Messenger getMessenger() {
			return mMessenger;
		}

		@Override
		public void connect(Context c) {
			mBound = c.bindService(new Intent(c, mServiceClass), mConnection, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void disconnect(Context c) {
			if (mBound) {
				c.unbindService(mConnection);
				mBound = false;
			}
		}
	}
}
