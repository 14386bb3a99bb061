/*
 * Table column with key "t.qt", aligned right, that shows a trade's quantity and picks between the
 * formatted size and the raw size based on the row's side.
 */
package com.lannelor.activity.trades;

import android.view.Gravity;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import control.Side;

public class TradeQtyColumn extends BaseTradeColumn {

    public static final int WEIGTH = L.getInteger(R.integer.trade_qty_column_weight);

    public TradeQtyColumn() {
        super("t.qt", WEIGTH, Gravity.RIGHT, L.getString(R.string.QTY_));
    }

    @Override
    public String getTradeText(TradesTableRow row) {
        String result;

        Side side = row.side();
        String formattedSize = row.trade().formattedSize();
        // The formatted size is used only for an investment side with a non-null formatted size; a
        // null side or any other side falls back to the raw size.
        if (BaseUtils.isNotNull(formattedSize) && side != null && side.isInvestmentSide()) {
            result = formattedSize;
        }
        else {
            result = row.trade().size();
        }
        return result;
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{5};
    }

    @Override
    public String columnName() {
        return L.getString(R.string.QUANTITY);
    }

}
