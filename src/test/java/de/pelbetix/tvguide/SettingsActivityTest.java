/*
 * Robolectric tests of SettingsActivity's analytics and consent rows. JUnit builds a new instance
 * for each test, so each test gets a freshly set-up activity. The analytics test counts lines
 * logged under the FirebaseAnalytics tag to tell whether a screen was recorded. The consent test
 * drives the consent form's dialog.
 */
package de.pelbetix.tvguide;

import static de.pelbetix.tvguide.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Switch;

import androidx.lifecycle.ViewModelProviders;

import de.pelbetix.tvguide.viewmodel.AnalyticsViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static int loggedScreens() {
        // Callers compare this count before and after a call, since earlier log lines also count.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").size();
    }

    @Test
    public void analyticsRowTurnsCollectionOffAndOn() {
        SettingsActivity activity = controller.get();
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.Companion.getSharedPrefsName(), Context.MODE_PRIVATE);
        Switch analyticsSwitch = activity.findViewById(ViewIds.firebaseAnalyticsSwitch);
        AnalyticsViewModel analytics = ViewModelProviders.of(activity).get(AnalyticsViewModel.class);
        // Collection is expected to be on when nothing is stored yet.
        assertTrue(analyticsSwitch.isChecked());

        activity.findViewById(ViewIds.firebaseAnalyticsButton).performClick();
        assertFalse(analyticsSwitch.isChecked());
        // The default of true means this passes only when false was actually stored.
        assertFalse(prefs.getBoolean(MainActivity.Companion.getAnalyticsEnabledKey(), true));
        int logged = loggedScreens();
        analytics.setCurrentScreen(activity, "SettingsActivity");
        // A new start keeps collection off.
        Robolectric.buildActivity(AboutActivity.class).setup();
        // The count taken before setCurrentScreen must stay the same through both the call and the
        // new activity's setup.
        assertEquals(logged, loggedScreens());

        activity.findViewById(ViewIds.firebaseAnalyticsButton).performClick();
        assertTrue(prefs.getBoolean(MainActivity.Companion.getAnalyticsEnabledKey(), false));
        analytics.setCurrentScreen(activity, "SettingsActivity");
        // Once collection is back on, one setCurrentScreen call adds exactly one logged line.
        assertEquals(logged + 1, loggedScreens());
    }

    @Test
    public void consentRowStoresTheChosenStatus() throws Exception {
        SettingsActivity activity = controller.get();
        // The consent form reports loaded through a main-looper post and only then shows its
        // dialog, so the test polls for the dialog.
        activity.findViewById(ViewIds.consentButton).performClick();
        waitFor(null, () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the non-personalized option; the test expects its status name to
        // be stored in the "consent" preferences.
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(null, () -> !form.isShowing());
        assertEquals("NON_PERSONALIZED", activity.getSharedPreferences("consent", Context.MODE_PRIVATE).getString("consentStatus", null));
    }
}
