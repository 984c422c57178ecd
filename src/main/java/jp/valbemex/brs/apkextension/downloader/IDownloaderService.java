package jp.valbemex.brs.apkextension.downloader;

import android.os.Messenger;

/**
 * What a client asks of the download service.
 */
public interface IDownloaderService {
	/**
	 * A bit for setDownloadFlags. The service stores the flags exactly as sent.
	 */
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void setDownloadFlags(int flags);

	/**
	 * The service answers at once with its current state on the given messenger.
	 */
	void onClientUpdated(Messenger clientMessenger);
}
