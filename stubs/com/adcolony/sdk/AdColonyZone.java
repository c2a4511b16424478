/*
 * Stand-in for com.adcolony.sdk.AdColonyZone (AdColony SDK): only a parameter type here, since
 * requests always fill.
 */
package com.adcolony.sdk;

public class AdColonyZone {
    private AdColonyZone() {
    }
}
