/*
 * Forwards touch and back-key input from Java into the native AndroidAppCpp library.
 */
package com.android.aql;

public class InputOutputDevices {
    static {
        System.loadLibrary("AndroidAppCpp");
    }
    public static native void onTouchEvent(int port, int event, int action, int x, int y);
    public static native boolean onBackKeyDown();
}
