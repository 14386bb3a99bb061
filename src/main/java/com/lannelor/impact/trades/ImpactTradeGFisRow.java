/*
 * Marks a non-trade attribution row as auxiliary, with order value 2, for the trades list.
 */
package com.lannelor.impact.trades;

import com.lannelor.activity.trades.TradesTableRow;

/**
 * Row model for GFIS attribution string.
 */
public final class ImpactTradeGFisRow extends TradesTableRow.NonTradeRow {
    @Override
    public boolean auxiliary() {
        return true;
    }

    @Override
    public int orderInt() {
        return 2;
    }
}
