/*
 * Runs the ChannelDao operations against the Channel table with SQLite statements. Reads take a
 * pooled query, bind any category by its constant name through CategoryConverter, and walk the
 * cursor into Channel objects or ids. They close the cursor and release the statement in a finally
 * block. Writes go through two adapters built once in the constructor, one for insert and one for
 * update. Each write runs inside its own transaction, so a batch commits as a whole or not at all.
 * Every call blocks, and each first asserts that it is not inside a suspending transaction.
 */
package de.pelbetix.tvguide.api.persistance;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import de.pelbetix.tvguide.api.model.Category;
import de.pelbetix.tvguide.api.model.Channel;

import java.util.ArrayList;
import java.util.List;

public final class ChannelDaoImpl implements ChannelDao {

    /**
     * The one database that every adapter and query runs on; it also owns the transactions.
     */
    private final RoomDatabase database;
    private final androidx.room.EntityInsertionAdapter<Channel> insertionAdapter;
    private final androidx.room.EntityDeletionOrUpdateAdapter<Channel> updateAdapter;
    /**
     * One converter serves both directions, so the text stored for a category is always its
     * constant name.
     */
    private final CategoryConverter categoryConverter = new CategoryConverter();

    /**
     * Builds both adapters once; each holds its SQL for this database and binds one Channel per
     * execution.
     */
    public ChannelDaoImpl(RoomDatabase database) {
        this.database = database;
        insertionAdapter = new androidx.room.EntityInsertionAdapter<Channel>(database) {
            @Override
            public String createQuery() {
                // OR IGNORE skips any row whose id already exists, so inserting a changed channel
                // leaves the stored copy untouched; the update adapter is the way to change it.
                return "INSERT OR IGNORE INTO `Channel` (`id`,`language`,`displayName`,`category`,`xmlId`,`favorite`,`priority`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Channel value) {
                statement.bindLong(1, value.getId());
                if (value.getLanguage() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getLanguage());
                }
                if (value.getDisplayName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getDisplayName());
                }
                final String categoryString = categoryConverter.fromCategory(value.getCategory());
                // fromCategory returns null only for a null category, which is then stored as SQL
                // NULL.
                if (categoryString == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, categoryString);
                }
                if (value.getXmlId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getXmlId());
                }
                // The favorite column is NOT NULL INTEGER, so the boolean is stored as 1 or 0; the
                // reads turn any nonzero value back into true.
                final int favoriteValue = (value.getFavorite()) ? 1 : 0;
                statement.bindLong(6, (long) favoriteValue);
                statement.bindLong(7, value.getPriority());
            }

        };
        updateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<Channel>(database) {
            @Override
            public String createQuery() {
                // Rewrites every column of the row whose id matches. id is set to its own value,
                // so keys do not change. A channel whose id has no row updates nothing and raises
                // no error.
                return "UPDATE OR IGNORE `Channel` SET `id` = ?,`language` = ?,`displayName` = ?,`category` = ?,`xmlId` = ?,`favorite` = ?,`priority` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Channel value) {
                // Same field binding as the insert adapter; both must stay in step with the column
                // order of their SQL.
                statement.bindLong(1, value.getId());
                if (value.getLanguage() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getLanguage());
                }
                if (value.getDisplayName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getDisplayName());
                }
                final String categoryString = categoryConverter.fromCategory(value.getCategory());
                if (categoryString == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, categoryString);
                }
                if (value.getXmlId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getXmlId());
                }
                final int favoriteValue = (value.getFavorite()) ? 1 : 0;
                statement.bindLong(6, (long) favoriteValue);
                statement.bindLong(7, value.getPriority());
                // The eighth placeholder is the WHERE id, bound to the same id as the first.
                statement.bindLong(8, value.getId());
            }
        };
    }

    @Override
    public List<Channel> getAllChannels() {
        // COLLATE NOCASE sorts names ignoring ASCII case: 'alpha' comes before 'Zeta', where a
        // plain binary sort would put 'Zeta' first.
        final String _sql = "SELECT * FROM channel ORDER BY displayName COLLATE NOCASE";
        // Takes a statement with zero arguments from Room's pool; acquire is paired with release
        // in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        // Runs the query with no cancellation signal; the false flag skips copying the cursor into
        // memory.
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            // Looks each column up by name once, before the loop; a missing column throws instead
            // of reading a wrong index.
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfLanguage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfDisplayName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfCategory = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            final int _cursorIndexOfXmlId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "xmlId");
            final int _cursorIndexOfFavorite = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPriority = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            // Sized to the row count so the list does not grow while it fills.
            final List<Channel> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item;
                _item = new Channel();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
                _item.setDisplayName(_cursor.getString(_cursorIndexOfDisplayName));
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfCategory);
                // A NULL category stays null. A name that no longer matches a constant throws from
                // valueOf and aborts the whole read.
                _item.setCategory(categoryConverter.toCategory(_tmp));
                _item.setXmlId(_cursor.getString(_cursorIndexOfXmlId));
                final int _tmpFavorite;
                _tmpFavorite = _cursor.getInt(_cursorIndexOfFavorite);
                _item.setFavorite((_tmpFavorite != 0));
                // priority comes back as stored, so a channel saved without a set priority reads
                // as Integer.MAX_VALUE.
                _item.setPriority(_cursor.getInt(_cursorIndexOfPriority));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Channel> getChannelsByCategory(Category category) {
        // Maps rows the same way as getAllChannels, filtered on the stored constant name.
        final String _sql = "SELECT * FROM channel WHERE category = ? ORDER BY displayName COLLATE NOCASE";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        final String _tmp = categoryConverter.fromCategory(category);
        // A null category binds NULL, and in SQL 'category = NULL' is never true, so null yields
        // an empty list rather than the rows that have no category.
        if (_tmp == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, _tmp);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfLanguage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfDisplayName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfCategory = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            final int _cursorIndexOfXmlId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "xmlId");
            final int _cursorIndexOfFavorite = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPriority = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final List<Channel> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item;
                _item = new Channel();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
                _item.setDisplayName(_cursor.getString(_cursorIndexOfDisplayName));
                final String _tmpCategory;
                _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
                _item.setCategory(categoryConverter.toCategory(_tmpCategory));
                _item.setXmlId(_cursor.getString(_cursorIndexOfXmlId));
                final int _tmpFavorite;
                _tmpFavorite = _cursor.getInt(_cursorIndexOfFavorite);
                _item.setFavorite((_tmpFavorite != 0));
                _item.setPriority(_cursor.getInt(_cursorIndexOfPriority));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void updateChannel(Channel channel) {
        // Wraps the single update in a transaction; if handle throws, setTransactionSuccessful is
        // skipped and endTransaction rolls the change back.
        this.database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            updateAdapter.handle(channel);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updateChannels(List<Channel> channels) {
        this.database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Updates all channels in one transaction, so one failure rolls back every update in
            // the list.
            updateAdapter.handleMultiple(channels);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<Channel> getFavoriteChannels() {
        // Ascending priority puts lower numbers first, and channels left at Integer.MAX_VALUE come
        // last; equal priorities come back in no set order.
        final String _sql = "SELECT * FROM channel WHERE favorite = 1 ORDER BY priority";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfLanguage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfDisplayName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfCategory = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            final int _cursorIndexOfXmlId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "xmlId");
            final int _cursorIndexOfFavorite = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPriority = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
            final List<Channel> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Channel _item;
                _item = new Channel();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
                _item.setDisplayName(_cursor.getString(_cursorIndexOfDisplayName));
                final String _tmpCategory;
                _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
                _item.setCategory(categoryConverter.toCategory(_tmpCategory));
                _item.setXmlId(_cursor.getString(_cursorIndexOfXmlId));
                final int _tmpFavorite;
                _tmpFavorite = _cursor.getInt(_cursorIndexOfFavorite);
                _item.setFavorite((_tmpFavorite != 0));
                _item.setPriority(_cursor.getInt(_cursorIndexOfPriority));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Long> getChannelIdsByCategory(Category category) {
        // Returns only the ids for one category, unsorted; a null category again matches no rows.
        final String _sql = "SELECT id FROM channel WHERE category = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        final String _tmp = categoryConverter.fromCategory(category);
        if (_tmp == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, _tmp);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final List<Long> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Long _item;
                // Only one column is selected, so index 0 is the id. A NULL would be kept as a
                // null element, though the schema declares id NOT NULL.
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getLong(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertChannels(List<Channel> channels) {
        this.database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // INSERT OR IGNORE acts per row: existing ids are skipped, and a list that holds the
            // same id twice keeps only the first. The transaction makes the batch commit together.
            insertionAdapter.insert(channels);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<Long> getAllChannelIds() {
        // Has no ORDER BY, so ids come back in whatever order SQLite returns them.
        final String _sql = "SELECT id FROM channel";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final List<Long> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Long _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getLong(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Long> getFavoriteChannelIds() {
        // Uses the same filter as getFavoriteChannels but no ordering, so the ids need not follow
        // priority.
        final String _sql = "SELECT id FROM channel WHERE favorite = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final List<Long> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Long _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getLong(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
