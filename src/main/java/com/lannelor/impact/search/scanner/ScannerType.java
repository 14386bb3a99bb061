/*
 * Lists the two kinds of scanner search. Each kind bundles a display name, fixed ID strings for
 * filters and instruments, and string resource IDs for a title and an action label, and getters
 * return each of these values unchanged.
 */
package com.lannelor.impact.search.scanner;

import com.lannelor.shared.R;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScannerType {
    STOCKS("Stocks", "SM", "SQ", R.string.SEARCH_SCANNER_STOCKS_TITLE, R.string.SEARCH_SCANNER_STOCKS_ACTION),
    ETFS("ETFS", "EM", "EQ", R.string.SEARCH_SCANNER_ETFS_TITLE, R.string.SEARCH_SCANNER_ETFS_ACTION);

    /**
     * Built once from values(), so getEntries returns the same list of both constants on every
     * call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String m_name;
    private final String m_filtersFixId;
    private final String m_instrumentsFixId;
    private final int m_titleStringId;
    private final int m_actionStringId;

    /**
     * Argument order matches the constant declarations: name, filters ID, instruments ID, title
     * resource, action resource.
     */
    ScannerType(String _name, String _filtersFixId, String _instrumentsFixId, int _titleStringId, int _actionStringId) {
        this.m_name = _name;
        this.m_filtersFixId = _filtersFixId;
        this.m_instrumentsFixId = _instrumentsFixId;
        this.m_titleStringId = _titleStringId;
        this.m_actionStringId = _actionStringId;
    }

    public static EnumEntries<ScannerType> getEntries() {
        return $ENTRIES;
    }

    public final String getM_name() {
        return this.m_name;
    }

    public final String getM_filtersFixId() {
        return this.m_filtersFixId;
    }

    public final String getM_instrumentsFixId() {
        return this.m_instrumentsFixId;
    }

    public final int getM_titleStringId() {
        return this.m_titleStringId;
    }

    public final int getM_actionStringId() {
        return this.m_actionStringId;
    }
}
