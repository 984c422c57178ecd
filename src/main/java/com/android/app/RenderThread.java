/*
 * Drives a GL render loop on its own thread. initialize hooks a surface callback onto the
 * SurfaceView and creates the GLManager; the callback then creates the view context and its window
 * surface. run waits for that surface, binds the context, sets up the app, starts the loader and
 * main worker threads, and renders and swaps while the status is RUN. onPause, onResume, onDestroy
 * and the surface callbacks write the shared volatile status, which the loop reads on each pass to
 * decide whether to render, unbind and idle, or exit.
 */
package com.android.app;

import android.graphics.PixelFormat;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.app.system.AndroidDevice;
import com.android.app.system.GLContext;
import com.android.app.system.GLManager;
import com.android.aql.Graphics;

public class RenderThread extends Thread {

    static final String TAG = "RenderThread";

    /**
     * RUN renders each pass, PAUSE makes the loop unbind and poll, and DESTROY ends both the
     * startup waits and the render loop.
     */
    private enum Status {
        RUN, PAUSE, DESTROY
    };

    private final AndroidApp app;

    /**
     * Written by the lifecycle methods and the surface callbacks and read on every loop pass;
     * volatile so each pass sees the latest value.
     */
    private volatile Status status = Status.RUN;
    /**
     * Both workers stay null until run starts them, and onDestroy waits only on those that are
     * non-null.
     */
    private volatile MainThread mainThread_;
    private volatile LoaderThread loaderThread_;
    /**
     * Becomes true on both ways out of run: the early return before binding, or the end of the
     * render loop.
     */
    private volatile boolean isDeleted_ = false;

    public RenderThread(AndroidApp app) {
        this.app = app;
    }

    private boolean isAvailable() {
        return status != Status.DESTROY;
    }

    /**
     * Each wait polls every 1 ms and ignores status, so it returns only once the context is bound,
     * has a surface, and reports a nonzero width and height.
     */
    private void waitBindContext() {
        final GLContext context = app.device.viewContext;
        while (!context.isBinded()) {
            AndroidDevice.sleep(1);
        }
        while (!context.isSurfaceAvailable()) {
            AndroidDevice.sleep(1);
        }
        while ((0 == context.getSurfaceWidth()) || (0 == context.getSurfaceHeight())) {
            AndroidDevice.sleep(1);
        }
    }

    /**
     * Polls every 10 ms until no thread holds the context.
     */
    private void waitUnbindContext() {
        final GLContext context = app.device.viewContext;
        while (context.isBinded()) {
            AndroidDevice.sleep(10);
        }
    }

    /**
     * Must run before the surface callbacks fire, because surfaceCreated builds the GLContext from
     * the glManager set here; the RGBA_8888 holder format matches the RGBA8 colour spec.
     */
    public void initialize(SurfaceView view) {
        Log.i(TAG, "RenderThread::initialize()");
        final SurfaceHolder holder = view.getHolder();
        holder.setFormat(PixelFormat.RGBA_8888);
        holder.addCallback(new SurfaceHolderCallback());
        app.device.glManager = new GLManager();
        app.device.glManager.initialize(GLManager.ColorSpec.RGBA8);
        isDeleted_ = false;
    }

    public boolean isDeleted() {
        return isDeleted_;
    }

    /**
     * A paused app is resumed first so the native side can process the destroy; the status only
     * becomes DESTROY after the worker threads, where they were started, report their end, which
     * then lets the render loop exit before the join.
     */
    public void onDestroy() {
        if (status != Status.DESTROY) {
            if (status == Status.PAUSE) {
                onResume();
            }

            AppJni.onDestroy();
            // The status is not yet DESTROY, so during this wait the loop keeps rendering whenever
            // the status is RUN; setting DESTROY afterwards ends the loop, and join waits for run
            // to return, with any exception ignored.
            while ((mainThread_ != null && !mainThread_.isEnd()) || (loaderThread_ != null && !loaderThread_.isEnd())) {
                AndroidDevice.sleep(1);
            }
            status = Status.DESTROY;
            try {
                this.join();
            } catch (Exception e) {
            }
        }
    }

    public void onPause() {
        // The status changes after the native pause, and on its next pass the loop sees PAUSE and
        // unbinds the context.
        AppJni.onPause();
        Graphics.renderDisenable();
        status = Status.PAUSE;
    }

    public void onResume() {
        AppJni.onResume();
        status = Status.RUN;
    }

    public void run() {
        Log.i(TAG, "RenderThread::run()  start ...");
        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
        // surfaceCreated creates viewContext, so this waits for the first surface callback or for
        // DESTROY.
        while ((null == app.device.viewContext) && isAvailable()) {
            AndroidDevice.sleep(1);
        }
        final GLContext context = app.device.viewContext;
        // These waits also end on DESTROY; the thread then ends without binding or starting the app.
        while ((null != context) && (!context.isSurfaceAvailable()) && isAvailable()) {
            AndroidDevice.sleep(1);
        }
        if (!isAvailable()) {
            isDeleted_ = true;
            return;
        }
        // The app is initialized only after the context is current on this thread and has a
        // nonzero size.
        context.bind();
        waitBindContext();
        Log.i(TAG, "app initialize ... start");
        app.initialize();
        // The size is stored after initialize and before setup, so setup sees it and later passes
        // compare against it.
        app.surface_width_ = context.getSurfaceWidth();
        app.surface_height_ = context.getSurfaceHeight();
        app.setup();
        Log.i(TAG, "app initialize ... end");
        loaderThread_ = new LoaderThread(app);
        loaderThread_.start();
        mainThread_ = new MainThread(app);
        mainThread_.start();
        Log.i(TAG, "RenderThread::run()  Render Loop start ...");
        while (isAvailable() && (!app.isAbort())) {
            // While paused or without a surface, the loop releases the context and polls every 1
            // ms instead of rendering.
            if (status != Status.RUN || (!context.isSurfaceAvailable())) {
                if (context.isBinded()) {
                    context.unbind();
                }
                AndroidDevice.sleep(1);
                continue;
            }
            // After a pause or a surface change the context has been unbound, so it is bound again
            // here before drawing.
            if (!context.isBinded()) {
                context.bind();
                waitBindContext();
            }

            // A change from 1280x720 to 1920x1080, for example, stores the new size and calls
            // resized once; later passes with the same size skip this block.
            if ((app.surface_width_ != context.getSurfaceWidth())
                    || (app.surface_height_ != context.getSurfaceHeight())) {
                app.surface_width_ = context.getSurfaceWidth();
                app.surface_height_ = context.getSurfaceHeight();
                app.resized();
            }
            // Frames are rendered and swapped only while both stored sizes are nonzero.
            if ((0 != app.surface_width_) && (0 != app.surface_height_)) {
                AppJni.render();
                context.postFrontBuffer();
            }
        }
        Log.i(TAG, "RenderThread::run()  Render Loop end ...");
        Log.d(TAG, "app destroy ... start");
        // The app is destroyed before the context is unbound.
        app.destroy();
        Log.d(TAG, "app destroy ... end");
        context.unbind();
        isDeleted_ = true;
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {

        public void surfaceChanged(SurfaceHolder holder, int fmt, int width, int height) {
            Log.i(TAG, String.format(
                    "SurfaceHolderCallback::surfaceChanged(fmt(%d) (%d x %d))", fmt, width, height));
            final GLContext context = app.device.viewContext;
            // Holding PAUSE while the context is unbound and its surface rebuilt keeps the loop
            // from rendering in between; the previous status is then restored.
            Status previous = status;
            status = Status.PAUSE;
            if (context.isBinded()) {
                Log.i(TAG, "surfaceChanged() : viewContext.unbind()");
                context.unbind();
            }
            context.onSurfaceChanged(holder, width, height);
            status = previous;
        }

        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "SurfaceHolderCallback::surfaceCreated()");

            // The context is created once and reused across later surface recreations;
            // onSurfaceCreated zeroes its size so the next surfaceChanged rebuilds the surface.
            if (null == app.device.viewContext) {
                GLContext context = new GLContext(app.device.glManager);
                app.device.viewContext = context;
            }
            app.device.viewContext.onSurfaceCreated();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "SurfaceHolderCallback::surfaceDestroyed()");
            final GLContext context = app.device.viewContext;
            // DESTROY is never lowered to PAUSE here, because the teardown below depends on it.
            if (status != Status.DESTROY) {
                status = Status.PAUSE;
            }
            if (context.isBinded()) {
                Log.i(TAG, "surfaceDestroyed() : viewContext.unbind()");
                context.unbind();
            }
            context.onSurfaceDestroyed();
            // The EGL context and the GLManager are torn down only when the surface goes away
            // during destroy; on a plain pause they are kept for the next surface.
            if (status == Status.DESTROY) {
                Log.i(TAG, "Status.DESTROY");
                context.destroy();
                app.device.glManager.destroy();
            }
        }

    };

};
