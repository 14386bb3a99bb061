/*
 * Callback for counter values, whose fail hook does nothing by default.
 */
package portfolio;

public interface IRecentQuoteCountersProcessor {
    void onCounterValues(RecentQuoteCountersCommand.CounterValuesHolder holder);

    default void fail(String tag) {
    }
}
