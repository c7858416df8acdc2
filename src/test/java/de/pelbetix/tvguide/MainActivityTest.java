/*
 * Robolectric tests of MainActivity, the channel list. Each test seeds the database or shared
 * preferences, launches the activity with launch() and polls the RecyclerView through
 * TestSupport.waitFor until the rows show the expected state. The class rule keeps the EPG server
 * running for every test. tearDown destroys the activity and resets the database singleton, so the
 * next test, which gets a new application, starts empty. The tests cover the download, starting on
 * favourites, switching category, a failed download, drag reordering and the two-pane tablet
 * layout.
 */
package de.pelbetix.tvguide;

import static de.pelbetix.tvguide.TestSupport.channel;
import static de.pelbetix.tvguide.TestSupport.database;
import static de.pelbetix.tvguide.TestSupport.onWorker;
import static de.pelbetix.tvguide.TestSupport.programme;
import static de.pelbetix.tvguide.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.pelbetix.tvguide.api.model.Category;
import de.pelbetix.tvguide.api.model.Channel;
import de.pelbetix.tvguide.fragment.ProgrammeOverviewFragment;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Started once before the class's first test and stopped after its last; startStandIn also
     * sets the epg.url property that showsAFailedDownload changes for a moment.
     */
    @ClassRule
    public static final TestSupport.StandIn standIn = new TestSupport.StandIn();
    /**
     * Set by launch. Every test has to call launch, because tearDown drives this controller
     * through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        // The activity is destroyed before closeDatabase runs, so it is gone by the time the
        // database and the view-model factory are reset.
        controller.pause().stop().destroy();
        TestSupport.closeDatabase();
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible before it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static String rowText(RecyclerView list, int position, int viewId) {
        // Only rows laid out by the last waitFor pass have a holder. Any other position gives an
        // empty string, so wait conditions can poll before the rows exist.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(viewId)).getText().toString();
    }

    private static void storeChannels(Channel... channels) throws Exception {
        // Runs on the shared worker thread and returns only after the insert finishes, so the
        // activity launched next finds the channels.
        onWorker(() -> {
            database().getChannelDao().insertChannels(Arrays.asList(channels));
            return null;
        });
    }

    private static void startOnFavorites() {
        // commit() writes synchronously, so the flag is stored before launch runs.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.Companion.getSharedPrefsName(), Context.MODE_PRIVATE)
                .edit().putBoolean(MainActivity.Companion.getFavoritesKey(), true).commit();
    }

    @Test
    public void downloadsAndShowsChannelsWithTheirProgrammeOnAir() throws Exception {
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(ViewIds.list);
        // The test expects seven channels from the EPG server. Row 0's on-air text must be a time
        // and a title, as in "12:00 Jetzt", and its next column must hold something other than
        // "-".
        waitFor(list, () -> list.getAdapter().getItemCount() == 7
                && rowText(list, 0, R.id.onAir).matches("\\d\\d:\\d\\d .+")
                && !rowText(list, 0, R.id.next).equals("-"));
        assertEquals("Alle Sender", activity.getTitle().toString());
        assertEquals("Erstes Programm", rowText(list, 0, R.id.channelTitle));
        // The logo from the assets, not the 1x1 placeholder of a row still loading.
        ImageView logo = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.logo);
        assertTrue(logo.getDrawable().getIntrinsicWidth() > 1);

        // On the phone layout, tapping the second row starts ProgrammeActivity with that channel
        // as the serializable "channel" extra.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgrammeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Kinderkanal", ((Channel) started.getSerializableExtra("channel")).getDisplayName());
    }

    @Test
    public void showsTheProgrammeOnAirOfAChannelWithoutALogoAfterAReload() throws Exception {
        // The channel is stored with no programmes, so its row first shows the noProgrammes text.
        storeChannels(channel(1, "Alpha", Category.MAIN, false, 0));
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(ViewIds.list);
        waitFor(list, () -> rowText(list, 0, R.id.onAir).equals(activity.getString(R.string.noProgrammes)));

        // The programme started a minute ago and runs for an hour, so it is on air when the list
        // reloads.
        long now = System.currentTimeMillis();
        onWorker(() -> {
            database().getProgrammeDao().insertAll(Arrays.asList(programme(1, 1, "Jetzt", now - 60_000, now + 3_600_000)));
            return null;
        });
        // The programme was stored after the first load. The test expects that opening search and
        // returning RESULT_OK from it reloads the rows, which is the only way the programme can
        // appear.
        shadowOf(activity).clickMenuItem(R.id.search);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(list, () -> rowText(list, 0, R.id.onAir).endsWith(" Jetzt"));
    }

    @Test
    public void startsOnFavoritesWhenStoredAndShowsTheChosenCategory() throws Exception {
        // Only "Eins" is a favourite and "Sport" is the only SPORT channel, so each view shows
        // exactly one row.
        storeChannels(channel(1, "Eins", Category.MAIN, true, 0), channel(2, "Sport", Category.SPORT, false, 0),
                channel(3, "Zwei", Category.MAIN, false, 0));
        startOnFavorites();
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(ViewIds.list);
        waitFor(list, () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Favoriten", activity.getTitle().toString());
        assertEquals("Eins", rowText(list, 0, R.id.channelTitle));

        // The test expects choosing a category from the menu to replace the favourites and set the
        // title to that category.
        shadowOf(activity).clickMenuItem(R.id.sport);
        waitFor(list, () -> rowText(list, 0, R.id.channelTitle).equals("Sport"));
        assertEquals("Sport", activity.getTitle().toString());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void showsAFailedDownload() throws Exception {
        String url = TestSupport.standInUrl();
        // The property is changed before launch, so the first download goes to a path under
        // "missing/". It is restored in finally, so later tests get the working URL even if launch
        // throws.
        System.setProperty("epg.url", url + "missing/");
        try {
            launch();
        } finally {
            System.setProperty("epg.url", url);
        }
        // There is no view to lay out; this only runs the main looper until a toast appears. The
        // test expects the toast text to be the exception's class name.
        waitFor(null, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("java.lang.UnsupportedOperationException", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesFavoritesReorderedByDragging() throws Exception {
        // Three favourites with priorities 0, 1 and 2. The drag below moves the first row onto the
        // second, so the stored order should become B, A, C.
        storeChannels(channel(1, "A", Category.MAIN, true, 0), channel(2, "B", Category.MAIN, true, 1),
                channel(3, "C", Category.MAIN, true, 2));
        startOnFavorites();
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(ViewIds.list);
        waitFor(list, () -> list.findViewHolderForAdapterPosition(2) != null);

        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // onMove moves row 0 onto row 1, and clearView ends the drag; after that the new order is
        // expected to reach the database.
        activity.getDragCallback().onMove(list, first, list.findViewHolderForAdapterPosition(1));
        activity.getDragCallback().clearView(list, first);
        // The condition queries the database on the worker on every pass. BooleanSupplier cannot
        // throw checked exceptions, so failures are rethrown as AssertionError.
        waitFor(null, () -> {
            try {
                List<String> names = new ArrayList<>();
                for (Channel channel : onWorker(() -> database().getChannelDao().getFavoriteChannels())) {
                    names.add(channel.getDisplayName());
                }
                return names.equals(Arrays.asList("B", "A", "C"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(activity.getDragCallback().isLongPressDragEnabled());
    }

    /**
     * The sw600dp qualifier selects the tablet layout, where an R.id.content pane beside the list
     * is expected to hold a fragment once the screen has loaded.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1000dp-h800dp")
    public void showsATappedChannelBesideTheListOnATablet() throws Exception {
        storeChannels(channel(1, "A", Category.MAIN, false, 0), channel(2, "B", Category.MAIN, false, 0));
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(ViewIds.list);
        waitFor(list, () -> list.findViewHolderForAdapterPosition(1) != null
                && activity.getSupportFragmentManager().findFragmentById(R.id.content) != null);

        // On a tablet the tap replaces the pane's fragment instead of starting an activity. The
        // check relies on the channel argument's toString() giving the name "B".
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(list, () -> activity.getSupportFragmentManager().findFragmentById(R.id.content).getArguments()
                .getSerializable("channel").toString().equals("B"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ProgrammeOverviewFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
