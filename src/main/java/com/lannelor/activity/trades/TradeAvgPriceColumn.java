/*
 * Shows the price string reported by the trade, right aligned, with a full header title, a short
 * title and one market data field.
 */
package com.lannelor.activity.trades;

import android.view.Gravity;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

public class TradeAvgPriceColumn extends BaseTradeColumn {

    public static final int WEIGTH = L.getInteger(R.integer.trade_avg_price_column_weight);

    public String shortTitle() {
        return L.getString(R.string.AVG_PX);
    }

    public TradeAvgPriceColumn() {
        super("t.ap", WEIGTH, Gravity.RIGHT, L.getString(R.string.AVG_PRICE));
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[] { 6 };
    }
    
    /**
     * Sorting uses this same text, because getTradeValueForSort keeps the base behaviour.
     */
    public String getTradeText(TradesTableRow row) {
        return row.trade().price();
    }
}
