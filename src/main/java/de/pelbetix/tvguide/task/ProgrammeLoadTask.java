/*
 * Loads one channel's programmes in the background for a window built from the device's default
 * calendar, then fills the adapter on the main thread. It scrolls so the first programme that has
 * not ended is at the top. If the list view has been collected in the meantime, the result is
 * dropped without touching the adapter.
 */
package de.pelbetix.tvguide.task;

import android.os.AsyncTask;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelbetix.tvguide.adapter.ProgrammeAdapter;
import de.pelbetix.tvguide.api.model.Channel;
import de.pelbetix.tvguide.api.model.Programme;
import de.pelbetix.tvguide.api.persistance.EpgDatabase;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Reads a channel's programmes of the window that EpgViewModel downloads, from today's midnight
 * until two days later, hands them to the adapter and scrolls to the programme on air.
 */
public class ProgrammeLoadTask extends AsyncTask<Channel, Void, List<Programme>> {

    private final EpgDatabase database;
    private final ProgrammeAdapter adapter;
    private final LinearLayoutManager manager;
    /**
     * Weak, so a pending task does not keep a closed screen's list alive.
     */
    private final WeakReference<RecyclerView> listRef;

    public ProgrammeLoadTask(EpgDatabase database, ProgrammeAdapter adapter, LinearLayoutManager manager, RecyclerView list) {
        this.database = database;
        this.adapter = adapter;
        this.manager = manager;
        this.listRef = new WeakReference<>(list);
    }

    @Override
    protected List<Programme> doInBackground(Channel... channels) {
        // Clearing hour through millisecond gives today's local midnight. For example, a call at
        // 14:30 yields the window from 00:00 today to 00:00 two days later. DAY_OF_YEAR keeps the
        // wall-clock time, so across a daylight saving change the window is 47 or 49 hours.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        // As DatabaseTest shows, the bounds apply to start times, with the start included and the
        // end left out. A programme that began before midnight is therefore not in the list.
        return database.getProgrammeDao().getBetween(channels[0].getId(), start, calendar.getTime());
    }

    @Override
    protected void onPostExecute(List<Programme> programmes) {
        // The adapter and manager are held strongly; only the list is checked before they are
        // used.
        if (listRef.get() == null) {
            return;
        }
        adapter.setProgrammes(programmes);
        // The first programme that has not ended yet is the one on air.
        Date now = new Date();
        for (int i = 0; i < programmes.size(); i++) {
            // A programme whose stop equals now has ended. If none is left running, or the list is
            // empty, no scroll happens.
            if (programmes.get(i).getStop().after(now)) {
                manager.scrollToPositionWithOffset(i, 0);
                break;
            }
        }
    }
}
