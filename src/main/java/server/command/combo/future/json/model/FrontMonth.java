/*
 * Holds one front month's expiry and its back months. The list is stored as passed, not copied.
 */
package server.command.combo.future.json.model;

import java.util.List;

public class FrontMonth {

    public final long m_frontExpiry;
    public final List m_backMonths;

    public FrontMonth(long frontExpiry, List backMonths) {
        m_frontExpiry = frontExpiry;
        m_backMonths = backMonths;
    }

    public List backMonths() {
        return m_backMonths;
    }

    public long frontExpiry() {
        return m_frontExpiry;
    }
}
