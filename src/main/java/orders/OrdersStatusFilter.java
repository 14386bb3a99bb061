/*
 * Status filter for orders requests: each value holds the string sent as the status tag and
 * whether to send it at all, so NONE adds no tag. buildSpecificFilter picks LIVE or ALL from an
 * AllowedFeatures flag.
 */
package orders;

import control.AllowedFeatures;

public enum OrdersStatusFilter {
    NONE("NONE", false),
    ALL("ALL", true),
    LIVE("LIVE", true);

    OrdersStatusFilter(final String value, final boolean shouldSend) {
        m_value = value;
        m_shouldSend = shouldSend;
    }

    public static OrdersStatusFilter buildSpecificFilter() {
        return AllowedFeatures.useHsbcUi() ? LIVE : ALL;
    }

    public static boolean showAll(final OrdersStatusFilter value) {
        return value == ALL;
    }

    private final String m_value;
    private final boolean m_shouldSend;

    public boolean shouldSend() {
        return m_shouldSend;
    }

    public String value() {
        return m_value;
    }
}
