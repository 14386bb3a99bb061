package com.lannelor.shared.raltara.ui;

import amc.table.BaseTableRow;

/**
 * Table row of one push message; the message itself identifies the row again after the screen is
 * recreated.
 */
public class TwsPushRow extends BaseTableRow {
    public final String m_pushMessage;

    public TwsPushRow(String pushMessage) {
        m_pushMessage = pushMessage;
    }

    public String pushMessage() {
        return m_pushMessage;
    }
}
