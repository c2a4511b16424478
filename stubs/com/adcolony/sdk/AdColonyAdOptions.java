/*
 * Stand-in for com.adcolony.sdk.AdColonyAdOptions (AdColony SDK): options are accepted and have
 * no effect here.
 */
package com.adcolony.sdk;

public class AdColonyAdOptions {
    public AdColonyAdOptions enableConfirmationDialog(boolean enabled) {
        return this;
    }

    public AdColonyAdOptions enableResultsDialog(boolean enabled) {
        return this;
    }
}
