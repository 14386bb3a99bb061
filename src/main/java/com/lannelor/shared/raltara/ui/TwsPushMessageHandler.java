package com.lannelor.shared.raltara.ui;

/**
 * Counts the push messages the user has not read yet; they come from the push service.
 */
public class TwsPushMessageHandler {
    private static final TwsPushMessageHandler s_instance = new TwsPushMessageHandler();

    private int m_unreadMessagesCount;

    public static TwsPushMessageHandler instance() {
        return s_instance;
    }

    public int unreadMessagesCount() {
        return m_unreadMessagesCount;
    }

    public boolean allMessagesRead() {
        return unreadMessagesCount() == 0;
    }
}
