/*
 * Wraps an EGL context and surface, together with the thread that has them current. A view context
 * gets its context on first use and a new window surface on each accepted size change in
 * onSurfaceChanged; a worker context shares a master context and draws to a 1x1 pbuffer. bind and
 * unbind record or clear the owning thread and switch Graphics rendering on or off, and
 * postFrontBuffer swaps only on that thread. onSurfaceCreated zeroes the size, so the next change
 * to any other landscape or square size rebuilds the surface.
 */
package com.android.app.system;

import android.opengl.EGL14;
import android.util.Log;

import com.android.aql.Graphics;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GLContext {

    static final String TAG = "GLContext";
    /**
     * Requests an OpenGL ES 2 client context; EGL_NONE ends the attribute list.
     */
    private final int[] CONTEXT_ATTRIBUTES = {
        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
        EGL14.EGL_NONE
    };

    final EGL10 egl_;
    EGLDisplay display_;
    final EGLConfig config_;
    EGLContext context_;
    EGLSurface surface_;
    int surfaceWidth_;
    int surfaceHeight_;
    /**
     * Non-null exactly while a successful bind has not been undone; isBinded, isDeviceThread and
     * postFrontBuffer all read it.
     */
    Thread bindedThread_;



    /**
     * Context and surface stay null until onSurfaceChanged or initializeWorkerContext creates
     * them.
     */
    public GLContext(GLManager manager) {
        this.egl_ = manager.getEGL();
        this.config_ = manager.getConfig();
        this.display_ = manager.getDisplay();
    }

    /**
     * Bind this context
     *
     */
    public void bind() {
        Log.i(TAG, "GLContext::bind() start ...");
        // The owning thread is recorded only when eglMakeCurrent succeeds, so a failed bind leaves
        // the context reported as unbound.
        if (egl_.eglMakeCurrent(display_, surface_, surface_, context_)) {
            Log.i(TAG, "GLContext::bind() eglMakeCurrent()");
            bindedThread_ = Thread.currentThread();
            Graphics.renderEnable();
        }
    }

    /**
     * Destroy
     *
     */
    public void destroy() {
        Log.i(TAG, "GLContext::destroy() surface/context");
        if (surface_ != null) {
            // The field is cleared before the EGL call, so isSurfaceAvailable is already false if
            // that call fails and throws.
            EGLSurface tmp = surface_;
            surface_ = null;
            if (!egl_.eglDestroySurface(display_, tmp)) {
                GLManager.printEGLError(egl_);
                throw new IllegalStateException("eglDestroySurface fail...");
            }
        }
        if (context_ != null) {
            if (!egl_.eglDestroyContext(display_, context_)) {
                GLManager.printEGLError(egl_);
                throw new IllegalStateException("eglDestroyContext fail...");
            }
            context_ = null;
        }
    }

    /**
     * Get EGLContext
     *
     * @return EGLContext
     */
    public EGLContext getEGLContext() {
        return context_;
    }
    
    /**
     * Get EGLSurface
     *
     * @return EGLSurface
     */
    public EGLSurface getEGLSurface() {
        return surface_;
    }

    public int getSurfaceHeight() {
        return surfaceHeight_;
    }

    public int getSurfaceWidth() {
        return surfaceWidth_;
    }

    /**
     * Initialize worker EGL context
     *
     * @param masterContext Master EGL context
     */
    public void initializeWorkerContext(EGLContext masterContext) {
        // Context
        if ((context_ = egl_.eglCreateContext(display_, config_, masterContext,
                CONTEXT_ATTRIBUTES)) == EGL10.EGL_NO_CONTEXT) {
            GLManager.printEGLError(egl_);
            throw new IllegalStateException("eglCreateContext fail...");
        }

        // Surface
        surfaceWidth_ = 1;
        surfaceHeight_ = 1;
        // The 1x1 pbuffer also sets both size fields to 1, so nonzero-size checks pass for a
        // worker context.
        int[] surfaceAttrs = {
            EGL10.EGL_WIDTH, surfaceWidth_,
            EGL10.EGL_HEIGHT, surfaceHeight_,
            EGL10.EGL_NONE
        };
        if ((surface_ = egl_.eglCreatePbufferSurface(display_, config_, surfaceAttrs)) == EGL10.EGL_NO_SURFACE) {
            throw new IllegalArgumentException(
                    "eglCreatePbufferSurface failed...");
        }
    }


    public boolean isBinded() {
        return (bindedThread_ != null);
    }

    /**
     * False while unbound, since the current thread never equals null.
     */
    public boolean isDeviceThread() {
        return Thread.currentThread().equals(bindedThread_);
    }

    public boolean isSurfaceAvailable() {
        return ((surface_ != null) && (!surface_.equals(EGL10.EGL_NO_SURFACE)));
    }


    /**
     * Portrait sizes such as 720x1280 and repeats of the stored size are skipped, keeping the
     * current surface; any other size keeps the existing context and replaces the window surface.
     */
    public void onSurfaceChanged(Object holder,int width, int height) {
        Log.i(TAG, "GLContext::onSurfaceChanged() start ...");
        if (width < height) {
            Log.i(TAG, "GLContext::onSurfaceChanged() illiegal aspect skip ...");
        } else if ((surfaceWidth_ == width) && (surfaceHeight_ == height)) {
            Log.i(TAG, "GLContext::onSurfaceChanged() saame resolution skip ...");
        } else {
            if (context_ == null) {
                Log.i(TAG, "GLContext::onSurfaceChanged() eglCreateContext()");
                // The new context shares with no other context.
                context_ = egl_.eglCreateContext(display_, config_, EGL10.EGL_NO_CONTEXT,
                        CONTEXT_ATTRIBUTES);
                if (context_ == EGL10.EGL_NO_CONTEXT) {
                    GLManager.printEGLError(egl_);
                    throw new IllegalStateException("eglCreateContext fail...");
                }
            }
            surfaceWidth_ = width;
            surfaceHeight_ = height;
            // The old surface is destroyed before a new window surface is created on the holder;
            // the result of that destroy is not checked.
            if (surface_ != null) {
                Log.i(TAG, "GLContext::onSurfaceChanged() eglDestroySurface()");
                egl_.eglDestroySurface(display_, surface_);
                surface_ = null;
            }
            if (surface_ == null) {
                Log.i(TAG, "GLContext::onSurfaceChanged() eglCreateWindowSurface()");
                surface_ = egl_.eglCreateWindowSurface(display_, config_, holder, null);
                if (surface_ == EGL10.EGL_NO_SURFACE) {
                    GLManager.printEGLError(egl_);
                    throw new IllegalStateException("eglCreateWindowSurface fail..");
                }
            }
        }
    }

    public void onSurfaceCreated() {
        Log.i(TAG, "GLContext::onSurfaceCreated() start ...");
        // Zero sizes make the next nonzero size differ from the stored one, so onSurfaceChanged
        // cannot skip it as the same resolution.
        surfaceWidth_ = 0;
        surfaceHeight_ = 0;
    }

    public void onSurfaceDestroyed() {
        Log.i(TAG, "GLContext::onSurfaceDestroyed()  start ...");
        // The field is cleared first so that isSurfaceAvailable turns false, and the surface is
        // then destroyed without checking the result.
        if (surface_ != null) {
            EGLSurface tmp = surface_;
            surface_ = null;
            egl_.eglDestroySurface(display_, tmp);
        }
    }


    public void postFrontBuffer() {
        // On any thread other than the binding one this only logs; an EGL swap failure throws.
        if (bindedThread_ != Thread.currentThread()) {
            Log.i(TAG, "GLContext::postFrontBuffer()  Error : Illegal Thread.");
        } else {
            if (!egl_.eglSwapBuffers(display_, surface_)) {
                GLManager.printEGLError(egl_);
                throw new IllegalStateException("eglSwapBuffers failed...");
            }
        }
    }

    protected void sleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (Exception ex) {
        }
    }

    public void unbind() {
        Log.i(TAG, "GLContext::unbind() start ...");
        // The owner is cleared and rendering switched off only when the release succeeds, so after
        // a failure isBinded stays true.
        if (egl_.eglMakeCurrent(display_, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT)) {
            bindedThread_ = null;
            Log.i(TAG, "GLContext::unbind() eglMakeCurrent()");
            Graphics.renderDisenable();
        }        
    }

}
