/*
 * Callback that receives either one parsed trade-detail record or a failure message.
 */
package trades;

public interface ITradeDetailsProcessor {
    void onTradeDetails(Trade tradeDetail);

    void fail(String errMsg);
}
