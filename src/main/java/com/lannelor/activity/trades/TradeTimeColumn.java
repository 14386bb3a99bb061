/*
 * Left-aligned trade time column with key "t.tm" that sorts as strings, uses its own header and
 * cell layouts, and shows the row's time text.
 */
package com.lannelor.activity.trades;

import android.view.Gravity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;

public class TradeTimeColumn extends BaseTradeColumn {

    public static final int WEIGHT = L.getInteger(R.integer.trade_time_column_weight);

    public TradeTimeColumn() {
        super("t.tm", WEIGHT, Gravity.LEFT, L.getString(R.string.TIME));
        sorter(Sorter.STRING_SORTER);
        headerCellLayoutId(R.layout.table_header_cell);
        cellLayoutId(R.layout.time_cell_trades);
    }

    @Override
    public String getTradeText(TradesTableRow row) {
        // Sorting uses this string, so the order follows the text of the time, not a parsed time
        // value.
        return row.getTradeTimeHMS();
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{4};
    }
}
