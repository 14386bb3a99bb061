/*
 * Page kinds, each with the string code used to stream it; findByCode maps a code back to its
 * constant.
 */
package com.lannelor.shared.activity.quotes;

import com.connection.util.BaseUtils;

public enum QuotePageType {
    WATCHLIST("watchlist"),
    SCANNER("scanner");

    private final String m_pageTypeCode;
    
    QuotePageType(String pageStreamCode) {
        m_pageTypeCode = pageStreamCode;
    }

    /**
     * Returns null for a code that BaseUtils.isNull rejects or that matches no constant; "scanner"
     * yields SCANNER.
     */
    public static QuotePageType findByCode(String pageTypeCode) {
        if (BaseUtils.isNull(pageTypeCode)) {
            return null;
        }
        for (QuotePageType type: values()) {
            if (BaseUtils.equals(type.m_pageTypeCode, pageTypeCode)) {
                return type;
            }
        }
        return null;
    }

    public String toStream() {
        return m_pageTypeCode;
    }

    /**
     * Returns the stream code, so string formatting prints "watchlist" rather than the constant
     * name WATCHLIST.
     */
    public String toString() {
        return toStream();
    }
}
