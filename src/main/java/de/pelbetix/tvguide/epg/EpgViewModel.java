/*
 * Builds one Retrofit client: each OkHttp response body is wrapped to report download progress,
 * callbacks run on a four-thread pool, and Gson reads dates as epoch seconds. The fetch methods
 * request channels or programmes and store non-empty results through the database's DAOs. Each
 * posts a FetchResult to the default EventBus, with a null error on success, so callers learn the
 * outcome by subscribing rather than from return values. Progress flows from each wrapped body
 * into onProgress and on to the listener last given to setListener, which is held weakly. The
 * category variant reads channel ids from the database on its own thread before posting its
 * request.
 */
package de.pelbetix.tvguide.epg;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.pelbetix.tvguide.api.model.Category;
import de.pelbetix.tvguide.api.model.Channel;
import de.pelbetix.tvguide.api.model.Programme;
import de.pelbetix.tvguide.api.persistance.ChannelDao;
import de.pelbetix.tvguide.api.persistance.EpgDatabase;
import de.pelbetix.tvguide.repository.network.ChannelResource;
import de.pelbetix.tvguide.repository.network.ProgrammeResource;
import de.pelbetix.tvguide.repository.result.FetchResult;
import de.pelbetix.tvguide.task.DownloadProgressBody;
import de.pelbetix.tvguide.task.DownloadProgressBody.DownloadProgressListener;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class EpgViewModel extends AndroidViewModel
        implements DownloadProgressListener {
    /**
     * Retrofit-made implementations of the two interfaces; every fetch method reaches the network
     * only through these.
     */
    private final ChannelResource channelResource;
    private final ProgrammeResource programmeResource;
    private final Retrofit retrofit;
    private final EventBus eventBus;
    private final EpgDatabase database;
    /**
     * Weak, so this model never keeps the listener reachable; null until setListener runs, and
     * progress is dropped while it is null.
     */
    private WeakReference<DownloadProgressListener> listener;

    public EpgViewModel(Application application) {
        super(application);
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        // Connect and read each get 60 seconds before the call fails into onFailure.
        okBuilder.connectTimeout(60L, TimeUnit.SECONDS);
        okBuilder.readTimeout(60L, TimeUnit.SECONDS);
        // Wraps every response body so that download progress is reported to this model
        okBuilder.addInterceptor(new Interceptor() {
            @Override
            public final okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                okhttp3.Response originalResponse = chain.proceed(chain.request());
                okhttp3.Response.Builder builder = originalResponse.newBuilder();
                // The wrapped body reports to this model, not to the current listener, so
                // setListener can swap listeners later without rebuilding the client.
                builder.body(new DownloadProgressBody(originalResponse.body(), EpgViewModel.this));
                return builder.build();
            }
        });
        OkHttpClient client = okBuilder.build();

        Retrofit.Builder builder = new Retrofit.Builder();
        // Read from the system property epg.url, with a fixed default when it is unset; Retrofit
        // rejects a base URL that does not end in a slash.
        builder.baseUrl(System.getProperty("epg.url", "https://epg.example/"));
        // A fixed pool of four threads. The queue is unbounded, so queued callbacks are never
        // rejected, and the keep-alive ends core threads too, so an instance made again does not
        // leave the earlier pool's threads running.
        ThreadPoolExecutor callbackExecutor = new ThreadPoolExecutor(4, 4,
                10000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        callbackExecutor.allowCoreThreadTimeOut(true);
        // Retrofit runs onResponse and onFailure on this pool instead of the main thread, so the
        // DAO inserts in the callbacks run off the main thread and EventBus posts come from pool
        // threads.
        builder.callbackExecutor(callbackExecutor);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Registered for Date.class, so every Date in any parsed response is read as epoch
        // seconds.
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        Gson gson = gsonBuilder.create();

        builder.client(client);
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        retrofit = builder.build();

        this.database = EpgDatabase.getDatabase(getApplication());

        // The process-wide default bus; only subscribers registered on it receive the
        // FetchResults.
        this.eventBus = EventBus.getDefault();

        this.channelResource = retrofit.create(ChannelResource.class);

        this.programmeResource = retrofit.create(ProgrammeResource.class);
    }

    @Override
    public void onProgress(long bytesRead, long contentLength, boolean done) {
        // The field is copied once so a concurrent setListener cannot change it between the null
        // check and the call.
        WeakReference<DownloadProgressListener> weakReference = this.listener;
        if (weakReference != null) {
            // get() returns null once the listener has been collected; that update is then
            // dropped.
            DownloadProgressListener listener = weakReference.get();
            if (listener != null) {
                listener.onProgress(bytesRead, contentLength, done);
            }
        }
    }


    public final EpgDatabase getDatabase() {
        return this.database;
    }

    /**
     * Returns at once; the outcome arrives later as a CHANNEL FetchResult.
     */
    public final void fetchChannels() {
        channelResource
                .getChannels()
                .enqueue(
                        (Callback<List<Channel>>) new Callback() {
                            public void onResponse(Call call, Response response) {
                                Exception error;
                                FetchResult result;

                                // Three outcomes: a non-2xx status gives
                                // UnsupportedOperationException, a 2xx response with a null or
                                // empty list gives IOException, and only a non-empty list is
                                // inserted.
                                if (response.isSuccessful()) {
                                    List channels = (List) response.body();
                                    if (channels != null && (!channels.isEmpty())) {
                                        EpgViewModel.this.getDatabase().getChannelDao().insertChannels(channels);
                                        error = null;
                                    } else {
                                        error = new IOException("No Data received");
                                    }
                                } else {
                                    error = new UnsupportedOperationException();
                                }

                                result = new FetchResult(FetchResult.Type.CHANNEL, error);
                                eventBus.post(result);
                            }

                            public void onFailure(Call call, Throwable t) {
                                // Network errors and body conversion errors arrive here and are
                                // passed on unchanged.
                                eventBus.post(new FetchResult(FetchResult.Type.CHANNEL, t));
                            }
                        });
    }

    /**
     * GET variant: the range travels as query values, and results are added without clearing
     * earlier programmes.
     */
    public final void fetchProgrammes() {
        GregorianCalendar calendar = new GregorianCalendar();
        long start;
        long stop;

        // From today's midnight until two days later, in seconds since the epoch
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Local midnight in milliseconds divided by 1000. Adding two calendar days keeps local
        // midnight, so on days without a clock change stop is start + 172800; a clock change makes
        // the span an hour shorter or longer.
        start = calendar.getTimeInMillis() / 1000;
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        stop = calendar.getTimeInMillis() / 1000;

        programmeResource
                .getProgrammes(start, stop)
                .enqueue((Callback<List<Programme>>) new Callback() {
                    public void onResponse(Call call, Response response) {
                        FetchResult result;

                        if (response.isSuccessful()) {
                            List programmes = (List) response.body();
                            if (programmes != null && (!programmes.isEmpty())) {
                                // Only inserts; unlike the category variant, nothing stored is
                                // deleted first.
                                EpgViewModel.this.getDatabase().getProgrammeDao().insertAll(programmes);

                                result = new FetchResult(FetchResult.Type.PROGRAMMES, null);
                            } else {
                                result = new FetchResult(FetchResult.Type.PROGRAMMES, new IOException("No Data received"));
                            }
                        } else {
                            result = new FetchResult(FetchResult.Type.PROGRAMMES, new UnsupportedOperationException());
                        }

                        eventBus.post(result);
                    }

                    public void onFailure(Call call, Throwable t) {
                        eventBus.post(new FetchResult(FetchResult.Type.PROGRAMMES, t));
                    }
                });
    }

    /**
     * The DAO reads run on a new plain thread, so the caller returns at once and the result
     * arrives as a PROGRAMMES FetchResult.
     */
    public final void fetchProgrammes(final Category category) {
        new Thread(
                new Runnable() {
                    public final void run() {
                        try {
                            List channelIds;
                            EpgDatabase database;
                            ChannelDao channelDao;
                            GregorianCalendar calendar;
                            long start;
                            long stop;
                            JSONArray channelArray;
                            JSONObject postRequestJson;
                            RequestBody body;
                            Call programmeCall;
                            database = EpgViewModel.this.getDatabase();
                            channelDao = database.getChannelDao();
                            // A null category makes this switch throw NullPointerException, which
                            // ends the thread through rethrow without posting a result.
                            switch (category) {
                                case FAVORITES:
                                    channelIds = channelDao.getFavoriteChannelIds();
                                    break;
                                case ALL:
                                    channelIds = channelDao.getAllChannelIds();
                                    break;
                                default:
                                    // Every value other than FAVORITES and ALL is used directly as
                                    // a channel-category filter.
                                    channelIds = channelDao.getChannelIdsByCategory(category);
                            }

                            // From today's midnight until two days later, in seconds since the epoch
                            calendar = new GregorianCalendar();
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            start = calendar.getTimeInMillis() / 1000;
                            calendar.add(Calendar.DAY_OF_YEAR, 2);
                            stop = calendar.getTimeInMillis() / 1000;

                            // An empty id list becomes [] and the request is still sent.
                            channelArray = new JSONArray(channelIds);

                            // Body shape: {"start": seconds, "stop": seconds, "channels": [ids]}.
                            postRequestJson = new JSONObject();
                            postRequestJson.put("start", start);
                            postRequestJson.put("stop", stop);
                            postRequestJson.put("channels", channelArray);

                            body = RequestBody.create(MediaType.parse("application/json"), postRequestJson.toString());

                            // Enqueued, so the callback below runs on the Retrofit callback pool,
                            // not on this thread.
                            programmeCall = programmeResource.postProgrammes(body);

                            // The stored programmes are replaced only if a non-empty list comes
                            // back, so a failed or empty response leaves them in place.
                            programmeCall.enqueue(new Callback() {
                                public void onResponse(Call call, Response response) {
                                    FetchResult result;

                                    if (response.isSuccessful()) {
                                        List programmes = (List) response.body();
                                        if (programmes != null && (!programmes.isEmpty())) {
                                            // Clears all stored programmes, not just those of the
                                            // requested channels, before inserting the new list.
                                            database.getProgrammeDao().deleteAll();
                                            database.getProgrammeDao().insertAll(programmes);

                                            result = new FetchResult(FetchResult.Type.PROGRAMMES, null);
                                        } else {
                                            result = new FetchResult(FetchResult.Type.PROGRAMMES, new IOException("No Data received"));
                                        }
                                    } else {
                                        result = new FetchResult(FetchResult.Type.PROGRAMMES, new UnsupportedOperationException());
                                    }

                                    eventBus.post(result);
                                }

                                public void onFailure(Call call, Throwable t) {
                                    eventBus.post(new FetchResult(FetchResult.Type.PROGRAMMES, t));
                                }
                            });
                        } catch (Throwable thrown) {
                            // Any Throwable, including a JSONException from put, ends the thread
                            // as an uncaught exception, and no FetchResult is posted in that case.
                            throw rethrow(thrown);
                        }
                    }

                    // Lets checked exceptions such as JSONException leave run() unwrapped
                    @SuppressWarnings("unchecked")
                    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        // Never returns normally; the RuntimeException return type only lets the
                        // caller write throw rethrow(...).
                        throw (T) thrown;
                    }
                }).start();
    }

    /**
     * Replaces any earlier listener; passing null wraps null, so later progress is dropped.
     */
    public final void setListener(DownloadProgressListener listener) {
        this.listener = new WeakReference<DownloadProgressListener>(listener);
    }
}
