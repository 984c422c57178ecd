/*
 * Gives native code file access: it lists assets through the activity's AssetManager and lists,
 * writes and deletes files under a root directory on the device. setActivity must run first, then
 * getFilesPath to choose internal or external storage. Each file method builds its path as
 * filesPath_ + "/" + path, so getFilesPath must have succeeded before any of them is called.
 * Writes and deletions are reported to the media scanner through the same activity.
 */
package com.android.aql;

import android.app.Activity;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Loader {
    private static Activity activity_;
    private static String filesPath_;

    static {
        System.loadLibrary("AndroidAppCpp");
    }
    public static native void setLoaderAssetManager(AssetManager am);
    /**
     * Must come before any asset or scan call, since those use activity_; it also hands the
     * AssetManager to native code.
     */
    public static void setActivity(Activity activity) {
        activity_ = activity;
        setLoaderAssetManager(activity.getAssets());
    }

    /**
     * Creates only the parent directories of path, not its last segment: for "a/b/c.dat" it makes
     * root/a/b. Returns true when they already exist.
     */
    public static boolean createDirectory(String path) {
        String fullPath = filesPath_ + "/" + path;
        // fullPath always holds at least the joining slash, so lastIndexOf never returns -1 here.
        File dir = new File(fullPath.substring(0, fullPath.lastIndexOf("/")));

        if (!dir.exists()) {
            return dir.mkdirs();
        } else {
            return true;
        }
    }

    /**
     * Picks the root for every later relative path; returns null and leaves filesPath_ unchanged
     * when no activity is set, or when external storage is asked for and not mounted.
     */
    public static String getFilesPath(boolean externalStorage) {
        if (activity_ != null) {
            if (externalStorage) {
                File dir = activity_.getExternalFilesDir(null);
                if (dir == null) {
                    return null;
                }
                filesPath_ = dir.toString();
            } else {
                filesPath_ = activity_.getApplicationInfo().dataDir;
            }
            return filesPath_;
        } else {
            return null;
        }
    }

    /**
     * Makes parent directories as createDirectory does but ignores the mkdirs result, then writes
     * or appends data. A failure to open or write returns false, and the media scanner is told
     * only on success.
     */
    public static boolean writeFile(String path, byte[] data, boolean append) {
        String fullPath = filesPath_ + "/" + path;

        File dir = new File(fullPath.substring(0, fullPath.lastIndexOf("/")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(fullPath, append);
            try {
                fos.write(data);
            } finally {
                // Closing in finally releases the stream even when write throws; that IOException
                // then reaches the catch below and gives false.
                fos.close();
            }
            MediaScannerConnection.scanFile(activity_, new String[] {fullPath}, null, null);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public static String[] getFileListAssets(String path) {
        try {
            return activity_.getAssets().list(path);
        } catch (IOException e) {
            return null;
        }
    }

    // アセット内で中身を持つパスのみディレクトリとして扱う。
    public static boolean isDirectoryAssets(String path) {
        try {
            // A list() failure falls through to false, the same as an empty list.
            String list[] = activity_.getAssets().list(path);
            if (list.length > 0) {
                return true;
            }
        } catch (IOException e) {
        }

        return false;
    }

    /**
     * File.list gives null when the path is not a directory or cannot be read, and a
     * SecurityException also gives null.
     */
    public static String[] getFileListFiles(String path) {
        String fullPath = filesPath_ + "/" + path;

        File dir = new File(fullPath);
        try {
            return dir.list();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isDirectoryFiles(String path) {
        String fullPath = filesPath_ + "/" + path;

        File file = new File(fullPath);
        try {
            if (file.isDirectory()) {
                return true;
            }
        } catch (SecurityException e) {
        }

        return false;
    }

    /**
     * Returns the result of delete, and a SecurityException leaves it false. The media scanner is
     * told even when nothing was deleted.
     */
    public static boolean fileRemove(String path) {
        String fullPath = filesPath_ + "/" + path;
        boolean ret = false;
        try {
            File file = new File(fullPath);
            ret = file.delete();
            MediaScannerConnection.scanFile(activity_, new String[] {fullPath}, null, null);
        } catch (SecurityException e) {
        }
        return ret;
    }
}
