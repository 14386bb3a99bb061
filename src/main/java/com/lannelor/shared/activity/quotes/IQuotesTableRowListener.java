/*
 * Callbacks for changes across the whole adapter and for a single row's record changing.
 */
package com.lannelor.shared.activity.quotes;

public interface IQuotesTableRowListener {
    void onAdapterChanged();
    void onRecordChanged(QuotesTableRow row);
}
