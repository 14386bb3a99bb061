/*
 * Immutable value pairing a char code with an int style id. Equality and hashing both use both
 * fields, so instances behave correctly as map keys or set members.
 */
package com.lannelor.shared.util;

public final class ApplicationThemeOverlay {
    public final char m_code;
    public final int m_styleId;

    public ApplicationThemeOverlay(char c, int i) {
        m_code = c;
        m_styleId = i;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ApplicationThemeOverlay)) return false;
        ApplicationThemeOverlay applicationThemeOverlay = (ApplicationThemeOverlay) other;
        if (m_code != applicationThemeOverlay.m_code) return false;
        return m_styleId == applicationThemeOverlay.m_styleId;
    }

    public final char getM_code() {
        return m_code;
    }

    public final int getM_styleId() {
        return m_styleId;
    }

    public int hashCode() {
        // Combines the fields as 31 * code + styleId; for example, ('a', 5) gives 97 * 31 + 5 =
        // 3012.
        return (Character.hashCode(m_code) * 31) + Integer.hashCode(m_styleId);
    }

    public String toString() {
        return "ApplicationThemeOverlay(m_code=" + m_code + ", m_styleId=" + m_styleId + ')';
    }
}
