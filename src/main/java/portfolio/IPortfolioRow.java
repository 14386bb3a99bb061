/*
 * Accessors describing one portfolio row: symbol, description, exchange text for display,
 * position, security type, leg status and holder.
 */
package portfolio;

import android.content.Context;

import contract.SecType;

public interface IPortfolioRow {
    String getDescription();

    CharSequence getExchangeForDisplay(Context ctx);

    String getExchangeOrListingExchange();

    String getSymbolStr();

    boolean isLeg();

    Position position();

    String directedExchange();

    SecType secType();

    String extPosHolder();
}
