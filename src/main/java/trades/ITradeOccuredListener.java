/*
 * Listener notified, with no arguments, when a trade has occurred.
 */
package trades;

public interface ITradeOccuredListener {
  void tradeOccured();
}
