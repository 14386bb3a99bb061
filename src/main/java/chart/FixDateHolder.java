/*
 * Pairs a date string with the Date parsed from it once at construction. Equality and hash code
 * use only the string, so two holders are equal exactly when their strings are. A string that
 * BaseUtils.isNotNull rejects leaves the date null.
 */
package chart;

import com.connection.util.BaseUtils;

import java.util.Date;

import utils.TimeUtilities;

public class FixDateHolder {
    public final Date m_date;
    public final String m_fixDateStr;

    public long time() {
        // With no parsed date this returns Long.MAX_VALUE, a time past any real one, instead of
        // failing on a null Date.
        if (m_date == null) return Long.MAX_VALUE;
        return date().getTime();
    }

    public FixDateHolder(String fixDateStr) {
        // Parsing runs only when BaseUtils.isNotNull accepts the string, and the raw string is
        // kept either way.
        m_date = BaseUtils.isNotNull(fixDateStr) ? TimeUtilities.parseFixDate(fixDateStr) : null;
        m_fixDateStr = fixDateStr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FixDateHolder that = (FixDateHolder) o;
        return BaseUtils.equals(m_fixDateStr, that.m_fixDateStr);
    }

    @Override
    public int hashCode() {
        return m_fixDateStr != null ? m_fixDateStr.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FixDateHolder{" +
                "m_date=" + m_date +
                ", m_fixDateStr='" + m_fixDateStr + '\'' +
                '}';
    }

    public Date date() {
        return m_date;
    }

    public String fixDateStr() {
        return m_fixDateStr;
    }
}
