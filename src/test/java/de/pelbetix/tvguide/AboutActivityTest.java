/*
 * Checks with Robolectric that the about screen's button starts a mail intent only when some
 * activity can handle mailto.
 */
package de.pelbetix.tvguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void buttonOpensAMailAppOnlyWhereOneIsThere() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(ViewIds.fab).performClick();
        // With no app for mailto registered, the click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName mailApp = new ComponentName("mail.example", "mail.example.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        // Registers an activity with a SENDTO filter for the mailto scheme in the default
        // category, so the same click now resolves.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        activity.findViewById(ViewIds.fab).performClick();

        // Expects the support address both in the mailto data and in EXTRA_EMAIL.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@support.example", mail.getDataString());
        assertArrayEquals(new String[]{"info@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
