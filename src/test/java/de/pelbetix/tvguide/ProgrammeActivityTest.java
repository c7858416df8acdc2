/*
 * Robolectric tests of ProgrammeActivity, which lists one channel's programmes. launch stores
 * channel 1 "Eins" with two programmes: the one passed in (id 1) and "Später" (id 2), which starts
 * an hour from now. It then opens the activity with that channel as the "channel" extra and waits
 * for both rows. The tests check the on-air marker, what the favourite menu item does to
 * preferences, the database and the result code, and the details bottom sheet that showDetails
 * opens. Only the image test starts the EPG server, because the image URL points at it.
 */
package de.pelbetix.tvguide;

import static de.pelbetix.tvguide.TestSupport.channel;
import static de.pelbetix.tvguide.TestSupport.database;
import static de.pelbetix.tvguide.TestSupport.onWorker;
import static de.pelbetix.tvguide.TestSupport.programme;
import static de.pelbetix.tvguide.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import de.pelbetix.tvguide.api.model.Category;
import de.pelbetix.tvguide.api.model.Channel;
import de.pelbetix.tvguide.api.model.Programme;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeActivityTest {

    /**
     * One hour in milliseconds, the span used for programme start and stop times.
     */
    private static final long HOUR = 3_600_000L;
    private ActivityController<ProgrammeActivity> controller;
    /**
     * JUnit builds a new test instance per test, so each test inserts its own copy of this
     * channel.
     */
    private final Channel channel = channel(1, "Eins", Category.MAIN, false, 0);

    @After
    public void tearDown() throws Exception {
        // Every test calls launch, which sets controller; closeDatabase then drops the database so
        // the next test starts empty.
        controller.pause().stop().destroy();
        TestSupport.closeDatabase();
    }

    /**
     * Stores the channel with a programme on air and the one after it, and opens their list.
     */
    private RecyclerView launch(Programme onAir) throws Exception {
        long now = System.currentTimeMillis();
        onWorker(() -> {
            database().getChannelDao().insertChannels(Arrays.asList(channel));
            // Example with now = T: onAirNow() runs from about T-1000 to T+HOUR, and "Später" runs
            // from T+HOUR to T+2·HOUR, so only the first row is on air. Both programmes go in with
            // one worker call, before the activity is built.
            database().getProgrammeDao().insertAll(Arrays.asList(onAir, programme(2, 1, "Später", now + HOUR, now + 2 * HOUR)));
            return null;
        });
        // The channel travels as a serializable extra under "channel", the same key MainActivity
        // uses when it starts this activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgrammeActivity.class).putExtra("channel", channel);
        controller = Robolectric.buildActivity(ProgrammeActivity.class, intent).setup();
        RecyclerView list = controller.get().findViewById(ViewIds.list);
        // Waiting for the holder at position 1 makes sure both programmes are bound before the
        // tests read their rows.
        waitFor(list, () -> list.findViewHolderForAdapterPosition(1) != null);
        return list;
    }

    private static Programme onAirNow() {
        long now = System.currentTimeMillis();
        // Started one second ago, so it is already on air when the list loads.
        return programme(1, 1, "Jetzt", now - 1000, now + HOUR);
    }

    @Test
    public void listsTheChannelsProgrammesWithTheOneOnAirMarked() throws Exception {
        RecyclerView list = launch(onAirNow());
        assertEquals("Eins", controller.get().getTitle().toString());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Jetzt", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Only the programme whose start and stop span the current time shows the onAir view; the
        // later one hides it with GONE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.onAir).getVisibility());
        assertEquals("Später", ((TextView) second.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.onAir).getVisibility());
    }

    @Test
    public void togglesTheFavoriteBothWays() throws Exception {
        launch(onAirNow());
        ProgrammeActivity activity = controller.get();
        // These are MainActivity's preferences; the favorites key there is the flag
        // MainActivityTest uses to start on favourites, and the test expects it to follow this
        // toggle.
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.Companion.getSharedPrefsName(), Context.MODE_PRIVATE);

        shadowOf(activity).clickMenuItem(R.id.favorite);
        // The default of false means this passes only once true is stored. The second wait uses a
        // default of true, so it needs an explicit false and not just a removed key.
        waitFor(null, () -> prefs.getBoolean(MainActivity.Companion.getFavoritesKey(), false));
        assertEquals(Arrays.asList(1L), onWorker(() -> database().getChannelDao().getFavoriteChannelIds()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        shadowOf(activity).clickMenuItem(R.id.favorite);
        waitFor(null, () -> !prefs.getBoolean(MainActivity.Companion.getFavoritesKey(), true));
        assertTrue(onWorker(() -> database().getChannelDao().getFavoriteChannelIds()).isEmpty());
    }

    /**
     * Taps a row and waits for the details sheet, which the activity is expected to add with the
     * programme's id as its tag, for example "2" for "Später". The dialog shows only after more
     * main-looper passes, so a second wait follows. The root view it returns covers the whole
     * sheet, so callers can also find views such as appBar.
     */
    private static View showDetails(RecyclerView list, int position, long programmeId) throws Exception {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ProgrammeActivity activity = (ProgrammeActivity) list.getContext();
        waitFor(null, () -> activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(programmeId)) != null);
        BottomSheetDialogFragment details = (BottomSheetDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(programmeId));
        waitFor(null, () -> details.getDialog() != null && details.getDialog().isShowing());
        return details.getDialog().findViewById(R.id.nestedScrollView).getRootView();
    }

    @Test
    public void showsAProgrammesDetailsWithItsImage() throws Exception {
        // This class has no class rule, so the server is started here for the image URL;
        // startStandIn also sets the epg.url that standInUrl returns.
        Process standIn = TestSupport.startStandIn();
        try {
            Programme onAir = onAirNow();
            onAir.setSubtitle("Folge 1");
            onAir.setDesc("Worum es geht");
            onAir.setImageUrl(TestSupport.standInUrl() + "images/1.png");
            RecyclerView list = launch(onAir);

            View details = showDetails(list, 0, 1);
            assertEquals("Jetzt", ((TextView) details.findViewById(R.id.title)).getText().toString());
            assertEquals("Folge 1", ((TextView) details.findViewById(R.id.subTitle)).getText().toString());
            assertEquals("Eins", ((TextView) details.findViewById(R.id.channelTitle)).getText().toString());
            assertEquals("Worum es geht", ((TextView) details.findViewById(R.id.overview)).getText().toString());
            // The date line is expected as a word and a comma, then day.month., then the start and
            // stop times joined by " - ".
            assertTrue(((TextView) details.findViewById(R.id.dateTime)).getText().toString().matches("\\w+, \\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d - \\d\\d:\\d\\d"));
            ImageView image = details.findViewById(R.id.programmeImage);
            // The image arrives from the server asynchronously, so the test polls for it instead
            // of checking at once.
            waitFor(null, () -> image.getDrawable() != null);
            // With an image, the scroll view has nested scrolling on; the next test expects it to
            // be off when there is no image.
            assertTrue(ViewCompat.isNestedScrollingEnabled(details.findViewById(R.id.nestedScrollView)));
        } finally {
            standIn.destroy();
        }
    }

    @Test
    public void showsNoInformationAndNoImageWhereTheProgrammeHasNone() throws Exception {
        RecyclerView list = launch(onAirNow());
        // Row 1 is "Später" (id 2), stored without a description or image, so the sheet falls back
        // to the noInformation text.
        View details = showDetails(list, 1, 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noInformation),
                ((TextView) details.findViewById(R.id.overview)).getText().toString());
        assertFalse(ViewCompat.isNestedScrollingEnabled(details.findViewById(R.id.nestedScrollView)));
        assertNotNull(details.findViewById(R.id.appBar));
    }
}
