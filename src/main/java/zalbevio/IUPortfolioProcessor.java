/*
 * Receives portfolio replies wrapped as ZalbeVioReplyMessage: full updates, totals-only updates
 * and failures.
 */
package zalbevio;

public interface IUPortfolioProcessor {
    void onPortfolio(ZalbeVioReplyMessage m);
    void onPortfolioTotals(ZalbeVioReplyMessage m);
    void fail(String msg, ZalbeVioReplyMessage m);
}
