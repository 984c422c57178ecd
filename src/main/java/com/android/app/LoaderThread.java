/*
 * Runs the native loader entry on its own thread with a GL context that shares objects with the
 * view's context. It waits for the view's surface, creates a worker context from the device's GL
 * manager sharing viewContext's EGL context, binds it, and polls until it is bound with a non-zero
 * surface. It then calls AppJni.loaderThreadEntry and, once that returns, unbinds and destroys the
 * context before setting isEnd_.
 */
package com.android.app;

import android.util.Log;

import com.android.app.system.AndroidDevice;
import com.android.app.system.GLContext;

public class LoaderThread extends java.lang.Thread {
	private static String TAG = "LoaderThread";
	
	private final AndroidApp app;

	GLContext glContext_;
	
	/**
	 * Volatile so another thread polling isEnd sees the final write.
	 */
	private volatile boolean isEnd_;

	public LoaderThread(AndroidApp pApp) {
		app = pApp;
		this.isEnd_ = false;
	}

	/**
	 * Each wait polls with no timeout, so the thread blocks until the context is bound, its
	 * surface is available and both sizes are non-zero.
	 */
	private void waitBindContext()
	{
		while (!this.glContext_.isBinded())
		{
			AndroidDevice.sleep(1);
		}
		Log.i(TAG, "LoaderThread : isBinded() OK...");
		while (!this.glContext_.isSurfaceAvailable())
		{
			AndroidDevice.sleep(1);
		}
		Log.i(TAG, "LoaderThread : isSurfaceAvailable() OK...");
		while (this.glContext_.getSurfaceWidth() == 0 || this.glContext_.getSurfaceHeight() == 0)
		{
			AndroidDevice.sleep(1);
		}
		Log.i(TAG, "LoaderThread : getSurfaceWidth/Height() OK...");
	}

	public boolean isEnd() {
		return isEnd_;
	}

	@Override
	public void run()
	{
		Log.i(TAG, "Loader Thread Start...");
		GLContext viewContext = app.device.viewContext;
		while (!viewContext.isSurfaceAvailable())
		{
			AndroidDevice.sleep(1);
		}
		
		this.glContext_ = new GLContext(this.app.device.glManager);
		this.glContext_.initializeWorkerContext(viewContext.getEGLContext());
		
		this.glContext_.bind();

		waitBindContext();
		Log.i(TAG, "LoaderThread  GLContext Setup Done...");

		AppJni.loaderThreadEntry();

		this.glContext_.unbind();
		this.glContext_.destroy();
		
		Log.i(TAG, "Loader Thread Done...");
		isEnd_ = true;
	}
}
