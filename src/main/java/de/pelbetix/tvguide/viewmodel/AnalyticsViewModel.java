/*
 * Wraps one FirebaseAnalytics instance, taken for the application, behind methods the screens
 * call. Channel events carry the channel's xmlId and its current favourite flag. Collection can be
 * switched on or off at run time.
 */
package de.pelbetix.tvguide.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.AndroidViewModel;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.pelbetix.tvguide.api.model.Channel;

/**
 * Passes the screens' reports on to Firebase Analytics.
 */
public final class AnalyticsViewModel extends AndroidViewModel {

    private final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsViewModel(Application application) {
        super(application);
        // Created from the Application, so the instance does not hold on to any activity.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(application);
    }

    /**
     * A null screen class override leaves Firebase to use the activity's class name.
     */
    public void setCurrentScreen(Activity activity, String screenName) {
        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    /**
     * Logs a screen_view event by hand, with the given name and the activity's simple class name.
     */
    public void logScreenView(Activity activity, String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", activity.getClass().getSimpleName());
        firebaseAnalytics.logEvent("screen_view", params);
    }

    public void logFavoriteChange(Channel channel) {
        firebaseAnalytics.logEvent("favorite_change", channelParams(channel));
    }

    public void logChannel(Channel channel) {
        firebaseAnalytics.logEvent("channel", channelParams(channel));
    }

    /**
     * Passes the switch straight to Firebase; MainActivity.analyticsEnabledKey is the preference
     * key that holds it.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * The favourite flag is read at call time, so logFavoriteChange records the state after the
     * change if the caller has already set it.
     */
    private static Bundle channelParams(Channel channel) {
        Bundle params = new Bundle();
        params.putString("channel", channel.getXmlId());
        params.putBoolean("favorite", channel.getFavorite());
        return params;
    }
}
