/*
 * Stand-in for Google Play's licensing library (not served by any registry here): holds the salt
 * and the ids that the licence cache would be obfuscated with.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    final byte[] salt;
    final String applicationId;
    final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt.clone();
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
