/*
 * Stand-in for Google Play's licence server and its client (not served by any registry here, and
 * no licence server can be reached): every check is refused with Policy.NOT_LICENSED.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
    private static final String TAG = "LicenseChecker";

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        Log.i(TAG, "licence check refused");
        // Refused at once, without consulting the policy.
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
