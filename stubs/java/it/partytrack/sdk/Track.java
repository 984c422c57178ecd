/*
 * Stand-in for the Partytrack tracking SDK, which no registry here serves: start() only logs
 * that tracking started.
 */
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {
    private static final String TAG = "Track";

    public static void start(Context context, int appId, String appKey) {
        Log.i(TAG, "start " + context.getPackageName() + " app_id=" + appId + " app_key=" + appKey);
    }
}
