/*
 * Holds the shared GL manager, view GL context and Android context, plus a sleep helper that
 * ignores interruptions.
 */
package com.android.app.system;

import android.content.Context;

public class AndroidDevice {
    public GLManager glManager = null;

    /**
     * GLContext for the view surface
     */
    public GLContext viewContext = null;

    public Context context = null;

 
    public static void sleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (Exception e) {
        }
    }
    
}
