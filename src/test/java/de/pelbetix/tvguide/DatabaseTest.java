/*
 * Runs the channel and programme DAOs against the database from TestSupport, with every call
 * inside onWorker, and closes that database after each test. The tests pin the query orders, the
 * favourite and priority rules, the bounds of the programme queries and what deleteExpired keeps.
 */
package de.pelbetix.tvguide;

import static de.pelbetix.tvguide.TestSupport.channel;
import static de.pelbetix.tvguide.TestSupport.database;
import static de.pelbetix.tvguide.TestSupport.onWorker;
import static de.pelbetix.tvguide.TestSupport.programme;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pelbetix.tvguide.api.model.Category;
import de.pelbetix.tvguide.api.model.Channel;
import de.pelbetix.tvguide.api.model.Programme;
import de.pelbetix.tvguide.api.persistance.ChannelDao;
import de.pelbetix.tvguide.api.persistance.ProgrammeDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * One hour in milliseconds, the step all programme times are built from.
     */
    private static final long HOUR = 3_600_000L;

    @After
    public void tearDown() throws Exception {
        TestSupport.closeDatabase();
    }

    private static List<String> names(List<Channel> channels) {
        List<String> names = new ArrayList<>();
        for (Channel channel : channels) {
            names.add(channel.getDisplayName());
        }
        return names;
    }

    private static List<Long> ids(List<Programme> programmes) {
        List<Long> ids = new ArrayList<>();
        for (Programme programme : programmes) {
            ids.add(programme.getId());
        }
        return ids;
    }

    @Test
    public void storesAndListsChannelsAndProgrammes() throws Exception {
        // onWorker hands back the block's value, which is why each block here ends with return
        // null.
        onWorker(() -> {
            ChannelDao channels = database().getChannelDao();
            channels.insertChannels(Arrays.asList(channel(1, "Zweites", Category.MAIN, false, 0),
                    channel(2, "sport", Category.SPORT, false, 0), channel(3, "Erstes", Category.MAIN, false, 0)));
            // Names sort without regard to case: "sport" comes between "Erstes" and "Zweites",
            // where plain byte order would put it last.
            assertEquals(Arrays.asList("Erstes", "sport", "Zweites"), names(channels.getAllChannels()));
            assertEquals(Arrays.asList("Erstes", "Zweites"), names(channels.getChannelsByCategory(Category.MAIN)));
            assertEquals(Arrays.asList(2L), channels.getChannelIdsByCategory(Category.SPORT));
            assertEquals(3, channels.getAllChannelIds().size());

            Channel sport = channels.getChannelsByCategory(Category.SPORT).get(0);
            sport.setFavorite(true);
            // updateChannel stores the favourite flag, and the favourite id query then finds
            // channel 2.
            channels.updateChannel(sport);
            assertEquals(Arrays.asList(2L), channels.getFavoriteChannelIds());

            ProgrammeDao programmes = database().getProgrammeDao();
            long now = System.currentTimeMillis();
            Programme news = programme(10, 2, "News", now - HOUR, now + HOUR);
            news.setDesc("desc");
            programmes.insertAll(Arrays.asList(news, programme(11, 2, "Match", now + HOUR, now + 2 * HOUR)));
            // A programme that started an hour ago but has not ended counts as upcoming. Title,
            // description and start time read back unchanged.
            Programme stored = programmes.getUpcoming(2, new Date(now)).get(0);
            assertEquals("News", stored.getTitle());
            assertEquals("desc", stored.getDesc());
            assertEquals(news.getStart(), stored.getStart());
            return null;
        });
    }

    @Test
    public void reinsertedChannelKeepsFavoriteAndPriorityAndFavoritesComeByPriority() throws Exception {
        onWorker(() -> {
            ChannelDao channels = database().getChannelDao();
            channels.insertChannels(Arrays.asList(channel(1, "A", Category.MAIN, false, 0),
                    channel(2, "B", Category.MAIN, false, 0), channel(3, "C", Category.MAIN, false, 0)));
            channels.updateChannels(Arrays.asList(channel(1, "A", Category.MAIN, true, 2),
                    channel(2, "B", Category.MAIN, true, 0), channel(3, "C", Category.MAIN, true, 1)));
            channels.insertChannels(Arrays.asList(channel(2, "B", Category.MAIN, false, Integer.MAX_VALUE)));
            assertEquals(Arrays.asList("B", "C", "A"), names(channels.getFavoriteChannels()));
            assertEquals(0, channels.getFavoriteChannels().get(0).getPriority());
            return null;
        });
    }

    @Test
    public void upcomingGivesOnAirFirstAndBetweenKeepsItsBounds() throws Exception {
        onWorker(() -> {
            ProgrammeDao programmes = database().getProgrammeDao();
            long t = 100 * HOUR;
            programmes.insertAll(Arrays.asList(programme(4, 1, "later", t + 2 * HOUR, t + 3 * HOUR),
                    programme(1, 1, "ended", t - 2 * HOUR, t - HOUR), programme(2, 1, "on air", t - HOUR, t + HOUR),
                    programme(3, 1, "next", t + HOUR, t + 2 * HOUR), programme(5, 2, "other channel", t, t + HOUR)));
            assertEquals(Arrays.asList(2L, 3L), ids(programmes.getUpcoming(1, new Date(t))));
            // Start is inclusive, stop exclusive, on the programmes' start times.
            assertEquals(Arrays.asList(2L, 3L), ids(programmes.getBetween(1, new Date(t - HOUR), new Date(t + 2 * HOUR))));

            programmes.deleteAll();
            // After deleteAll, both channels' queries come back empty.
            assertTrue(programmes.getBetween(1, new Date(0), new Date(t * 2)).isEmpty());
            assertTrue(programmes.getUpcoming(2, new Date(0)).isEmpty());
            return null;
        });
    }

    @Test
    public void deleteExpiredDropsOnlyProgrammesThatEndedBeforeToday() throws Exception {
        onWorker(() -> {
            ProgrammeDao programmes = database().getProgrammeDao();
            long now = System.currentTimeMillis();
            programmes.insertAll(Arrays.asList(programme(1, 1, "two days ago", now - 49 * HOUR, now - 48 * HOUR),
                    programme(2, 1, "on air", now - HOUR, now + HOUR)));
            programmes.deleteExpired();
            assertEquals(Arrays.asList(2L), ids(programmes.getBetween(1, new Date(0), new Date(now + HOUR))));
            return null;
        });
    }
}
