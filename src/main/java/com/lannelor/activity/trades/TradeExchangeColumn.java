/*
 * Table column with key "t.ex", aligned right, that shows the trade's exchange; the header uses
 * the short EXCH label while columnName gives the full name.
 */
package com.lannelor.activity.trades;

import android.view.Gravity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

public class TradeExchangeColumn extends BaseTradeColumn {

    public static final int WEIGTH = L.getInteger(R.integer.trade_exchange_column_weight);

    public TradeExchangeColumn() {
        super("t.ex", WEIGTH, Gravity.RIGHT, L.getString(R.string.EXCH));
    }

    @Override
    public String getTradeText(TradesTableRow row) {
        return row.trade().exchange();
    }

    @Override
    public Integer[] getMktDataField() {
        // Market data field 10 is the only one this column asks for.
        return new Integer[]{10};
    }

    @Override
    public String columnName() {
        return L.getString(R.string.EXCHANGE);
    }
}
