/*
 * Stand-in for Google Play's licensing library (not served by any registry here): the policy for
 * apps with expansion files, kept with its obfuscator.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy implements Policy {
    final AESObfuscator obfuscator;

    /**
     * Context ignored; the library's policy keeps state in preferences.
     */
    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
        this.obfuscator = obfuscator;
    }
}
