/*
 * Holds the display state of the attach-order section together with an optional order type. It is
 * saved as text and restored again: a lone status name, or "STATUS@key" when an order type is set.
 * toString writes that form and restoreStatus reads it back. The Status enum carries two flags,
 * whether the section is transformed and whether the attached order is expanded.
 */
package orders;

import utils.S;

public class AttachOrderDisplayStatus {
    public AttachOrderDisplayStatus.Status m_status;
    public OrderTypeToken m_orderType;

    public AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status status, OrderTypeToken orderType) {
        m_status = status;
        m_orderType = orderType;
    }

    public static AttachOrderDisplayStatus createStatus(OrderTypeToken orderType) {
        // Without an order type the controls are hidden; any order type gives the fully expanded
        // attached-order state.
        if (orderType == null) { return new AttachOrderDisplayStatus(Status.HIDDEN_CONTROLS, orderType); }
        return new AttachOrderDisplayStatus(Status.ATTACHED_ORDER, orderType);
    }

    /**
     * The input must not be null, because only IllegalArgumentException from an unknown status
     * name is caught; that case is logged and returns null.
     */
    public static AttachOrderDisplayStatus restoreStatus(String status) {
        try {
            if (status.contains("@")) {
                String[] parts = status.split("@");
                AttachOrderDisplayStatus.Status s = AttachOrderDisplayStatus.Status.valueOf(parts[0]);
                // split drops trailing empty strings, so "ATTACHED_ORDER@" has one part and gets
                // the NULL token instead of a lookup.
                if (parts.length < 2) {
                    return new AttachOrderDisplayStatus(s, OrderTypeToken.NULL);
                }
                return new AttachOrderDisplayStatus(s, OrderTypeToken.getByKey(parts[1]));
            } else {
                AttachOrderDisplayStatus.Status s = AttachOrderDisplayStatus.Status.valueOf(status);
                // Text without "@" restores a null order type, matching toString's plain status
                // form.
                return new AttachOrderDisplayStatus(s, null);
            }
        } catch (IllegalArgumentException e) {
            S.err("Could not restore AttachOrderDisplayStatus, invalid data: " + status);
            return null;
        }
    }

    public String toString() {
        // A null order type writes only the status name, so restoreStatus reads it back with a
        // null type.
        return m_orderType == null ? m_status.toString() : m_status + "@" + m_orderType.key();
    }

    public AttachOrderDisplayStatus.Status status() {
        return m_status;
    }

    public void status(AttachOrderDisplayStatus.Status status) {
        m_status = status;
    }

    public enum Status {
        HIDDEN_CONTROLS(false, false),
        DISPLAYED_CONTROLS(true, false),
        ATTACHED_ORDER(true, true);

        private boolean m_attachOrdersSectionTransformed;
        private boolean m_attachOrderExpanded;

        private Status(boolean m_attachOrdersSectionTransformed, boolean attachOrderExpanded) {
            this.m_attachOrdersSectionTransformed = m_attachOrdersSectionTransformed;
            m_attachOrderExpanded = attachOrderExpanded;
        }

        public boolean attachOrderExpanded() {
            return m_attachOrderExpanded;
        }

        public boolean attachOrdersSectionTransformed() {
            return m_attachOrdersSectionTransformed;
        }
    }
}
