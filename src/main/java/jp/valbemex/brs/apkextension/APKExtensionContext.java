/*
 * Downloader client that forwards download progress and final state to the engine as
 * RequestDownloadCallback JSON. APKExtension creates one on the UI thread and calls connect, which
 * binds a client stub to APKExtensionDownloaderService. Once the service connects, the client
 * enables cellular downloads and registers its messenger, and the service then drives the progress
 * and state callbacks. On completion or failure the client disconnects its stub itself.
 */
package jp.valbemex.brs.apkextension;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Messenger;
import android.util.Log;

import jp.valbemex.brs.NativeAndroid;
import jp.valbemex.brs.apkextension.downloader.DownloadProgressInfo;
import jp.valbemex.brs.apkextension.downloader.DownloaderClientMarshaller;
import jp.valbemex.brs.apkextension.downloader.DownloaderServiceMarshaller;
import jp.valbemex.brs.apkextension.downloader.IDownloaderClient;
import jp.valbemex.brs.apkextension.downloader.IDownloaderService;
import jp.valbemex.brs.apkextension.downloader.IStub;

class APKExtensionContext extends ContextWrapper implements IDownloaderClient {
	static private final String TAG = APKExtensionContext.class.getName();

	private IStub mDownloaderClientStub;

	public APKExtensionContext(Context base) {
		super(base);
	}

	/**
	 * Must run before disconnect, which uses the stub created here.
	 */
	public void connect() {
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, APKExtensionDownloaderService.class);
		mDownloaderClientStub.connect(this);
	}

	public void disconnect() {
		mDownloaderClientStub.disconnect(this);
	}

	@Override
	public void onServiceConnected(Messenger m) {
		Log.d(TAG, "onServiceConnected");
		IDownloaderService remoteService = DownloaderServiceMarshaller.CreateProxy(m);
		remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		// Registering the stub's messenger is what lets the service send state and progress back
		// to this object.
		remoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		Log.d(TAG, "onDownloadStateChanged() state:" + newState);
		String jsonString;
		switch(newState)
		{
		case IDownloaderClient.STATE_IDLE:
		case IDownloaderClient.STATE_CONNECTING:
		case IDownloaderClient.STATE_FETCHING_URL:
		case IDownloaderClient.STATE_DOWNLOADING:
		default:
			break;
		// Completed and the failures are terminal: the engine is told once and the client
		// disconnects. In-progress states, and any other such as a pause the download resumes
		// from, send nothing here.
		case IDownloaderClient.STATE_COMPLETED:
			jsonString = APKExtension.downloadCallbackJson(1.0f, 0, "completed", "");
			NativeAndroid.callEngine(APKExtension.kRequestDownloadCallback, jsonString);
			disconnect();
			break;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
		case IDownloaderClient.STATE_FAILED:
			// The error field carries the raw state number as a string.
			jsonString = APKExtension.downloadCallbackJson(0.0f, 0, "failed", String.valueOf(newState));
			NativeAndroid.callEngine(APKExtension.kRequestDownloadCallback, jsonString);
			disconnect();
			break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// ダウンロード準備ができていない場合は callback しない
		if (progress.mTimeRemaining == -1) {
			return;
		}

		// ダウンロード進捗を計算してC++側へコールバック
		final float kMega = 1024.0f * 1024.0f;
		final float totalMega = progress.mOverallTotal / kMega;
		final float progressMega = progress.mOverallProgress / kMega;
		String jsonString = APKExtension.downloadCallbackJson(progressMega / totalMega, (int)progress.mTimeRemaining / 1000, "active", "");
		NativeAndroid.callEngine(APKExtension.kRequestDownloadCallback, jsonString);
	}
}
