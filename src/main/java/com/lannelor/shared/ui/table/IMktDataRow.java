/*
 * Defines the contract and exchange details a market-data row exposes: contract id, exchange
 * names, security type, combo legs, symbol text and a display form of the exchange.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;

import contract.ConidEx;

public interface IMktDataRow {
    ConidEx conidEx();

    String exchange();

    String directedExchange();

    String extPosHolder();

    String secType();
    
    boolean containsComboLegs();

    String getSymbolOnlyString();

    CharSequence getExchangeForDisplay(Context ctx);
}
