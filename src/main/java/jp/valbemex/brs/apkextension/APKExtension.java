/*
 * Lets the native engine check, download, mount and unmount the app's expansion OBB files.
 * Requests arrive as JSON strings and answers go back as "0"/"1"-style strings, with later
 * asynchronous results sent through NativeAndroid.callEngine. Each public entry point parses a
 * JSON array into APKExtensionFile records and checks them on disk through Helpers. It then starts
 * the downloader service, asks StorageManager to mount or unmount the resolved .obb paths, or, in
 * a stub mode, returns fixed answers or fakes progress. All state lives in one eager singleton:
 * the Activity, which setContext must supply before any call that reaches storage or the
 * downloader; the stub mode; and a flag that mutes unmount callbacks during a remount.
 */
package jp.valbemex.brs.apkextension;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jp.valbemex.brs.NativeAndroid;
import jp.valbemex.brs.apkextension.downloader.DownloaderClientMarshaller;
import jp.valbemex.brs.apkextension.downloader.Helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APKExtension
{
	static private final String TAG = APKExtension.class.getName();

	//
	// Callback from Android to Engine
	//
	public static final String kMountAPKExtensionsCallback = "MountAPKExtensionsCallback";
	/**
	 * Unmount results, including the immediate one for a file that is not mounted, are sent under
	 * this name. Download progress from both the downloader client and the UI debug timer goes
	 * under the next one.
	 */
	public static final String kUnmountAPKExtensionsCallback = "UnmountAPKExtensionsCallback";
	public static final String kRequestDownloadCallback = "RequestDownloadCallback";
	
	/**
	 * One expansion file as described by the engine's JSON: main or patch, its version, its
	 * expected size, and the mount key. The key is null when the JSON has no "key" entry, and it
	 * is handed as it is to StorageManager.mountObb.
	 */
	private static class APKExtensionFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;
		public final String mKey;
		APKExtensionFile(boolean isMain, int fileVersion, long fileSize, String key) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
			mKey = key;
		}
	}
	/**
	 * Watchdog that first runs one second after a mount request is queued. If the mount listener
	 * has not fired but StorageManager already reports a mount path, it unmounts every file of
	 * mJson, waits one more second, then mounts them all again, so the engine still gets a mount
	 * callback. It re-posts itself with new Handler(), so it must run on a thread with a Looper.
	 */
	private static class MountFallback implements Runnable {
		private Context mContext;
		private String mPath;
		/**
		 * Cleared by the mount listener once a state is reported; together with the next two flags
		 * it steps through check, unmount and remount.
		 */
		private boolean needFallback = true;
		private boolean fallbackUnmount = false;
		private boolean fallbackRemount = false;
		/**
		 * The whole request JSON, so the fallback unmounts and remounts every file of the request,
		 * not only mPath.
		 */
		private String mJson;

		public void setContext(Context context) {
			mContext = context;
		}

		public void setPath(String path) {
			mPath = path;
		}

		private void setJson(String json) {
			mJson = json;
		}

		@Override
		public void run() {
			final APKExtension instance = APKExtension.getInstance();

			if (needFallback) {
				final StorageManager storageM = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
				String path = storageM.getMountedObbPath(mPath);
				if (path == null) {
					// Keep polling every second while no mount path exists yet; this never gives
					// up on its own, and leaves inFallbackProcess to the other files' fallbacks.
					final Handler handler = new Handler();
					handler.postDelayed(this, 1000);
				} else {
					// A path exists although the listener never fired, so this same run falls
					// through to the unmount step below.
					needFallback = false;
					fallbackUnmount = true;
				}
			}

			// The shared flag is set before unmounting, so unmountAPKExtensions sends no
			// UnmountAPKExtensionsCallback for this internal unmount.
			if (fallbackUnmount) {
				instance.inFallbackProcess = true;
				fallbackUnmount = false;
				fallbackRemount = true;
				APKExtension.unmountAPKExtensions(mJson);
				final Handler handler = new Handler();
				handler.postDelayed(this, 1000);
			} else if (fallbackRemount) {
				// The remount queues fresh mount requests, and each of them gets its own new
				// MountFallback.
				instance.inFallbackProcess = false;
				fallbackRemount = false;
				APKExtension.mountAPKExtensions(mJson);
			} else if (!needFallback) {
				instance.inFallbackProcess = false;
			}
		}
	}

	Activity mContext;
	/**
	 * Eager singleton; every static entry point reads and writes the fields of this one instance.
	 */
	private static APKExtension mInstance = new APKExtension();
	/**
	 * Shared by all MountFallback instances; while it is true, unmount results are not reported to
	 * the engine.
	 */
	private boolean inFallbackProcess = false;

	private APKExtension() {
	}

	private static APKExtension getInstance() {
		return mInstance;
	}

	public static void setContext(Activity context) {
		APKExtension instance = getInstance();
		instance.mContext = context;
	}

	private Activity getContext() {
		return mContext;
	}
	
	private enum StubMode {
		StubMode_None,
		StubMode_Debug,
		StubMode_UI_Debug,
		StubMode_Private_Obb,
	}
	private StubMode mStubMode = StubMode.StubMode_None;
	/**
	 * Maps "1" and "ui_debug" to UI debug, "private_obb" and "debug" to their own modes, and
	 * anything else to none. It returns "1" when a stub mode is now active, e.g. "debug" gives "1"
	 * and "" gives "0".
	 */
	public static String startStubMode(String mode) {
		APKExtension instance = getInstance();
		if (mode.equals("1") || mode.equals("ui_debug")) {
			instance.mStubMode = StubMode.StubMode_UI_Debug;
		} else if (mode.equals("private_obb")) {
			instance.mStubMode = StubMode.StubMode_Private_Obb;
		} else if (mode.equals("debug")) {
			instance.mStubMode = StubMode.StubMode_Debug;
		} else {
			instance.mStubMode = StubMode.StubMode_None;
		}
		return (instance.mStubMode != StubMode.StubMode_None) ? "1" : "0";
	}
	
	// ダウンロードが必要かどうか
	public static String isDownloadRequired(String json) {
		String ret;
		APKExtension instance = getInstance();
		APKExtensionFile[] expansionFiles = jsonArray2APKExtensionFiles(json);

		// Real and debug modes check the files on disk and answer "0" when every file is present,
		// "1" otherwise. UI debug always claims a download is needed; private_obb never does.
		if (instance.mStubMode == StubMode.StubMode_None || instance.mStubMode == StubMode.StubMode_Debug) {
			ret = instance.isAPKExtensionsDelivered(expansionFiles)? "0": "1";
		} else if (instance.mStubMode == StubMode.StubMode_UI_Debug) {
			ret = "1";
		} else if (instance.mStubMode == StubMode.StubMode_Private_Obb) {
			ret = "0";
		} else {
			ret = "0";
		}
		return ret;
	}
	
	// ダウンロードを要求する
	public static String requestDownload(String json) {
		String ret;
		APKExtension instance = getInstance();
		// Returns "1" when the downloader service was started, and "0" when nothing needed
		// downloading or the package lookup failed. In UI debug it returns "1" only when no
		// simulated download is already running.
		if (instance.mStubMode == StubMode.StubMode_None || instance.mStubMode == StubMode.StubMode_Debug) {
			ret = instance.downloadAPKExtensions()? "1": "0";
		} else if (instance.mStubMode == StubMode.StubMode_UI_Debug) {
			ret = instance.startUIDebugCallback()? "1": "0";
		} else if (instance.mStubMode == StubMode.StubMode_Private_Obb) {
			ret = "0";
		} else {
			ret = "0";
		}
		return ret;
	}
	
	public static String mountAPKExtensions(String json) {
		String ret;
		final APKExtension instance = getInstance();
		final Context context = instance.getContext();
		// Only the real and debug modes mount anything; the other modes return "0" and send no
		// callback.
		if (instance.mStubMode == StubMode.StubMode_None || instance.mStubMode == StubMode.StubMode_Debug) {
			APKExtensionFile[] expansionFiles = jsonArray2APKExtensionFiles(json);
			boolean isDelivered = instance.isAPKExtensionsDelivered(expansionFiles);
			if (isDelivered) {
				// マウント処理
				String[] expansionFilesPath = getAPKExpansionFiles(context, expansionFiles);
				final StorageManager storageM = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
				int execCount = 0;
				int i = 0;
				for (String path : expansionFilesPath) {
					final APKExtensionFile f = expansionFiles[i];
					final MountFallback mountFallback = new MountFallback();
					mountFallback.setContext(context);
					mountFallback.setPath(path);
					mountFallback.setJson(json);
					// mountObb returns true once the request is queued. The listener later reports
					// success and the mounted path, or the state name as the error, to the engine.
					if (storageM.mountObb(path, f.mKey, new OnObbStateChangeListener() {
						@Override
						public void onObbStateChange(String path, int state) {
							super.onObbStateChange(path, state);
							// Tells the watchdog that the state was reported, so it stops polling
							// and does not unmount.
							mountFallback.needFallback = false;
							boolean result = state == OnObbStateChangeListener.MOUNTED;
							String error = "";
							if (!result) {
								error = obbState2String(state);
							}

							String callbackJson = "";
							String mountPath = "";
							if (result) {
								mountPath = storageM.getMountedObbPath(path);
							}

							callbackJson = mountCallbackJson(result, path, mountPath, error);
							NativeAndroid.callEngine(
									kMountAPKExtensionsCallback,
									callbackJson);
						}
					})) {
						execCount++;

						// MountAPKExtensionsCallback を待ち、ダメだったらパッケージを再アンマウントしてから再マウントする
						instance.mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Runs on the UI thread, so this Handler binds to its Looper, and
								// the watchdog's own re-posts reuse that thread.
								final Handler handler = new Handler();
								handler.postDelayed(mountFallback, 1000);
							}
						});
					}
					++i;
				}
				// Number of mount requests queued, e.g. "2" when both main and patch were
				// accepted; one callback follows for each queued file.
				ret = String.valueOf(execCount);
			} else {
				ret = "0";
			}
		} else if (instance.mStubMode == StubMode.StubMode_Private_Obb) {
			ret = "0";
		} else {
			ret = "0";
		}
		return ret;
	}
	
	public static String unmountAPKExtensions(String json) {
		String ret;
		final APKExtension instance = getInstance();
		final Context context = instance.getContext();
		if (instance.mStubMode == StubMode.StubMode_None || instance.mStubMode == StubMode.StubMode_Debug) {
			APKExtensionFile[] expansionFiles = jsonArray2APKExtensionFiles(json);
			boolean isDelivered = instance.isAPKExtensionsDelivered(expansionFiles);
			if (isDelivered) {
				String[] expansionFilesPath = getAPKExpansionFiles(context, expansionFiles);
				int execCount = 0;
				final StorageManager storageM = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
				for (final String path : expansionFilesPath) {
					// A file that is not mounted is reported to the engine as unmounted
					// successfully, unless a fallback is running. The method then returns "1" at
					// once, and no later path in the list is visited.
					if (!storageM.isObbMounted(path)) {
						if (!instance.inFallbackProcess) {
							String callbackJson = mountCallbackJson(true, path, "", "");
							NativeAndroid.callEngine(
									kUnmountAPKExtensionsCallback,
									callbackJson);
						}
						return "1";
					}
					// Passed as unmountObb's force argument on every unmount.
					boolean force = true;
					if (storageM.unmountObb(path, force, new OnObbStateChangeListener() {
						@Override
						public void onObbStateChange(String path, int state) {
							super.onObbStateChange(path, state);
							boolean result = state == OnObbStateChangeListener.UNMOUNTED;
							String error = "";
							if (!result) {
								error = obbState2String(state);
							}
							// During a fallback the unmount result is kept from the engine; only
							// the following mount result is reported.
							if (!instance.inFallbackProcess) {
								String callbackJson = mountCallbackJson(result, path, "", error);
								NativeAndroid.callEngine(
										kUnmountAPKExtensionsCallback,
										callbackJson);
							}
						}
					})) {
						execCount++;
					}
				}
				// Number of unmount requests queued.
				ret = String.valueOf(execCount);
			} else {
				ret = "0";
			}
		} else if (instance.mStubMode == StubMode.StubMode_Private_Obb) {
			ret = "0";
		} else {
			ret = "0";
		}
		return ret;
	}
	
	/**
	 * Names the OnObbStateChangeListener state for the callback's error field; any other value
	 * yields an empty string.
	 */
	private static String obbState2String(int obbState) {
		String ret = "";
		switch (obbState) {
		case OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT:
			ret = "ERROR_COULD_NOT_MOUNT";
			break;
		case OnObbStateChangeListener.ERROR_COULD_NOT_UNMOUNT:
			ret = "ERROR_COULD_NOT_UNMOUNT";
			break;
		case OnObbStateChangeListener.ERROR_ALREADY_MOUNTED:
			ret = "ERROR_ALREADY_MOUNTED";
			break;
		case OnObbStateChangeListener.ERROR_INTERNAL:
			ret = "ERROR_INTERNAL";
			break;
		case OnObbStateChangeListener.ERROR_NOT_MOUNTED:
			ret = "ERROR_NOT_MOUNTED";
			break;
		case OnObbStateChangeListener.ERROR_PERMISSION_DENIED:
			ret = "ERROR_PERMISSION_DENIED";
			break;
		case OnObbStateChangeListener.MOUNTED:
			ret = "MOUNTED";
			break;
		case OnObbStateChangeListener.UNMOUNTED:
			ret = "UNMOUNTED";
			break;
		}
		return ret;
	}

	/**
	 * True only when every listed file passes Helpers.doesFileExist, and also for an empty list;
	 * it stops at the first file that fails. The flags deleteFileOnMismatch and
	 * allowFileSizeMismatch are false in debug mode and true in every other mode.
	 */
	private boolean isAPKExtensionsDelivered(APKExtensionFile[] expansionFiles) {
		final Context context = getContext();

		boolean ret = true;
		for (APKExtensionFile xf : expansionFiles) {
			String fileName = Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
			boolean deleteFileOnMismatch = mStubMode != StubMode.StubMode_Debug;
			boolean allowFileSizeMismatch = mStubMode != StubMode.StubMode_Debug;
			if ( !Helpers.doesFileExist(context, fileName, xf.mFileSize, deleteFileOnMismatch, allowFileSizeMismatch) ) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Connects a downloader client on the UI thread so progress and completion reach the engine.
	 * It then starts the download service with a PendingIntent that relaunches this same Activity
	 * class with the original action and categories. It returns true unless the marshaller reports
	 * NO_DOWNLOAD_REQUIRED. A NameNotFoundException is logged and yields false, although the
	 * client connection has already been posted by then.
	 */
	private boolean downloadAPKExtensions() {
		boolean ret = false;
		try {
			final Activity context = getContext();
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final APKExtensionContext activityContext = new APKExtensionContext(context);
					activityContext.connect();
				}
			});

			// get the original intent options from our main activity.  Needed to ensure that we can re-launch this activity with the same options.
			Intent launchIntent = context.getIntent();
			Intent intentToLaunchThisActivityFromNotification = new Intent(context, context.getClass());
			intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
			if (launchIntent.getCategories() != null) {
				for (String category : launchIntent.getCategories()) {
					intentToLaunchThisActivityFromNotification.addCategory(category);
				}
			}
			// FLAG_UPDATE_CURRENT makes repeated calls update the existing PendingIntent with
			// request code 0 rather than create another.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
    		int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, APKExtensionDownloaderService.class);
    		ret = startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
		}
		return ret;
	}
	
	/**
	 * Builds the expected OBB path for each file under Helpers.getSaveFilePath, e.g. a main file
	 * of version 3 becomes "<dir>/main.3.<package>.obb". It returns an empty array when external
	 * storage is not mounted or that directory does not exist.
	 */
	private static String[] getAPKExpansionFiles(Context ctx, APKExtensionFile[] expansionFiles)	{
		final String packageName = ctx.getPackageName();
		Vector<String> ret = new Vector<String>();
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			final File base = new File(Helpers.getSaveFilePath(ctx));

			if (base.exists())	{
				for (APKExtensionFile f : expansionFiles) {
					String str = base + File.separator + 
							(f.mIsMain? "main.": "patch.") + f.mFileVersion + "." + packageName + ".obb";
					ret.add(str);
				}
			}
		}
		String[] retArray = new String[ret.size()];
		ret.toArray(retArray);
		return retArray;	
	}
	
	/**
	 * Expects a JSON array of objects with "type" ("main", anything else meaning patch),
	 * "file_version" and "file_size" as numeric strings, and an optional "key". On a JSON error,
	 * the entries parsed before it are kept and the rest are dropped. A malformed number throws
	 * NumberFormatException to the caller.
	 */
	private static APKExtensionFile[] jsonArray2APKExtensionFiles(String jsonArrayString) {
		Vector<APKExtensionFile> files = new Vector<APKExtensionFile>();
		try {
			JSONArray jsonArray = new JSONArray(jsonArrayString);
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				boolean isMain = jsonObject.getString("type").equals("main");
				int fileVersion = Integer.parseInt(jsonObject.getString("file_version"));
				long fileSize = Long.parseLong(jsonObject.getString("file_size"));
				String key = null;
				if (jsonObject.has("key")) {
					key = jsonObject.getString("key");
				}
				files.add(new APKExtensionFile(isMain, fileVersion, fileSize, key));
			}
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
		}
		APKExtensionFile[] ret = new APKExtensionFile[files.size()];
		files.toArray(ret);
		return ret;
	}

	/**
	 * Every value is stored as a string, e.g. progress 0.3f and 7 seconds give "progress":"0.3"
	 * and "secRemaining":"7".
	 */
	public static String downloadCallbackJson(float progress, int secRemaining, String state, String error) {
		JSONObject json = new JSONObject();
		try {
			json.put("progress", String.valueOf(progress));
			json.put("secRemaining", String.valueOf(secRemaining));
			json.put("state", state);
			json.put("error", error);
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
		}
		return json.toString();
	}

	/**
	 * Type and version come from the OBB file name, e.g. "main.3.pkg.obb" splits into four parts,
	 * giving type "main" and version "3". Names with fewer than three dot-separated parts get
	 * neither field.
	 */
	public static String mountCallbackJson(boolean success, String path, String mountPath, String error) {
		JSONObject json = new JSONObject();
		try {
			json.put("success", success ? "1" : "0");
			json.put("error", error);
			json.put("mount_path", mountPath);
			File file = new File(path);
			String[] splitPath = file.getName().split("\\.");
			if (2 < splitPath.length) {
				json.put("type", splitPath[0]);
				json.put("version", splitPath[1]);
			}
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
		}
		return json.toString();
	}

	//
	// 動作確認用のダミーのダウンロードコールバック
	//
	private volatile Timer mTimer;
	private Integer mTimerCount;
	/**
	 * Simulates a ten-second download: the Timer fires at once and then every second. E.g. the
	 * third tick sends progress 0.3 with 7 seconds left, and the tenth sends "completed", then
	 * cancels and clears the timer. It returns false while a simulation is still running, so only
	 * one runs at a time.
	 */
	private boolean startUIDebugCallback() {
		boolean ret = false;
		if (mTimer == null) {
			mTimer = new Timer();
			mTimerCount = 0;
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					++mTimerCount;
					boolean finished = 10 <= mTimerCount;
					float progress = mTimerCount / 10.0f;
					int secRemaining = 10 - mTimerCount;
					String jsonString = downloadCallbackJson(progress, secRemaining, finished ? "completed" : "active", "");
					NativeAndroid.callEngine( kRequestDownloadCallback, jsonString );
					if (finished) {
						mTimer.cancel();
						mTimer.purge();
						mTimer = null;
					}
				}
			}, 0, 1000);
			ret = true;
		}
		return ret;
	}

}
