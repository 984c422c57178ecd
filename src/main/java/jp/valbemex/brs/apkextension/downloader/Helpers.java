package jp.valbemex.brs.apkextension.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Names and places of the APK expansion files.
 */
public class Helpers {

	/**
	 * For example the main file at version 3 of package a.b is "main.3.a.b.obb".
	 */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/**
	 * The Android/obb/<package> folder of the shared storage.
	 */
	public static String getSaveFilePath(Context c) {
		// Built on the shared storage root, not on the app's own files dir, for example
		// <root>/Android/obb/a.b.
		return Environment.getExternalStorageDirectory() + File.separator + "Android"
				+ File.separator + "obb" + File.separator + c.getPackageName();
	}

	/**
	 * A file of another size passes only with allowFileSizeMismatch; otherwise it is deleted when
	 * deleteFileOnMismatch asks for it.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize,
			boolean deleteFileOnMismatch, boolean allowFileSizeMismatch) {
		File file = new File(getSaveFilePath(c), fileName);
		if (file.exists()) {
			// With allowFileSizeMismatch any existing file passes, even an empty one. A missing
			// file is false in every case.
			if (file.length() == fileSize || allowFileSizeMismatch) {
				return true;
			}
			if (deleteFileOnMismatch) {
				// The result of delete is not checked, and false is returned either way.
				file.delete();
			}
		}
		return false;
	}
}
