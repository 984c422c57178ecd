package jp.valbemex.brs.apkextension.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The client's end of the connection to the download service.
 */
public interface IStub {
	Messenger getMessenger();

	/**
	 * Binds the download service. disconnect unbinds only after a bind that succeeded.
	 */
	void connect(Context c);

	void disconnect(Context c);
}
