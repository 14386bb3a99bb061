/*
 * Quotes adapter that, after each row change, copies a contract clarification type from the row's
 * record into the subscription and then refreshes the fake row as well.
 */
package com.lannelor.activity.quotes;

import amc.table.BaseTableRow;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.activity.quotes.IQuotesTableRowListener;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.connection.util.BaseUtils;

import control.Record;

abstract public class BaseIntQuotesAdapter extends QuotesAdapter {
    @Override
    public void notifyChange(BaseTableRow row) {
        // Casts every row to QuotesTableRow, so any other row type fails with ClassCastException.
        notifyChange( (QuotesTableRow) row);
    }

    public BaseIntQuotesAdapter(final IBaseFragment fragment,
            QuotePage page,
            boolean regularRow,
            IQuotesTableRowListener listener,
            QuotesSubscription subscription,
            String xmlTag) {
        super(fragment, page, regularRow, listener, subscription, xmlTag);
    }

    public BaseIntQuotesAdapter(final IBaseFragment fragment,
            QuotePage page,
            boolean regularRow,
            IQuotesTableRowListener listener,
            QuotesSubscription subscription,
            int contextMenuRowHeight,
            int configRowHeight,
            int configRowPadding,
            String xmlTag) {
        super(fragment, page, regularRow, listener, subscription, contextMenuRowHeight, configRowHeight, configRowPadding, xmlTag);
    }

    public void notifyChange( QuotesTableRow row) {
        // The row itself is notified first, so the base adapter has handled it before the
        // subscription is updated.
        super.notifyChange(row);
        Record record = row.getRecord();
        if (record != null) {
            final String newType = record.contractClarificationType();
            // Only types that BaseUtils.isNotNull accepts are stored; otherwise the subscription
            // keeps its previous value and the fake row is not refreshed.
            if (BaseUtils.isNotNull(newType)) {
                subscription().contractClarificationType( newType);
                // refresh the fake row as well
                super.notifyChange( fakeRow());
            }
        }
    }
}
