/*
 * Table row pairing a recurring investment, fixed at construction, with a record that setRecord
 * can replace later.
 */
package com.lannelor.activity.recurringinvesttment;

import amc.table.BaseTableRow;

import com.lannelor.shared.recurringinvestment.RecurringInvData;

import control.Record;

final public class RecurringInvestmentTableRow extends BaseTableRow
{
    public final RecurringInvData recurringInvestment;
    /**
     * Public and mutable; getRecord returns whatever was last stored, including null.
     */
    public Record record;

    public RecurringInvestmentTableRow(RecurringInvData recurringInvestment, Record record)
    {
        this.recurringInvestment = recurringInvestment;
        this.record = record;
    }

    public final Record getRecord()
    {
        return this.record;
    }

    final public RecurringInvData getRecurringInvestment()
    {
        return this.recurringInvestment;
    }

    public final void setRecord(Record record)
    {
        this.record = record;
    }
}
