/*
 * Runs the native HTTP entry point on its own background thread.
 */
package com.android.aql;

class HttpThread extends Thread {
    public void run() {
        Network.httpThreadEntry();
    }
}
