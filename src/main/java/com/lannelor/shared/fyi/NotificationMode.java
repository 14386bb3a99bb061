package com.lannelor.shared.fyi;

import com.connection.util.BaseUtils;

/** The lists of the notification screen; the code name travels in intents */
public enum NotificationMode {
    FYI("fyi"),
    BULLETIN("bulletin"),
    TWS_PUSH("tws_push");

    private final String m_codeName;

    NotificationMode(String codeName) {
        m_codeName = codeName;
    }

    public String codeName() {
        return m_codeName;
    }

    /** null when no mode has the code name */
    public static NotificationMode getByCodeName(String codeName) {
        for (NotificationMode mode : values()) {
            if (BaseUtils.equals(mode.codeName(), codeName)) {
                return mode;
            }
        }
        return null;
    }
}
