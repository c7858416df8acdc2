/*
 * Stand-in for the consent SDK, an ad service that the package registries here don't serve. It
 * keeps the status it is given in its own preferences.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConsentInformation {

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        this.prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        // This stub builds a new object on every call, unlike the consent SDK, which returns one
        // shared instance.
        return new ConsentInformation(context.getApplicationContext());
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("consentStatus", status.name()).apply();
    }
}
