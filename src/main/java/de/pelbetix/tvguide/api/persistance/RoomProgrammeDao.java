/*
 * Implements ProgrammeDao on a Room database, mapping Programme objects to rows of the programme
 * table and back. Dates are stored as epoch milliseconds through DateConverter, so time conditions
 * in the SQL compare plain integers. Writes run in a transaction begun and ended on the calling
 * thread. The two queries bind arguments into a pooled query, read every column into new Programme
 * objects, and release cursor and query in finally. The insert and delete statements are set up
 * once in the constructor and reused.
 */
package de.pelbetix.tvguide.api.persistance;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.pelbetix.tvguide.api.model.Programme;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class RoomProgrammeDao implements ProgrammeDao {

    private final RoomDatabase __db;

    /**
     * Converts start, stop and query dates; a null date is stored as 0.
     */
    private final DateConverter converter = new DateConverter();

    private final EntityInsertionAdapter<Programme> __insertionAdapterOfProgramme;

    private final SharedSQLiteStatement __preparedStmtOfDeleteExpired;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public RoomProgrammeDao(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfProgramme = new EntityInsertionAdapter<Programme>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR IGNORE skips rows that would break a uniqueness constraint of the
                // table instead of failing the batch, so an existing row stays unchanged.
                return "INSERT OR IGNORE INTO `Programme` (`id`,`desc`,`genre`,`age`,`imageUrl`,`start`,`stop`,`title`,`subtitle`,`channelId`,`language`,`releaseYear`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final Programme value) {
                stmt.bindLong(1, value.getId());
                if (value.getDesc() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDesc());
                }
                if (value.getGenre() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getGenre());
                }
                stmt.bindLong(4, value.getAge());
                if (value.getImageUrl() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getImageUrl());
                }
                final long _tmp;
                // A missing start or stop is stored as 0, below every real time used in the
                // filters.
                _tmp = converter.toMillis(value.getStart());
                stmt.bindLong(6, _tmp);
                final long _tmp_1;
                _tmp_1 = converter.toMillis(value.getStop());
                stmt.bindLong(7, _tmp_1);
                if (value.getTitle() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getSubtitle());
                }
                stmt.bindLong(10, value.getChannelId());
                if (value.getLanguage() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getLanguage());
                }
                stmt.bindLong(12, value.getReleaseYear());
            }
        };
        this.__preparedStmtOfDeleteExpired = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // date('now','start of day') is today's midnight in UTC; strftime('%s') gives its
                // epoch seconds, times 1000 matches the millisecond stop column. Programmes that
                // ended earlier today are kept.
                final String _query = "DELETE FROM programme WHERE stop < strftime('%s',date('now', 'start of day')) * 1000";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM programme";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(final List<Programme> programmes) {
        __db.assertNotSuspendingTransaction();
        // One transaction for the whole list: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row of the call.
        __db.beginTransaction();
        try {
            __insertionAdapterOfProgramme.insert(programmes);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Programme> getUpcoming(final long channelId, final Date now) {
        // Stop strictly after now, earliest start first, at most two: ChannelAdapter shows them as
        // on air and next. At 20:30, programmes 20:00–21:00 and 21:00–22:00 are returned; one that
        // stopped exactly at 20:30 is not.
        final String _sql = "SELECT * FROM programme WHERE channelId = ? AND stop > ? ORDER BY start LIMIT 2";
        // Pooled query sized for two arguments; the finally block must release it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, channelId);
        _argIndex = 2;
        final long _tmp;
        // A null now binds 0, matching any programme whose stored stop is above 0.
        _tmp = converter.toMillis(now);
        _statement.bindLong(_argIndex, _tmp);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name once per query, throwing if one is missing; the loop
            // then reads by index.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
            final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "genre");
            final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
            final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
            final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
            final int _cursorIndexOfStop = CursorUtil.getColumnIndexOrThrow(_cursor, "stop");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
            final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelId");
            final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfReleaseYear = CursorUtil.getColumnIndexOrThrow(_cursor, "releaseYear");
            // An empty result gives an empty list, never null.
            final List<Programme> _result = new ArrayList<Programme>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Programme _item;
                _item = new Programme();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpDesc;
                _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
                _item.setDesc(_tmpDesc);
                final String _tmpGenre;
                _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
                _item.setGenre(_tmpGenre);
                final int _tmpAge;
                // Android cursors read SQL NULL as 0 for getInt and getLong.
                _tmpAge = _cursor.getInt(_cursorIndexOfAge);
                _item.setAge(_tmpAge);
                final String _tmpImageUrl;
                _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
                _item.setImageUrl(_tmpImageUrl);
                final long _tmp_1;
                _tmp_1 = _cursor.getLong(_cursorIndexOfStart);
                final Date _tmpStart;
                // A stored 0 becomes the epoch instant, not null.
                _tmpStart = converter.toDate(_tmp_1);
                _item.setStart(_tmpStart);
                final long _tmp_2;
                _tmp_2 = _cursor.getLong(_cursorIndexOfStop);
                final Date _tmpStop;
                _tmpStop = converter.toDate(_tmp_2);
                _item.setStop(_tmpStop);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                _item.setTitle(_tmpTitle);
                final String _tmpSubtitle;
                _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                _item.setSubtitle(_tmpSubtitle);
                final long _tmpChannelId;
                _tmpChannelId = _cursor.getLong(_cursorIndexOfChannelId);
                _item.setChannelId(_tmpChannelId);
                final String _tmpLanguage;
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                _item.setLanguage(_tmpLanguage);
                final int _tmpReleaseYear;
                _tmpReleaseYear = _cursor.getInt(_cursorIndexOfReleaseYear);
                _item.setReleaseYear(_tmpReleaseYear);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Cursor and pooled query are released even if reading a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Programme> getBetween(final long channelId, final Date start, final Date stop) {
        // Half-open range [start, stop): a programme starting exactly at stop belongs to the next
        // range, so adjacent ranges 18:00–20:00 and 20:00–22:00 never share a row. No row limit.
        final String _sql = "SELECT * FROM programme WHERE channelId = ? AND start >= ? AND start < ? ORDER BY start";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, channelId);
        _argIndex = 2;
        final long _tmp;
        _tmp = converter.toMillis(start);
        _statement.bindLong(_argIndex, _tmp);
        _argIndex = 3;
        final long _tmp_1;
        _tmp_1 = converter.toMillis(stop);
        _statement.bindLong(_argIndex, _tmp_1);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
            final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "genre");
            final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
            final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
            final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
            final int _cursorIndexOfStop = CursorUtil.getColumnIndexOrThrow(_cursor, "stop");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
            final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelId");
            final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfReleaseYear = CursorUtil.getColumnIndexOrThrow(_cursor, "releaseYear");
            final List<Programme> _result = new ArrayList<Programme>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Programme _item;
                _item = new Programme();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpDesc;
                _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
                _item.setDesc(_tmpDesc);
                final String _tmpGenre;
                _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
                _item.setGenre(_tmpGenre);
                final int _tmpAge;
                _tmpAge = _cursor.getInt(_cursorIndexOfAge);
                _item.setAge(_tmpAge);
                final String _tmpImageUrl;
                _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
                _item.setImageUrl(_tmpImageUrl);
                final long _tmp_2;
                _tmp_2 = _cursor.getLong(_cursorIndexOfStart);
                final Date _tmpStart;
                _tmpStart = converter.toDate(_tmp_2);
                _item.setStart(_tmpStart);
                final long _tmp_3;
                _tmp_3 = _cursor.getLong(_cursorIndexOfStop);
                final Date _tmpStop;
                _tmpStop = converter.toDate(_tmp_3);
                _item.setStop(_tmpStop);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                _item.setTitle(_tmpTitle);
                final String _tmpSubtitle;
                _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                _item.setSubtitle(_tmpSubtitle);
                final long _tmpChannelId;
                _tmpChannelId = _cursor.getLong(_cursorIndexOfChannelId);
                _item.setChannelId(_tmpChannelId);
                final String _tmpLanguage;
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                _item.setLanguage(_tmpLanguage);
                final int _tmpReleaseYear;
                _tmpReleaseYear = _cursor.getInt(_cursorIndexOfReleaseYear);
                _item.setReleaseYear(_tmpReleaseYear);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteExpired() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is handed back in finally so later calls can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpired.acquire();
        __db.beginTransaction();
        try {
            // The returned count of deleted rows is discarded.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteExpired.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        // Same transaction and statement handling as deleteExpired, but removes every row.
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }
}
