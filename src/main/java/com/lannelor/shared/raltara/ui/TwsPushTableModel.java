package com.lannelor.shared.raltara.ui;

import amc.table.ListState;

import com.lannelor.shared.ui.table.BaseTableModel;

/**
 * Push messages table. The messages come from TwsPushMessageHandler, which keeps only the count of
 * unread ones, so the table lists no message rows and shows the "no data" text.
 */
public class TwsPushTableModel extends BaseTableModel {
    public boolean m_expandLatestUnreadMessage;

    public TwsPushTableModel() {
        super(null);
    }

    @Override
    public void subscribeData() {
        listState(rows().isEmpty() ? ListState.EMPTY : ListState.LOADED, null);
        fireTableChanged();
        // Rows are newest first, so the latest unread message is the first row.
        if (m_expandLatestUnreadMessage && !rows().isEmpty() && adapter() != null
                && !TwsPushMessageHandler.instance().allMessagesRead()) {
            m_expandLatestUnreadMessage = false;
            adapter().expandRow(0);
        }
    }

    public void expandLatestUnreadMessage(boolean expand) {
        m_expandLatestUnreadMessage = expand;
    }

    @Override
    public String loggerName() {
        return "TwsPushTableModel";
    }
}
