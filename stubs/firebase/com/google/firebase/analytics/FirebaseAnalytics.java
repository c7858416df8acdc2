/*
 * Stand-in for Firebase Analytics, which the package registries here don't serve. It has only the
 * members that AnalyticsViewModel calls: it writes each event it collects to the Android log,
 * drops them while collection is off, and keeps that switch in its own preferences, so it lasts
 * across restarts.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final String COLLECTION_ENABLED = "collectionEnabled";

    private final SharedPreferences prefs;

    private FirebaseAnalytics(Context context) {
        this.prefs = context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // This stub builds a new object on every call, unlike Firebase, which returns one shared
        // instance.
        return new FirebaseAnalytics(context.getApplicationContext());
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        prefs.edit().putBoolean(COLLECTION_ENABLED, enabled).apply();
    }

    public void logEvent(String name, Bundle params) {
        if (prefs.getBoolean(COLLECTION_ENABLED, true)) {
            // This stub only writes the event to the Android log, whereas Firebase queues it and
            // uploads it.
            Log.i(TAG, name + " " + params);
        }
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName());
        logEvent("screen_view", params);
    }
}
