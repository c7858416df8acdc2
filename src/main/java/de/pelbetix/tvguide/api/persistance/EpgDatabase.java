package de.pelbetix.tvguide.api.persistance;

import android.app.Application;

import androidx.room.i;
import androidx.room.j;

public abstract class EpgDatabase extends j {

    public abstract ChannelDao getChannelDao();

    public abstract ProgrammeDao getProgrammeDao();

    private static EpgDatabase instance;

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls return
     * that instance whatever application they pass.
     */
    public static synchronized EpgDatabase getDatabase(Application application) {
        if (instance == null) {
            instance = i.a(application.getApplicationContext(), EpgDatabase.class, "epg").a();
        }
        return instance;
    }
}
