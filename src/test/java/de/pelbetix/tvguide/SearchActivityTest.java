/*
 * Robolectric tests of SearchActivity, where channels are ticked as favourites. setUp stores
 * "Erstes" (MAIN) and two SPORT channels, opens the screen and waits for three rows. The tests
 * filter with the SearchView, tick rows with item clicks, and then save with the fab or leave with
 * back, checking the result code and the favourite ids in the database. The last test checks that
 * a recycled row does not end up with the late-loading logo of the channel it was first built for.
 */
package de.pelbetix.tvguide;

import static de.pelbetix.tvguide.TestSupport.channel;
import static de.pelbetix.tvguide.TestSupport.database;
import static de.pelbetix.tvguide.TestSupport.onWorker;
import static de.pelbetix.tvguide.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProviders;

import de.pelbetix.tvguide.api.model.Category;
import de.pelbetix.tvguide.viewmodel.AssetBitmapViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private ActivityController<SearchActivity> controller;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        onWorker(() -> {
            database().getChannelDao().insertChannels(Arrays.asList(channel(1, "Erstes", Category.MAIN, false, 0),
                    channel(2, "Sport Eins", Category.SPORT, false, 0), channel(3, "Sport Zwei", Category.SPORT, false, 0)));
            return null;
        });
        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        list = controller.get().findViewById(ViewIds.list);
        // All three rows must be laid out before a test clicks position 0.
        waitFor(list, () -> list.getChildCount() == 3);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        TestSupport.closeDatabase();
    }

    @Test
    public void narrowsTheListAndSavesTheTickedFavorite() throws Exception {
        SearchActivity activity = controller.get();
        ((SearchView) activity.findViewById(ViewIds.search)).setQuery("zwei", false);
        // The test expects lowercase "zwei" typed into the SearchView to match only "Sport Zwei",
        // leaving one adapter row.
        waitFor(list, () -> list.getAdapter().getCount() == 1);

        // After filtering, position 0 is "Sport Zwei" with id 3, which is the id expected in the
        // database after saving.
        shadowOf(list).performItemClick(0);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        activity.findViewById(ViewIds.fab).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.Companion.getSharedPrefsName(), Context.MODE_PRIVATE);
        // The preference is polled rather than read once, because the save may finish after the
        // click.
        waitFor(null, () -> prefs.getBoolean(MainActivity.Companion.getFavoritesKey(), false));
        assertEquals(Arrays.asList(3L), onWorker(() -> database().getChannelDao().getFavoriteChannelIds()));
    }

    @Test
    public void leavingWithoutSavingChangesNothing() throws Exception {
        SearchActivity activity = controller.get();
        shadowOf(list).performItemClick(0);
        // Going back after ticking a row must cancel and store no favourite. The database is read
        // right away, without waiting.
        activity.onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue(onWorker(() -> database().getChannelDao().getFavoriteChannelIds()).isEmpty());
    }

    @Test
    public void aRowReusedBeforeItsLogoLoadsKeepsTheLogoOfItsNewChannel() throws Exception {
        // A new screen whose logos are not loaded yet: the first row's logo ("Erstes") is still
        // loading when the list reuses the row for "Sport Eins", which has none.
        ActivityController<SearchActivity> other = Robolectric.buildActivity(SearchActivity.class).create();
        // Only create() runs for this second screen, and tearDown does not know about it, so it is
        // destroyed by hand below.
        ListAdapter adapter = ((ListView) other.get().findViewById(ViewIds.list)).getAdapter();
        waitFor(null, () -> adapter.getCount() == 3);
        // getView(0, null, ...) builds a row for "Erstes", which starts loading its logo. Passing
        // that row back as convertView for position 1 rebinds it to "Sport Eins" while the logo
        // may still be loading.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        // The second screen's logo cache, read by xmlId; TestSupport.channel derives
        // "erstes.example" from the name.
        AssetBitmapViewModel logos = ViewModelProviders.of(other.get()).get(AssetBitmapViewModel.class);
        // The logo task may have been cancelled before it started, so wait for the pool instead
        // of for the logo.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(null, () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Delivers whatever the pool's tasks posted to the main looper, before the row is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        other.destroy();

        BitmapDrawable logo = (BitmapDrawable) ((ImageView) row.findViewById(R.id.logo)).getDrawable();
        // Whatever logo the row shows, it must not be the cached bitmap of the channel the row was
        // first built for.
        assertNotSame(logos.getCachedBitmap("erstes.example"), logo.getBitmap());
    }
}
