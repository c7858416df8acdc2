/*
 * Supplies the concrete database behind EpgDatabase. It creates the Channel and Programme tables
 * on first open, checks on later opens that the stored tables have exactly the expected columns,
 * and builds one DAO of each kind on first request. Open-time work runs through a RoomOpenHelper
 * delegate that Room calls while opening. The schema is version 1, and the table shape appears in
 * three places that must agree: the CREATE statements, onValidateSchema, and the DAO column
 * bindings.
 */
package de.pelbetix.tvguide.api.persistance;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class EpgDatabase_Impl extends EpgDatabase {
    /**
     * volatile, so a DAO built under the lock in getChannelDao is fully visible to threads that
     * read the field without locking.
     */
    private volatile ChannelDao channelDao;

    private volatile ProgrammeDao programmeDao;

    @Override
    protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration config) {
        // Passes schema version 1 and two hash strings; the first equals the value that
        // createAllTables writes into room_master_table, and Room compares the stored value with
        // it on open.
        final RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // These statements must match the Channel and Programme fields and the column
                // checks in onValidateSchema(); any mismatch makes it report failure.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Channel` (`id` INTEGER NOT NULL, `language` TEXT, `displayName` TEXT, `category` TEXT, `xmlId` TEXT, `favorite` INTEGER NOT NULL, `priority` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Programme` (`id` INTEGER NOT NULL, `desc` TEXT, `genre` TEXT, `age` INTEGER NOT NULL, `imageUrl` TEXT, `start` INTEGER, `stop` INTEGER, `title` TEXT, `subtitle` TEXT, `channelId` INTEGER NOT NULL, `language` TEXT, `releaseYear` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // Room's bookkeeping table; its single fixed row holds the identity hash.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ab88d2d57f57c0df2a1e463aa15a58be')");
            }

            @Override
            public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Drops only the two data tables, leaving room_master_table, then tells every
                // registered callback about the destructive migration.
                _db.execSQL("DROP TABLE IF EXISTS `Channel`");
                _db.execSQL("DROP TABLE IF EXISTS `Programme`");
                if (EpgDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = EpgDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        EpgDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Runs only when the database file is first created, and just forwards to the
                // registered callbacks.
                if (EpgDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = EpgDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        EpgDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Stores the open database first, then starts change tracking on it, and tells
                // callbacks only after both are done.
                EpgDatabase_Impl.this.mDatabase = _db;
                EpgDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (EpgDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = EpgDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        EpgDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Removes full-text search sync triggers after a migration; none of the tables
                // here are full-text tables.
                androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Builds the expected shape of Channel: name, type, NOT NULL flag and primary key
                // position for each column, with no foreign keys or indices. TableInfo.read then
                // loads the actual shape for comparison.
                final HashMap<String, androidx.room.util.TableInfo.Column> _columnsChannel = new HashMap<String, androidx.room.util.TableInfo.Column>(7);
                // id is NOT NULL and is the first and only primary key column; the other columns
                // have position 0.
                _columnsChannel.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsChannel.put("language", new androidx.room.util.TableInfo.Column("language", "TEXT", false, 0, null, 1));
                _columnsChannel.put("displayName", new androidx.room.util.TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
                _columnsChannel.put("category", new androidx.room.util.TableInfo.Column("category", "TEXT", false, 0, null, 1));
                _columnsChannel.put("xmlId", new androidx.room.util.TableInfo.Column("xmlId", "TEXT", false, 0, null, 1));
                // favorite and priority are NOT NULL, matching the primitive fields they store.
                _columnsChannel.put("favorite", new androidx.room.util.TableInfo.Column("favorite", "INTEGER", true, 0, null, 1));
                _columnsChannel.put("priority", new androidx.room.util.TableInfo.Column("priority", "INTEGER", true, 0, null, 1));
                final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysChannel = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
                final HashSet<androidx.room.util.TableInfo.Index> _indicesChannel = new HashSet<androidx.room.util.TableInfo.Index>(0);
                final androidx.room.util.TableInfo _infoChannel = new androidx.room.util.TableInfo("Channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
                final androidx.room.util.TableInfo _existingChannel = androidx.room.util.TableInfo.read(_db, "Channel");
                // Any difference in any column fails validation, with both descriptions in the
                // message; Programme is then not checked.
                if (!_infoChannel.equals(_existingChannel)) {
                    return new RoomOpenHelper.ValidationResult(false, "Channel(de.pelbetix.tvguide.api.model.Channel).\n"
                            + " Expected:\n" + _infoChannel + "\n"
                            + " Found:\n" + _existingChannel);
                }
                final HashMap<String, androidx.room.util.TableInfo.Column> _columnsProgramme = new HashMap<String, androidx.room.util.TableInfo.Column>(12);
                _columnsProgramme.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsProgramme.put("desc", new androidx.room.util.TableInfo.Column("desc", "TEXT", false, 0, null, 1));
                _columnsProgramme.put("genre", new androidx.room.util.TableInfo.Column("genre", "TEXT", false, 0, null, 1));
                _columnsProgramme.put("age", new androidx.room.util.TableInfo.Column("age", "INTEGER", true, 0, null, 1));
                _columnsProgramme.put("imageUrl", new androidx.room.util.TableInfo.Column("imageUrl", "TEXT", false, 0, null, 1));
                // start and stop are nullable INTEGER columns, so the Date values are stored as
                // numbers or NULL.
                _columnsProgramme.put("start", new androidx.room.util.TableInfo.Column("start", "INTEGER", false, 0, null, 1));
                _columnsProgramme.put("stop", new androidx.room.util.TableInfo.Column("stop", "INTEGER", false, 0, null, 1));
                _columnsProgramme.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", false, 0, null, 1));
                _columnsProgramme.put("subtitle", new androidx.room.util.TableInfo.Column("subtitle", "TEXT", false, 0, null, 1));
                _columnsProgramme.put("channelId", new androidx.room.util.TableInfo.Column("channelId", "INTEGER", true, 0, null, 1));
                _columnsProgramme.put("language", new androidx.room.util.TableInfo.Column("language", "TEXT", false, 0, null, 1));
                _columnsProgramme.put("releaseYear", new androidx.room.util.TableInfo.Column("releaseYear", "INTEGER", true, 0, null, 1));
                final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysProgramme = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
                final HashSet<androidx.room.util.TableInfo.Index> _indicesProgramme = new HashSet<androidx.room.util.TableInfo.Index>(0);
                final androidx.room.util.TableInfo _infoProgramme = new androidx.room.util.TableInfo("Programme", _columnsProgramme, _foreignKeysProgramme, _indicesProgramme);
                final androidx.room.util.TableInfo _existingProgramme = androidx.room.util.TableInfo.read(_db, "Programme");
                if (!_infoProgramme.equals(_existingProgramme)) {
                    return new RoomOpenHelper.ValidationResult(false, "Programme(de.pelbetix.tvguide.api.model.Programme).\n"
                            + " Expected:\n" + _infoProgramme + "\n"
                            + " Found:\n" + _existingProgramme);
                }
                // Reached only when both tables match.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "ab88d2d57f57c0df2a1e463aa15a58be", "bb6e342a345e1c8b66422145616146f3");
        // Registers the delegate as the SQLite open callback under the configured file name, and
        // lets the configured factory build the actual helper.
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder builder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context);
        builder.name(config.name);
        builder.callback(openHelper);
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = builder.build();
        final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so only the two named tables are watched for
        // changes.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Channel","Programme");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, since deleting and vacuuming can take a while.
        super.assertNotMainThread();
        final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so either both tables are emptied or neither is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Channel`");
            _db.execSQL("DELETE FROM `Programme`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, checkpoints the write-ahead log so the deletions reach
            // the main file.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite does not allow VACUUM inside a transaction, so the file is shrunk only when
            // no outer transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public ChannelDao getChannelDao() {
        // Double-checked locking: the read without a lock serves later calls cheaply, and the
        // second check under the lock stops two threads that both saw null from creating two DAOs.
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

    @Override
    public ProgrammeDao getProgrammeDao() {
        // Uses the same pattern for the programme DAO.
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
