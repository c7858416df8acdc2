/*
 * Runs one channel query per execution on AsyncTask's background thread and delivers the list on
 * the main thread. The adapter is filled first and the listener told after, so the listener finds
 * the adapter already holding the list.
 */
package de.pelbetix.tvguide.task;

import android.os.AsyncTask;

import de.pelbetix.tvguide.adapter.ChannelAdapter;
import de.pelbetix.tvguide.api.model.Category;
import de.pelbetix.tvguide.api.model.Channel;
import de.pelbetix.tvguide.api.persistance.ChannelDao;
import de.pelbetix.tvguide.api.persistance.EpgDatabase;

import java.util.List;

/**
 * Reads the channels of one category off the main thread and hands them to the adapter, when one
 * is given, and to the listener.
 */
public class ChannelLoadTask extends AsyncTask<Category, Void, List<Channel>> {

    private final EpgDatabase database;
    private final ChannelAdapter adapter;
    private final ChannelsLoadedListener listener;

    public ChannelLoadTask(EpgDatabase database, ChannelAdapter adapter, ChannelsLoadedListener listener) {
        this.database = database;
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    protected List<Channel> doInBackground(Category... categories) {
        ChannelDao channelDao = database.getChannelDao();
        // Only the first category is read. FAVORITES and ALL have their own queries, and every
        // other category is matched against the channels' stored category.
        switch (categories[0]) {
            case FAVORITES:
                return channelDao.getFavoriteChannels();
            case ALL:
                return channelDao.getAllChannels();
            default:
                return channelDao.getChannelsByCategory(categories[0]);
        }
    }

    @Override
    protected void onPostExecute(List<Channel> channels) {
        // The adapter may be null, in which case only the listener gets the channels.
        if (adapter != null) {
            adapter.setChannels(channels);
        }
        listener.onChannelsLoaded(channels);
    }

    public interface ChannelsLoadedListener {
        void onChannelsLoaded(List<Channel> channels);
    }
}
