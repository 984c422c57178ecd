/*
 * Java entry points into native rendering, backed by the AndroidAppCpp library.
 */
package com.android.aql;

public class Graphics {
    static {
        System.loadLibrary("AndroidAppCpp");
    }
    public static native void renderEnable();
    public static native void renderDisenable();
}
