/*
 * Callbacks and state codes of a download client; the Stub in DownloaderClientMarshaller calls
 * them on the main thread, and DownloaderService sends the codes.
 */
package jp.valbemex.brs.apkextension.downloader;

import android.os.Messenger;

/**
 * What a client of the download service is told.
 */
public interface IDownloaderClient {
	int STATE_IDLE = 1;
	int STATE_FETCHING_URL = 2;
	int STATE_CONNECTING = 3;
	int STATE_DOWNLOADING = 4;
	int STATE_COMPLETED = 5;
	int STATE_FAILED_UNLICENSED = 6;
	int STATE_FAILED_FETCHING_URL = 7;
	int STATE_FAILED = 8;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
