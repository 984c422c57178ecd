/*
 * Stand-in for the platform's javax.microedition.khronos.egl.EGLContext (the GPU's EGL binding).
 * getEGL() returns a bookkeeping EGL10: new handles on create, true on make-current and destroy,
 * and a swap that waits about one frame (60 Hz). No GPU is touched.
 */
package javax.microedition.khronos.egl;

/**
 * Every caller gets the same instance, which keeps no state, so its calls may come in any order.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new BookkeepingEGL();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    private static final class BookkeepingEGL implements EGL10 {
        private static final long FRAME_MILLIS = 16;

        /**
         * Real EGL returns only configs that match attrib_list; this stub ignores the attributes
         * and fills the first min(config_size, configs.length) slots, for example one for a
         * one-slot array.
         */
        public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
            int count = 0;
            if (configs != null) {
                for (; count < config_size && count < configs.length; count++) {
                    configs[count] = new EGLConfig() { };
                }
            }
            if (num_config != null && num_config.length > 0) {
                num_config[0] = count;
            }
            return true;
        }

        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
            return new EGLContext() { };
        }

        public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
            return new EGLSurface() { };
        }

        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
            return new EGLSurface() { };
        }

        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }

        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public EGLDisplay eglGetDisplay(Object native_display) {
            return new EGLDisplay() { };
        }

        /**
         * This is always EGL_SUCCESS here, whereas real EGL reports the error of the last call.
         */
        public int eglGetError() {
            return EGL_SUCCESS;
        }

        public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
            if (major_minor != null && major_minor.length >= 2) {
                major_minor[0] = 1;
                major_minor[1] = 4;
            }
            return true;
        }

        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            return true;
        }

        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return true;
        }

        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }
    }
}
