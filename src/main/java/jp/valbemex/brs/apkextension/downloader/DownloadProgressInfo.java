/*
 * Carries download progress across processes as a Parcelable, so it can travel in a message Bundle
 * and be read back under PARAM_PROGRESS by DownloaderClientMarshaller.
 */
package jp.valbemex.brs.apkextension.downloader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a download: bytes of all files, bytes done, and milliseconds left (-1 while
 * unknown).
 */
public class DownloadProgressInfo implements Parcelable {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeLong(mOverallTotal);
		p.writeLong(mOverallProgress);
		p.writeLong(mTimeRemaining);
	}

	public static final Creator<DownloadProgressInfo> CREATOR = new Creator<DownloadProgressInfo>() {
		@Override
		public DownloadProgressInfo createFromParcel(Parcel p) {
			// Java evaluates the arguments left to right, so the reads match the write order of
			// total, progress and time remaining; reordering either side would swap fields.
			return new DownloadProgressInfo(p.readLong(), p.readLong(), p.readLong());
		}

		@Override
		public DownloadProgressInfo[] newArray(int size) {
			return new DownloadProgressInfo[size];
		}
	};
}
