/*
 * Callback that receives a parsed trades reply, or an error message on failure.
 */
package trades;

public interface ITradesProcessor {
    void onTrades(TradesReplyMessage reply);

    void fail(String errMsg);
}
