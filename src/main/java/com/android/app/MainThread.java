/*
 * Runs the native main loop, AppJni.mainThreadEntry, on its own thread with a worker GL context
 * that shares the view's EGL context. The context is built and waited on in the same order as in
 * LoaderThread: view surface first, then bind, surface and non-zero size. After the entry returns,
 * the context is unbound and destroyed, and isEnd_ is set.
 */
package com.android.app;

import android.util.Log;

import com.android.app.system.AndroidDevice;
import com.android.app.system.GLContext;

public class MainThread extends java.lang.Thread
{
	private static String TAG = "MainThread";
	
	private final AndroidApp app;

	GLContext glContext_;
	
	/**
	 * Volatile so another thread polling isEnd sees the final write.
	 */
	private volatile boolean isEnd_;

	public MainThread(AndroidApp pApp)
	{
		this.app = pApp;
		this.isEnd_ = false;
	}

	/**
	 * Polls with no timeout, so the thread stays here until all three conditions hold.
	 */
	private void waitBindContext()
	{
		while (!this.glContext_.isBinded())
		{
			AndroidDevice.sleep(1);
		}
		Log.i(TAG, "MainThread : isBinded() OK...");
		while (!this.glContext_.isSurfaceAvailable())
		{
			AndroidDevice.sleep(1);
		}
		Log.i(TAG, "MainThread : isSurfaceAvailable() OK...");
		while (this.glContext_.getSurfaceWidth() == 0 || this.glContext_.getSurfaceHeight() == 0)
		{
			AndroidDevice.sleep(1);
		}
		Log.i(TAG, "MainThread : getSurfaceWidth/Height() OK...");
	}

	public boolean isEnd() {
		return this.isEnd_;
	}

	@Override
	public void run()
	{
		Log.i(TAG, "Main Thread Start...");
		GLContext viewContext = this.app.device.viewContext;
		while (!viewContext.isSurfaceAvailable())
		{
			AndroidDevice.sleep(1);
		}
		
		this.glContext_ = new GLContext(this.app.device.glManager);
		this.glContext_.initializeWorkerContext(viewContext.getEGLContext());
		
		this.glContext_.bind();

		waitBindContext();
		Log.i(TAG, "MainThread  GLContext Setup Done...");

		AppJni.mainThreadEntry();

		this.glContext_.unbind();
		this.glContext_.destroy();
		
		Log.i(TAG, "Main Thread Done...");
		this.isEnd_ = true;
	}
}
