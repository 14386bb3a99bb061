/*
 * Shows a trade's side as its short action name, right aligned in its own cell layout, with the
 * text colored by the row's side color. Sorting uses the raw side string through the string
 * sorter, and the column requests one market data field.
 */
package com.lannelor.activity.trades;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.sort.Sorter;

import control.Side;

import trades.Trade;

public class TradeActionColumn extends BaseTradeColumn {

    /**
     * The weight comes from an integer resource and is read once when the class loads.
     */
    public static final int WEIGTH = L.getInteger(R.integer.trade_action_column_weight);
    
    public TradeActionColumn() {
        super("t.ac", WEIGTH, Gravity.RIGHT, L.getString(R.string.ACTION));

        cellLayoutId(R.layout.trade_row_action_column);
        cellResourceId(R.id.action_text_field);
        sorter(Sorter.STRING_SORTER);
    }
    
    @Override
    public Integer[] getMktDataField() {
        return new Integer[] { 2 };
    }

    public String getTradeText(TradesTableRow row) {
        final Trade trade = row.trade();
        Side side = null;
        // A missing trade or side gives null text; otherwise the raw side value maps through
        // Side.get to its short action name.
        if ((trade != null) && (trade.side() != null) ) {
            side = Side.get(trade.side());
        }
        return side != null ? side.tradeActionNameShort() : null;
    }
    
    /**
     * Sorts on the raw side value, not the display name. A missing trade or side sorts as null.
     */
    public Object getTradeValueForSort(TradesTableRow row) {
        final Trade trade = row.trade();
        return (trade != null && trade.side() != null) ? trade.side().toString() : null;
    }

    public ViewHolder createViewHolder(final View convertView) {
        final int cellResId = cellResourceId();
        // The color is set only for trade rows that have a trade; other rows keep whatever color
        // the text view already had.
        return new TradeViewHolder(convertView, cellResId, weight()) {
            public void update(final BaseTableRow row) {
                super.update(row);
                if (row instanceof TradesTableRow) {
                    TradesTableRow tradesTableRow = (TradesTableRow)row;
                    if (tradesTableRow.trade() != null) {
                        int tradeColor = tradesTableRow.getSideColor(convertView.getContext());
                        textView().setTextColor(tradeColor);
                    }
                }
            }
        };
    }
}
