/*
 * Builds a client-side IDownloaderService that packs each call into a Bundle and sends it as one
 * message to the service's Messenger, where DownloaderService's handler unpacks it under the same
 * keys.
 */
package jp.valbemex.brs.apkextension.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Turns IDownloaderService calls into messages to the service's Messenger.
 */
public class DownloaderServiceMarshaller {
	private static final String TAG = DownloaderServiceMarshaller.class.getName();

	public static final int MSG_SET_DOWNLOAD_FLAGS = 1;
	public static final int MSG_REQUEST_CLIENT_UPDATE = 2;
	public static final String PARAMS_FLAGS = "flags";

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, Bundle params) {
				Message msg = Message.obtain(null, what);
				msg.setData(params);
				try {
					// Send failures are logged and dropped; the caller is not told.
					service.send(msg);
				} catch (RemoteException e) {
					Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
				}
			}

			@Override
			public void setDownloadFlags(int flags) {
				Bundle params = new Bundle();
				params.putInt(PARAMS_FLAGS, flags);
				send(MSG_SET_DOWNLOAD_FLAGS, params);
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Bundle params = new Bundle();
				// Stored under the client marshaller's key, which DownloaderService reads when it
				// handles MSG_REQUEST_CLIENT_UPDATE.
				params.putParcelable(DownloaderClientMarshaller.PARAM_MESSENGER, clientMessenger);
				send(MSG_REQUEST_CLIENT_UPDATE, params);
			}
		};
	}
}
