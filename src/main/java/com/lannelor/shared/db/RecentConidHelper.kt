/*
 * Base SQLite helper for recent-contract tables that have symbol, conidex and date columns; the
 * table name and logger come from the RecentHelper subclass. onCreate builds the table, then runs
 * the superclass setup. onUpgrade reads the rows grouped by conidex, drops the table and related
 * structure, recreates it and reinserts the rows, so an upgrade leaves one row per conidex, each
 * conidex rewritten through ConidEx.conIdExchange(). Duplicates are detected by an exact conidex
 * match.
 */
package com.lannelor.shared.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import contract.ConidEx

abstract class RecentConidHelper(context: Context, dbName: String, dbVersion: Int) :
    RecentHelper(context, dbName, dbVersion) {
    final override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE " + tableName() + " ("
                    + SYMBOL_COLUMN + " TEXT NOT NULL,"
                    + CONID_EX_COLUMN + " TEXT NOT NULL,"
                    + dateColumnName() + " INTEGER NOT NULL" + ")"
        )
        super.onCreate(db)
    }

    public override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        logger().log("Database " + tableName() + " is upgraded from version " + oldVersion + " to " + newVersion, true)

        //save all entries that are still present in the DB
        val filteredRecords = getFilteredRecordList(db)

        //drop table
        dropAllRelatedStructure(db)

        // onCreate is final, so the recreated table always has this schema.
        onCreate(db)
        for (record: RecentConidRecord in filteredRecords) {
            db.insert(tableName(), null, record.createContentValues())
        }
    }

    fun getFilteredRecordList(db: SQLiteDatabase?): List<RecentConidRecord> {
        // Gives SELECT * FROM <table> group by conidex: one row per distinct conidex, with symbol
        // and date taken from an arbitrary row of that group, as SQLite does for non-aggregated
        // columns.
        val query = SELECT + tableName() + SPACE + "group by" + SPACE + CONID_EX_COLUMN
        val filteredRecords = mutableListOf<RecentConidRecord>()
        // db must be non-null here; a null throws NullPointerException.
        val cursor = db!!.rawQuery(query, null)
        if (cursor.count > 0) {
            val symbolIndex = cursor.getColumnIndex(SYMBOL_COLUMN)
            val conIdExIndex = cursor.getColumnIndex(CONID_EX_COLUMN)
            val dateIndex = cursor.getColumnIndex(dateColumnName())
            // getColumnIndex returns -1 for a missing column; the empty result then makes
            // onUpgrade recreate the table with no rows.
            if (conIdExIndex == -1 || symbolIndex == -1 || dateIndex == -1) {
                logger().err(".getFilteredRecordList can't find column in " + tableName() + " "
                        + SYMBOL_COLUMN + ": " + symbolIndex +" "
                        + CONID_EX_COLUMN + ": " + conIdExIndex +" "
                        + dateColumnName() + ": " + dateIndex
                )
                cursor.close()
                return filteredRecords
            }
            while (cursor.moveToNext()) {
                val symbol = cursor.getString(symbolIndex)
                // The stored string is parsed into ConidEx and stored again in its conIdExchange()
                // form.
                val conIdEx = ConidEx(cursor.getString(conIdExIndex)).conIdExchange()
                val date = cursor.getLong(dateIndex)
                filteredRecords.add(createRecordForDBUpgrade(symbol, conIdEx, date))
            }
        }
        cursor.close()
        return filteredRecords
    }


    override fun isDuplicateRecord(db: SQLiteDatabase, conidRecord: RecentRecord): Boolean {
        // The cast throws ClassCastException for any record that is not a RecentConidRecord.
        return isDuplicateRecord(db, conidRecord as RecentConidRecord)
    }

    open fun isDuplicateRecord(db: SQLiteDatabase, conidRecord: RecentConidRecord): Boolean {
        // Bound as a parameter, so the conidex string needs no escaping; any matching row counts
        // as a duplicate.
        val cursor = db.rawQuery(
            SELECT + tableName() + " WHERE " + CONID_EX_COLUMN + " = ?",
            arrayOf(conidRecord.conidex().toString())
        )
        var isDuplicate = false
        try {
            if (cursor.count > 0) {
                isDuplicate = true
            }
        } finally {
            cursor.close()
        }
        return isDuplicate
    }


    override fun createRecordForDisplay(cursor: Cursor): RecentConidRecord {
        // Relies on the order in columnsToReturn: index 0 is symbol and 1 is conidex; the date is
        // not selected, so -1 is used.
        return RecentConidRecord(cursor.getString(0), cursor.getString(1), -1)
    }

    open fun createRecordForDBUpgrade(symbol: String, conidex: String, date: Long): RecentConidRecord {
        return RecentConidRecord(symbol, conidex, date)
    }

    open fun recentRecords(): List<RecentConidRecord> {
        return selectRecentRecords("") as List<RecentConidRecord>
    }

    override fun columnsToReturn(): Array<String> {
        return arrayOf(
            SYMBOL_COLUMN,
            CONID_EX_COLUMN
        )
    }

    /**
     * Final, so every subclass table shares these column and index names.
     */
    final override fun dateColumnName(): String {
        return DATE_COLUMN
    }

    final override fun dateIndexName(): String {
        return DATE_INDEX
    }

    final override fun idIndexName(): String {
        return CONID_EX_INDEX
    }

    companion object {
        const val SYMBOL_COLUMN = "symbol"
        const val CONID_EX_COLUMN = "conidex"
        const val DATE_COLUMN = "date"
        const val CONID_EX_INDEX = "conidexIndex"
        const val DATE_INDEX = "dateIndex"
        const val SPACE = " "
        /**
         * The trailing space lets the table name be appended directly.
         */
        const val SELECT: String = "SELECT * FROM "
    }
}
