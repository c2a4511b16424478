/*
 * Stand-in for com.adcolony.sdk.AdColonyAppOptions (AdColony SDK): options are accepted and
 * have no effect here.
 */
package com.adcolony.sdk;

public class AdColonyAppOptions {
    public AdColonyAppOptions setUserID(String userId) {
        return this;
    }

    public AdColonyAppOptions setKeepScreenOn(boolean keepScreenOn) {
        return this;
    }
}
