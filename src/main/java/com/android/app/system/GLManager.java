/*
 * Sets up EGL once for the whole app: initialize gets the default display, initializes it and
 * picks one config for a ColorSpec, and the getters then hand out that shared display and config.
 * The getters return null until initialize has succeeded. Each failing EGL step logs the error
 * code and throws IllegalStateException. destroy terminates the display.
 */
package com.android.app.system;

import android.opengl.EGL14;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Holds the EGL display and the config that every GLContext of the app shares.
 */
public class GLManager {

    static final String TAG = "GLManager";

    /**
     * Color buffer formats as EGL config attributes, for the OpenGL ES 2 contexts of GLContext.
     */
    public enum ColorSpec {
        RGBA8(8, 8, 8, 8);

        final int[] attributes;

        ColorSpec(int red, int green, int blue, int alpha) {
            // EGL reads this as key/value pairs ending at EGL_NONE; besides the colour sizes,
            // every config asks for a 16-bit depth buffer and OpenGL ES 2 rendering.
            attributes = new int[] {
                EGL10.EGL_RED_SIZE, red,
                EGL10.EGL_GREEN_SIZE, green,
                EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
            };
        }
    }

    EGL10 egl_;
    EGLDisplay display_;
    EGLConfig config_;

    public void initialize(ColorSpec spec) {
        egl_ = (EGL10) EGLContext.getEGL();
        display_ = egl_.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display_ == EGL10.EGL_NO_DISPLAY) {
            printEGLError(egl_);
            throw new IllegalStateException("eglGetDisplay fail...");
        }
        // Filled with the major and minor EGL version, which is only logged.
        int[] version = new int[2];
        if (!egl_.eglInitialize(display_, version)) {
            printEGLError(egl_);
            throw new IllegalStateException("eglInitialize fail...");
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // With room for one, at most the first matching config comes back; a call that succeeds
        // but matches nothing leaves numConfigs[0] at 0 and counts as a failure.
        if (!egl_.eglChooseConfig(display_, spec.attributes, configs, 1, numConfigs) || numConfigs[0] < 1) {
            printEGLError(egl_);
            throw new IllegalStateException("eglChooseConfig fail...");
        }
        config_ = configs[0];
        Log.i(TAG, "GLManager::initialize() EGL " + version[0] + "." + version[1]);
    }

    public EGL10 getEGL() {
        return egl_;
    }

    public EGLDisplay getDisplay() {
        return display_;
    }

    public EGLConfig getConfig() {
        return config_;
    }

    public void destroy() {
        // A second destroy, or one before initialize, finds display_ null and does nothing.
        if (display_ != null) {
            egl_.eglTerminate(display_);
            display_ = null;
        }
    }

    public static void printEGLError(EGL10 egl) {
        // Prints at least four hex digits, for example error code 12289 as 0x3001.
        Log.e(TAG, String.format("EGL error : 0x%04x", egl.eglGetError()));
    }
}
