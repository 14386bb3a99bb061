/*
 * A recent-item row keyed by symbol. id() returns the symbol for RecentHelper lookups,
 * createContentValues writes the conidex, symbol and date columns, and toString yields the
 * conidex.
 */
package com.lannelor.shared.db;

import android.content.ContentValues;

public class RecentConidRecord implements RecentRecord {
    public final String m_symbol;
    public final String m_conidex;
    public final long m_date;

    public RecentConidRecord(String symbol, String conidex, long date) {
        m_symbol = symbol;
        m_conidex = conidex;
        m_date = date;
    }

    @Override
    public ContentValues createContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("conidex", m_conidex);
        cv.put("symbol", m_symbol);
        cv.put("date", m_date);
        return cv;
    }

    @Override
    public String id() {
        return m_symbol;
    }

    public String conidex() {
        return m_conidex;
    }

    /**
     * RecentHelper concatenates records into its log messages, so logged records show their
     * conidex.
     */
    @Override
    public String toString() {
        return m_conidex;
    }
}
