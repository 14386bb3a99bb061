/*
 * Adapter contract: reload the shown page and expose the QuotePage being displayed.
 */
package com.lannelor.shared.activity.quotes;

public interface IQuotesAdapter {
    void reloadCurrentPage();

    public QuotePage page();
}
