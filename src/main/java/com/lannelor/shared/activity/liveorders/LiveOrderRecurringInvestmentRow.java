/*
 * A live-orders row with no order record or parent, holding recurring investment data and a
 * separate contract record, which data() and contractRecord() return.
 */
package com.lannelor.shared.activity.liveorders;

import com.lannelor.shared.recurringinvestment.RecurringInvData;

import control.Record;

public class LiveOrderRecurringInvestmentRow extends LiveOrderRow {

    public final RecurringInvData m_recInvData;
    public final Record m_record;

    public LiveOrderRecurringInvestmentRow(RecurringInvData recInvData, Record record) {
        super(null, null);
        m_recInvData = recInvData;
        m_record = record;
    }

    public Record contractRecord() {
        return m_record;
    }

    public RecurringInvData data() {
        return m_recInvData;
    }
}
