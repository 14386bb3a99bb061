package com.lannelor.shared.gcm;

/** Whether push notifications can be had on this device, and if not, why */
public class GcmAvailability {
    private final boolean m_available;
    private final String m_reason;

    public GcmAvailability(boolean available, String reason) {
        m_available = available;
        m_reason = reason;
    }

    public boolean available() {
        return m_available;
    }

    public String reason() {
        return m_reason;
    }
}
