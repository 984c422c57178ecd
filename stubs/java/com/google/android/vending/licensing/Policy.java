/*
 * Stand-in for Google Play's licensing library (not served by any registry here): the policy
 * type and the reason a refused licence check gives.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 2;
}
