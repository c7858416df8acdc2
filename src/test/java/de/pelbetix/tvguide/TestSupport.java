/*
 * Shared test plumbing that keeps process-wide state between tests. That state is the epg.url
 * system property, set by startStandIn and read by standInUrl and the app; a single worker thread
 * for every Room call; and the static database and view-model factory singletons, which
 * closeDatabase clears through reflection. waitFor is how tests let main-looper work run, and it
 * lays out a given view on each pass so RecyclerView rows get holders.
 */
package de.pelbetix.tvguide;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import de.pelbetix.tvguide.api.model.Category;
import de.pelbetix.tvguide.api.model.Channel;
import de.pelbetix.tvguide.api.model.Programme;
import de.pelbetix.tvguide.api.persistance.EpgDatabase;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Helpers for the tests: the EPG stand-in, the database off the main thread, and waiting for
 * work that other threads hand to the main looper.
 */
final class TestSupport {

    /**
     * A single thread, so database calls from all tests run one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private TestSupport() {
    }

    /**
     * Starts stubs/epg/EpgServer.java on a free port and points EpgViewModel at it.
     */
    static Process startStandIn() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the server
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the source file directly with this JVM's java launcher, which needs Java 11 or
        // later. Stderr is merged so that a startup error also reaches the first line read below.
        Process process = new ProcessBuilder(java, "stubs/epg/EpgServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        // Blocks until the process prints a line; null means it exited first. A first line without
        // "listening" counts as a failed start.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("EPG stand-in did not start: " + line);
        }
        // The property stays set after the process is destroyed, so later tests keep this URL
        // until another start replaces it.
        System.setProperty("epg.url", "http://127.0.0.1:" + port + "/");
        return process;
    }

    /**
     * The stand-in for a whole test class.
     */
    static final class StandIn extends ExternalResource {
        private Process process;

        @Override
        protected void before() throws Exception {
            // As a @ClassRule this runs once before the class's first test, and after() runs once
            // after its last.
            process = startStandIn();
        }

        @Override
        protected void after() {
            process.destroy();
        }
    }

    static String standInUrl() {
        return System.getProperty("epg.url");
    }

    static EpgDatabase database() {
        return EpgDatabase.getDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Room refuses queries on the main thread, which the test thread is.
     */
    static <T> T onWorker(Callable<T> call) throws Exception {
        // Blocks until the call finishes; an exception thrown by the call comes back wrapped in an
        // ExecutionException.
        return worker.submit(call).get();
    }

    /**
     * Each test has a new application, so the database it built for the last one is dropped, and
     * so is the view-model factory that keeps the first test's application.
     */
    static void closeDatabase() throws Exception {
        // Both field names must match private statics in the library and in EpgDatabase; if either
        // is renamed, getDeclaredField throws NoSuchFieldException.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        Field field = EpgDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        EpgDatabase database = (EpgDatabase) field.get(null);
        // Null when the test never opened the database, so there is nothing to close.
        if (database != null) {
            database.close();
            field.set(null, null);
        }
    }

    /**
     * Runs the main looper's tasks and lays the view out until the condition holds.
     */
    static void waitFor(View view, BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline; once it passes, the loop fails with an AssertionError.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Each pass runs everything queued on the main looper, then lays the view out at
            // exactly 480 by 1600 pixels so a RecyclerView binds the rows that fit, then tests the
            // condition. The 20 ms sleep gives worker threads time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (view != null) {
                view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, 480, 1600);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    static Channel channel(long id, String name, Category category, boolean favorite, int priority) {
        Channel channel = new Channel();
        channel.setId(id);
        channel.setDisplayName(name);
        channel.setCategory(category);
        // xmlId is the lowercased name plus ".example", so "Erstes" gives "erstes.example", the
        // key SearchActivityTest uses to read the logo cache.
        channel.setXmlId(name.toLowerCase() + ".example");
        channel.setFavorite(favorite);
        channel.setPriority(priority);
        return channel;
    }

    static Programme programme(long id, long channelId, String title, long start, long stop) {
        Programme programme = new Programme();
        programme.setId(id);
        programme.setChannelId(channelId);
        programme.setTitle(title);
        // start and stop are epoch milliseconds.
        programme.setStart(new Date(start));
        programme.setStop(new Date(stop));
        return programme;
    }
}
