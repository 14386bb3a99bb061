/*
 * Holds one back month: its expiry, its description, and the contracts built from its contract
 * messages. The list is stored as passed.
 */
package server.command.combo.future.json.model;

import java.util.List;

public class BackMonth {

    public final List m_contracts;
    public final String m_description;
    /**
     * Boxed, though BackMonthMessage passes an autoboxed primitive, so values built there are
     * never null.
     */
    public final Long m_backExpiry;

    public BackMonth(List contracts, String description, Long backExpiry) {
        m_contracts = contracts;
        m_description = description;
        m_backExpiry = backExpiry;
    }

    public Long backExpiry() {
        return m_backExpiry;
    }

    public List contracts() {
        return m_contracts;
    }

    public String description() {
        return m_description;
    }
}
