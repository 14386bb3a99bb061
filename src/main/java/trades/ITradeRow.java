/*
 * Row view that exposes a trade together with its symbol, liquidation flag and position holder.
 */
package trades;

public interface ITradeRow {
  Trade trade();

  String getSymbol();

  boolean liquidationTrade();

  String extPosHolder();
}
