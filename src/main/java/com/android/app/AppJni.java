package com.android.app;

import android.app.Activity;

/**
 * Entry points into the native engine that the app object and the render, main and loader threads
 * call; the library is loaded when this class is first used.
 */
public class AppJni {
	static {
		// Runs once before any native method below can be called; if the library cannot be loaded
		// the class fails to initialize and no entry point works.
		System.loadLibrary("AndroidAppCpp");
	}

	public static native void BrsInit();
	public static native void BrsSetup(Activity activity, int width, int height);
	public static native void BrsSetupTest();
	public static native void BrsViewUpdate();
	public static native void BrsExit();
	public static native void render();

	public static native void onPause();
	public static native void onResume();
	public static native void onDestroy();

	public static native void imeStarted(String text);
	public static native void imeFinished(String text);

	public static native void mainThreadEntry();
	public static native void loaderThreadEntry();
}
