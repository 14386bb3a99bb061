/*
 * Holds a URL, a quantity, a message and a link caption, with one shared sentinel for a failed or
 * unknown lookup.
 */
package cqe;

public class PendingTaskDescriptor {
    public static PendingTaskDescriptor FAILED_OR_UNKNOWN = new PendingTaskDescriptor("FAILED_OR_UNKNOWN", -1, "FAILED_OR_UNKNOWN", null);

    public final String m_URL;
    public final int m_qty;
    public final String m_message;
    public final String m_linkCaption;

    public PendingTaskDescriptor(String URL, int qty, String message, String linkCaption) {
        m_URL = URL;
        m_qty = qty;
        m_message = message;
        m_linkCaption = linkCaption;
    }

    public String URL() {
        return m_URL;
    }

    /**
     * Compares identity, so a separately built descriptor with the same values as the sentinel
     * still counts as valid.
     */
    public boolean isValid() {
        return this != FAILED_OR_UNKNOWN;
    }

    public String linkCaption() {
        return m_linkCaption;
    }

    public String message() {
        return m_message;
    }

    public int qty() {
        return m_qty;
    }
}
