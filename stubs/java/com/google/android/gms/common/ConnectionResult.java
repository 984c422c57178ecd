/*
 * Stand-in for Google Play services (not served by any registry here): the result code that the
 * availability check answers.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
