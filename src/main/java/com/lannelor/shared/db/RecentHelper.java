/*
 * Keeps a capped, newest-first SQLite list of records, with subclasses naming the table, columns,
 * indexes and limits. insertOrUpdateRecentRecord updates the row whose id column matches the
 * record's id(), or inserts a new one. selectRecentRecords reads the newest rows with optional
 * prefix filtering, and maintainDb trims the table back to savedItemsCount(). Each public
 * operation opens and closes its own database handle and logs errors instead of throwing them, and
 * a disk I/O error during insert or select triggers maintainDb.
 */
package com.lannelor.shared.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import utils.NamedLogger;

abstract public class RecentHelper extends SQLiteOpenHelper
{
    public final String m_dbName;
    public final NamedLogger m_logger;

    public RecentHelper(Context context, String dbName, int dbVersion)
    {
        super(context, dbName, null, dbVersion);
        // The hashCode suffix tells apart log lines from separate helper instances that share a
        // logger name.
        m_logger = new NamedLogger(loggerName() + "@" + hashCode());
        m_dbName = dbName;
    }

    abstract public int savedItemsCount();
    abstract public int shownItemsCount();
    abstract public String tableName();
    abstract public String idColumnName();
    abstract public String dateColumnName();
    abstract public String dateIndexName();
    abstract public String idIndexName();
    abstract public String loggerName();
    abstract public String[] columnsToReturn();
    abstract public RecentRecord createRecordForDisplay(Cursor cursor);
    abstract public boolean isDuplicateRecord(SQLiteDatabase db, RecentRecord record);

    /**
     * Creates only the two indexes; SQLite rejects these statements unless the table named by
     * tableName() already exists.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE INDEX " + idIndexName() + " ON " + tableName() + " (" + idColumnName() + ")");
        db.execSQL("CREATE INDEX " + dateIndexName() + " ON " + tableName() + " (" + dateColumnName() + ")");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        //The current version does not support downgrading, dropping saved recent data. Method have to be overridden if needed more sophisticated logic
        logger().log("Database " + tableName() + " is downgraded from version " + oldVersion + " to " + newVersion, true);
        // Every stored row is lost on downgrade. The indexes are dropped before their table, and
        // then onCreate runs as it would for a fresh database.
        dropAllRelatedStructure(db);
        onCreate(db);
    }

    public void dropAllRelatedStructure(SQLiteDatabase db)
    {
        db.execSQL("DROP INDEX IF EXISTS " + idIndexName());
        db.execSQL("DROP INDEX IF EXISTS " + dateIndexName());
        db.execSQL("DROP TABLE IF EXISTS " + tableName());
    }

    public void insertOrUpdateRecentRecord(RecentRecord recentRecord)
    {
        final String WHERE = idColumnName() + " = ?";
        final String[] WHERE_ARGS = new String[]{recentRecord.id()};
        final String[] COLUMNS = new String[]{idColumnName()};
        final String LIMIT = "1";

        try (SQLiteDatabase db = getWritableDatabase())
        {
            // When the id already exists, the stored row is overwritten with the record's full
            // values, which refreshes its date. Otherwise the subclass's isDuplicateRecord can
            // stop the insert. A failed insertOrThrow lands in the generic catch below and is only
            // logged.
            try (Cursor cursor = db.query(tableName(), COLUMNS, WHERE, WHERE_ARGS, null, null, null, LIMIT))
            {
                if (cursor.getCount() > 0)
                    db.update(tableName(), recentRecord.createContentValues(), WHERE, WHERE_ARGS);
                else if (!isDuplicateRecord(db, recentRecord))
                    db.insertOrThrow(tableName(), null, recentRecord.createContentValues());
            }
        }
        catch (SQLiteDiskIOException diskIOException)
        {
            maintainDb();
        }
        catch (Exception e)
        {
            logger().err("Database " + m_dbName + " caught exception during insertOrUpdateRecentRecord(" + recentRecord + "): ", e);
        }
    }

    public ArrayList selectRecentRecords(String searchPhrase)
    {
        ArrayList query = new ArrayList(shownItemsCount());
        String[] projection = columnsToReturn();
        String selection = null;
        String[] selectionArgs = null;
        // A non-null phrase becomes a prefix pattern, so "AB" gives "AB%", and SQLite's LIKE
        // ignores ASCII case. An empty phrase gives "%" and matches everything, and a null phrase
        // returns the newest shownItemsCount() rows unfiltered.
        if (searchPhrase != null)
        {
            selection = idColumnName() + " LIKE ?";
            selectionArgs = new String[]{searchPhrase + "%"};
        }
        String sortOrder = dateColumnName() + " DESC";
        String limit = Integer.toString(shownItemsCount());

        try (SQLiteDatabase db = getReadableDatabase())
        {
            try (Cursor cursor = db.query(tableName(), projection, selection, selectionArgs, null, null, sortOrder, limit))
            {
                while (cursor.moveToNext())
                    query.add(createRecordForDisplay(cursor));
            }
        }
        catch (SQLiteDiskIOException sqLiteDiskIOException)
        {
            maintainDb();
        }
        catch (Exception e)
        {
            logger().err("Database " + m_dbName + " caught exception during selectRecentRecords(" + searchPhrase + "): ", e);
        }
        // After an error the list holds whatever rows were read before it failed, possibly none.
        return query;
    }

    public void maintainDb()
    {
        try (SQLiteDatabase db = getWritableDatabase())
        {
            long rowsCount = DatabaseUtils.queryNumEntries(db, tableName());
            // Example with savedItemsCount() at 50: 53 rows give 3 to delete, which goes to
            // deleteOldestRow, while 60 rows give 10, which goes to deleteOldRows(db, 10). A table
            // at or below the cap is left alone.
            long rowsToDelete = rowsCount - savedItemsCount();
            if (rowsToDelete > 0)
            {
                if (rowsToDelete < 5)
                    deleteOldestRow(db);
                else
                    deleteOldRows(db, rowsToDelete);
            }
        }
        catch (Exception e)
        {
            logger().err("Database " + m_dbName + " caught exception during maintainDb():", e);
        }
    }

    public void clear()
    {
        try (SQLiteDatabase db = getWritableDatabase())
        {
            long rowsCount = DatabaseUtils.queryNumEntries(db, tableName());
            if (rowsCount > 0)
            {
                // Passing the full row count makes the date subquery select every row, which
                // empties the table.
                deleteOldRows(db, rowsCount);
            }
        }
        catch (Exception e)
        {
            logger().err("Database " + m_dbName + " caught exception during clear():", e);
        }
    }

    public NamedLogger logger()
    {
        return m_logger;
    }

    /**
     * Reads the smallest date and deletes every row dated up to it, so several rows sharing that
     * oldest date all go at once.
     */
    public final void deleteOldestRow(SQLiteDatabase db)
    {
        final String ORDER = dateColumnName() + " ASC";
        final String[] COLUMNS = new String[]{dateColumnName()};
        final String LIMIT = Long.toString(1);

        try (Cursor cursor = db.query(tableName(), COLUMNS, null, null, null, null, ORDER, LIMIT))
        {
            if (cursor.moveToNext())
                db.delete(tableName(), dateColumnName() + " <= ?", new String[]{Long.toString(cursor.getLong(0))});
        }
    }

    /**
     * Deletes the rows whose date is among the rowsCount oldest dates. Rows tied on date with a
     * selected one are removed too, so more than rowsCount rows can go.
     */
    public final void deleteOldRows(SQLiteDatabase db, long rowsCount)
    {
        db.execSQL("delete from  " + tableName() + " where " + dateColumnName() + " in ( select " + dateColumnName() + " from " + tableName() + " order by " + dateColumnName() + " ASC " + " limit " + rowsCount + " ) ");
    }
}
