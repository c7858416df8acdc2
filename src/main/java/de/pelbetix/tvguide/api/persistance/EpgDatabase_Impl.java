package de.pelbetix.tvguide.api.persistance;

import androidx.room.g_2;
import androidx.room.l;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class EpgDatabase_Impl extends EpgDatabase {
    /**
     * volatile so that the unlocked fast path in the getters below sees a fully constructed DAO.
     */
    private volatile ChannelDao channelDao;

    private volatile ProgrammeDao programmeDao;

    @Override
    protected a.o.a.c_2 a(androidx.room.a_2 config) {
        final l openHelper = new l(config, new l.a_2(1) {
            @Override
            public void a(a.o.a.b_2 _db) {
                // These statements must match the Channel and Programme fields and the column
                // checks in g(); any mismatch makes g() report failure.
                _db.b("CREATE TABLE IF NOT EXISTS `Channel` (`id` INTEGER NOT NULL, `language` TEXT, `displayName` TEXT, `category` TEXT, `xmlId` TEXT, `favorite` INTEGER NOT NULL, `priority` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.b("CREATE TABLE IF NOT EXISTS `Programme` (`id` INTEGER NOT NULL, `desc` TEXT, `genre` TEXT, `age` INTEGER NOT NULL, `imageUrl` TEXT, `start` INTEGER, `stop` INTEGER, `title` TEXT, `subtitle` TEXT, `channelId` INTEGER NOT NULL, `language` TEXT, `releaseYear` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.b("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash written here is the same string passed right after this callback
                // object; the two must stay identical.
                _db.b("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ab88d2d57f57c0df2a1e463aa15a58be')");
            }

            @Override
            public void b(a.o.a.b_2 _db) {
                // Drops every table this class creates, so a new table needs its own DROP here.
                _db.b("DROP TABLE IF EXISTS `Channel`");
                _db.b("DROP TABLE IF EXISTS `Programme`");
                if (EpgDatabase_Impl.this.g != null) {
                    for (int _i = 0, _size = EpgDatabase_Impl.this.g.size(); _i < _size; _i++) {
                        EpgDatabase_Impl.this.g.get(_i).b(_db);
                    }
                }
            }

            @Override
            protected void c(a.o.a.b_2 _db) {
                if (EpgDatabase_Impl.this.g != null) {
                    for (int _i = 0, _size = EpgDatabase_Impl.this.g.size(); _i < _size; _i++) {
                        EpgDatabase_Impl.this.g.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(a.o.a.b_2 _db) {
                EpgDatabase_Impl.this.a_5 = _db;
                EpgDatabase_Impl.this.a(_db);
                if (EpgDatabase_Impl.this.g != null) {
                    for (int _i = 0, _size = EpgDatabase_Impl.this.g.size(); _i < _size; _i++) {
                        EpgDatabase_Impl.this.g.get(_i).c(_db);
                    }
                }
            }

            @Override
            public void e(a.o.a.b_2 _db) {
            }

            @Override
            public void f(a.o.a.b_2 _db) {
                androidx.room.s.c_2.a(_db);
            }

            @Override
            protected l.b_2 g(a.o.a.b_2 _db) {
                // Capacity 7 equals the Channel column count. The true flags sit on exactly the
                // columns declared NOT NULL, and only id carries 1 in the fourth argument,
                // matching its PRIMARY KEY.
                final HashMap<String, androidx.room.s.e_2.a_2> _columnsChannel = new HashMap<String, androidx.room.s.e_2.a_2>(7);
                _columnsChannel.put("id", new androidx.room.s.e_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsChannel.put("language", new androidx.room.s.e_2.a_2("language", "TEXT", false, 0, null, 1));
                _columnsChannel.put("displayName", new androidx.room.s.e_2.a_2("displayName", "TEXT", false, 0, null, 1));
                _columnsChannel.put("category", new androidx.room.s.e_2.a_2("category", "TEXT", false, 0, null, 1));
                _columnsChannel.put("xmlId", new androidx.room.s.e_2.a_2("xmlId", "TEXT", false, 0, null, 1));
                _columnsChannel.put("favorite", new androidx.room.s.e_2.a_2("favorite", "INTEGER", true, 0, null, 1));
                _columnsChannel.put("priority", new androidx.room.s.e_2.a_2("priority", "INTEGER", true, 0, null, 1));
                final HashSet<androidx.room.s.e_2.b_2> _foreignKeysChannel = new HashSet<androidx.room.s.e_2.b_2>(0);
                final HashSet<androidx.room.s.e_2.d_2> _indicesChannel = new HashSet<androidx.room.s.e_2.d_2>(0);
                final androidx.room.s.e_2 _infoChannel = new androidx.room.s.e_2("Channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
                final androidx.room.s.e_2 _existingChannel = androidx.room.s.e_2.a(_db, "Channel");
                // Channel is checked first; on a mismatch Programme is not checked, and the
                // message names only Channel.
                if (!_infoChannel.equals(_existingChannel)) {
                    return new l.b_2(false, "Channel(de.pelbetix.tvguide.api.model.Channel).\n"
                            + " Expected:\n" + _infoChannel + "\n"
                            + " Found:\n" + _existingChannel);
                }
                // 12 entries, one per Programme column; start and stop are the INTEGER columns
                // without NOT NULL.
                final HashMap<String, androidx.room.s.e_2.a_2> _columnsProgramme = new HashMap<String, androidx.room.s.e_2.a_2>(12);
                _columnsProgramme.put("id", new androidx.room.s.e_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsProgramme.put("desc", new androidx.room.s.e_2.a_2("desc", "TEXT", false, 0, null, 1));
                _columnsProgramme.put("genre", new androidx.room.s.e_2.a_2("genre", "TEXT", false, 0, null, 1));
                _columnsProgramme.put("age", new androidx.room.s.e_2.a_2("age", "INTEGER", true, 0, null, 1));
                _columnsProgramme.put("imageUrl", new androidx.room.s.e_2.a_2("imageUrl", "TEXT", false, 0, null, 1));
                _columnsProgramme.put("start", new androidx.room.s.e_2.a_2("start", "INTEGER", false, 0, null, 1));
                _columnsProgramme.put("stop", new androidx.room.s.e_2.a_2("stop", "INTEGER", false, 0, null, 1));
                _columnsProgramme.put("title", new androidx.room.s.e_2.a_2("title", "TEXT", false, 0, null, 1));
                _columnsProgramme.put("subtitle", new androidx.room.s.e_2.a_2("subtitle", "TEXT", false, 0, null, 1));
                _columnsProgramme.put("channelId", new androidx.room.s.e_2.a_2("channelId", "INTEGER", true, 0, null, 1));
                _columnsProgramme.put("language", new androidx.room.s.e_2.a_2("language", "TEXT", false, 0, null, 1));
                _columnsProgramme.put("releaseYear", new androidx.room.s.e_2.a_2("releaseYear", "INTEGER", true, 0, null, 1));
                final HashSet<androidx.room.s.e_2.b_2> _foreignKeysProgramme = new HashSet<androidx.room.s.e_2.b_2>(0);
                final HashSet<androidx.room.s.e_2.d_2> _indicesProgramme = new HashSet<androidx.room.s.e_2.d_2>(0);
                final androidx.room.s.e_2 _infoProgramme = new androidx.room.s.e_2("Programme", _columnsProgramme, _foreignKeysProgramme, _indicesProgramme);
                final androidx.room.s.e_2 _existingProgramme = androidx.room.s.e_2.a(_db, "Programme");
                if (!_infoProgramme.equals(_existingProgramme)) {
                    return new l.b_2(false, "Programme(de.pelbetix.tvguide.api.model.Programme).\n"
                            + " Expected:\n" + _infoProgramme + "\n"
                            + " Found:\n" + _existingProgramme);
                }
                // Reached only when both tables match the expected layout.
                return new l.b_2(true, null);
            }
        }, "ab88d2d57f57c0df2a1e463aa15a58be", "bb6e342a345e1c8b66422145616146f3");
        final a.o.a.c_2.b_2.a_2 builder = a.o.a.c_2.b_2.a(config.b);
        builder.a(config.c);
        builder.a(openHelper);
        final a.o.a.c_2.b_2 _sqliteConfig = builder.a();
        final a.o.a.c_2 _helper = config.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    protected g_2 d() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Lists every table name; a new entity table must be added here too.
        return new g_2(this, _shadowTablesMap, _viewTables, "Channel","Programme");
    }

    /**
     * Double-checked creation. The unlocked read skips locking once the DAO exists, and the second
     * check under the lock stops two threads from each building one.
     */
    @Override
    public ChannelDao getChannelDao() {
        if (channelDao != null) {
            return channelDao;
        } else {
            synchronized(this) {
                if(channelDao == null) {
                    channelDao = new ChannelDaoImpl(this);
                }
                return channelDao;
            }
        }
    }

    /**
     * Same pattern as getChannelDao, building a RoomProgrammeDao.
     */
    @Override
    public ProgrammeDao getProgrammeDao() {
        if (programmeDao != null) {
            return programmeDao;
        } else {
            synchronized(this) {
                if(programmeDao == null) {
                    programmeDao = new RoomProgrammeDao(this);
                }
                return programmeDao;
            }
        }
    }
}
