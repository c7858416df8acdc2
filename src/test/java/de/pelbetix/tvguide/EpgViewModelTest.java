/*
 * Runs EpgViewModel against the StandIn class rule, whose address TestSupport.standInUrl() gives.
 * Each test waits for the FetchResult events the view model posts, then reads the database to see
 * what a fetch stored. The tests cover the channels-then-programmes sequence with its progress
 * calls, a category fetch that replaces the stored programmes, failures that leave the data as it
 * was, and the callback threads ending once idle.
 */
package de.pelbetix.tvguide;

import static de.pelbetix.tvguide.TestSupport.database;
import static de.pelbetix.tvguide.TestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.pelbetix.tvguide.api.model.Category;
import de.pelbetix.tvguide.api.model.Channel;
import de.pelbetix.tvguide.api.model.Programme;
import de.pelbetix.tvguide.epg.EpgViewModel;
import de.pelbetix.tvguide.repository.result.FetchResult;
import de.pelbetix.tvguide.task.DownloadProgressBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EpgViewModelTest {

    /**
     * A ClassRule starts the StandIn once for all tests of the class.
     */
    @ClassRule
    public static final TestSupport.StandIn standIn = new TestSupport.StandIn();
    /**
     * Results are posted from other threads, so they pass through a blocking queue that nextResult
     * waits on.
     */
    private final BlockingQueue<FetchResult> results = new LinkedBlockingQueue<>();
    private EpgViewModel epgApi;

    @Before
    public void setUp() {
        // A default @Subscribe posts on the sender's thread, so onFetchResult only queues the
        // event and does no other work.
        EventBus.getDefault().register(this);
        epgApi = new EpgViewModel(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        TestSupport.closeDatabase();
    }

    @Subscribe
    public void onFetchResult(FetchResult result) {
        results.add(result);
    }

    private FetchResult nextResult() throws InterruptedException {
        // Waits up to 20 seconds and turns a timeout into a failure, so a lost event does not hang
        // the run.
        FetchResult result = results.poll(20, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no FetchResult posted");
        }
        return result;
    }

    @Test
    public void fetchesChannelsThenProgrammesWithProgress() throws Exception {
        // An array so the lambda can set it. With |= the flag stays true once any call has
        // reported done.
        final boolean[] done = new boolean[1];
        DownloadProgressBody.DownloadProgressListener listener = (bytesRead, contentLength, finished) -> done[0] |= finished;
        epgApi.setListener(listener);

        epgApi.fetchChannels();
        FetchResult result = nextResult();
        assertEquals(FetchResult.Type.CHANNEL, result.getType());
        assertNull(result.getError());
        List<Channel> channels = onWorker(() -> database().getChannelDao().getAllChannels());
        // Seven channels arrive; the first by name is "Erstes Programm" in MAIN.
        assertEquals(7, channels.size());
        assertEquals("Erstes Programm", channels.get(0).getDisplayName());
        assertEquals(Category.MAIN, channels.get(0).getCategory());
        // The channel download was read to its end through DownloadProgressBody.
        assertTrue(done[0]);

        // Without a category, every stored channel gets programmes, as the loop below checks.
        epgApi.fetchProgrammes();
        result = nextResult();
        assertEquals(FetchResult.Type.PROGRAMMES, result.getType());
        assertNull(result.getError());
        for (Channel channel : channels) {
            List<Programme> upcoming = onWorker(() -> database().getProgrammeDao().getUpcoming(channel.getId(), new Date()));
            assertEquals(2, upcoming.size());
            // The stand-in's programmes follow each other, so the first is on air.
            assertTrue(upcoming.get(0).getStart().getTime() <= System.currentTimeMillis());
            assertEquals(upcoming.get(0).getStop(), upcoming.get(1).getStart());
        }

        // Once idle, the callback threads end, so view models made again do not pile threads up.
        Field retrofit = EpgViewModel.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        ThreadPoolExecutor callbacks = (ThreadPoolExecutor) ((Retrofit) retrofit.get(epgApi)).callbackExecutor();
        TestSupport.waitFor(null, () -> callbacks.getPoolSize() == 0);
    }

    @Test
    public void fetchesOnlyTheCategorysProgrammesInPlaceOfTheStoredOnes() throws Exception {
        epgApi.fetchChannels();
        nextResult();
        epgApi.fetchProgrammes();
        nextResult();

        epgApi.fetchProgrammes(Category.SPORT);
        FetchResult result = nextResult();
        assertNull(result.getError());
        assertFalse(onWorker(() -> database().getProgrammeDao().getUpcoming(3, new Date())).isEmpty());
        assertTrue(onWorker(() -> database().getProgrammeDao().getUpcoming(1, new Date())).isEmpty());
    }

    @Test
    public void reportsAnEmptyListAndAFailedStatus() throws Exception {
        epgApi.fetchChannels();
        nextResult();
        epgApi.fetchProgrammes();
        nextResult();
        // No stored channel is in SKY, so the stand-in answers an empty list.
        epgApi.fetchProgrammes(Category.SKY);
        FetchResult result = nextResult();
        assertEquals(FetchResult.Type.PROGRAMMES, result.getType());
        // A programme fetch that fails reports PROGRAMMES with an IOException.
        assertTrue(result.getError() instanceof IOException);
        // The stored programmes stay.
        assertFalse(onWorker(() -> database().getProgrammeDao().getUpcoming(1, new Date())).isEmpty());

        // While epg.url names the StandIn URL with "missing/" appended, a new view model fetches
        // channels. The property is restored in finally, right after the call and before the
        // result is awaited, so later tests see the usual URL.
        String url = TestSupport.standInUrl();
        System.setProperty("epg.url", url + "missing/");
        try {
            new EpgViewModel(RuntimeEnvironment.getApplication()).fetchChannels();
        } finally {
            System.setProperty("epg.url", url);
        }
        result = nextResult();
        assertEquals(FetchResult.Type.CHANNEL, result.getType());
        // The failed channel fetch reports CHANNEL with an UnsupportedOperationException.
        assertTrue(result.getError() instanceof UnsupportedOperationException);
    }
}
