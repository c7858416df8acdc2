/*
 * Gives the app one shared database holding the channel and programme tables, and hands out their
 * DAOs.
 */
package de.pelbetix.tvguide.api.persistance;

import android.app.Application;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class EpgDatabase extends RoomDatabase {

    public abstract ChannelDao getChannelDao();

    public abstract ProgrammeDao getProgrammeDao();

    private static EpgDatabase instance;

    /**
     * Synchronized so that concurrent first calls build only one instance, bound to the
     * application context and the file named epg.
     */
    public static synchronized EpgDatabase getDatabase(Application application) {
        if (instance == null) {
            instance = Room.databaseBuilder(application.getApplicationContext(), EpgDatabase.class, "epg").build();
        }
        return instance;
    }
}
