/*
 * Supplies the adapter, page tracker and subscription for quotes; a provider counts as able to
 * provide quotes unless it overrides canProvideQuotes.
 */
package com.lannelor.shared.activity.quotes;

public interface IQuotesProvider {

    default boolean canProvideQuotes() {
        return true;
    }

    IQuotesAdapter getIQuotesAdapter();

    QuotesPageTracker pageTracker();

    IQuotesSubscription quotesSubscription();
}
