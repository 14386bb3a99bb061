/*
 * Left-aligned instrument column with key "t.sy" that sorts as strings and shows the row's symbol
 * in a custom cell layout, with a second text view showing the trade's exchange or listing
 * exchange.
 */
package com.lannelor.activity.trades;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.connection.util.BaseUtils;

import contract.SecType;

import trades.Trade;

public class TradeSymbolColumn extends BaseTradeColumn {

    public static final int WEIGHT = L.getInteger(R.integer.trade_symbol_column_weight);

    public TradeSymbolColumn() {
        super("t.sy", WEIGHT, Gravity.LEFT, L.getString(R.string.INSTRUMENT));
        cellLayoutId(R.layout.contract_and_addinfo_trades_new);
        cellResourceId(R.id.SYMBOL);
        sorter(Sorter.STRING_SORTER);
    }

    @Override
    public String getTradeText(TradesTableRow row) {
        // Returns null when the row has no symbol.
        String text = null;

        CharSequence symbol = row.getSymbol();
        if (symbol != null) {
            text = symbol.toString();
        }

        return text;
    }

    @Override
    public Integer[] getMktDataField() {
        // Asks for four market data fields for this column.
        return new Integer[]{1, 15, 16, 19};
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        int cellResourceId = cellResourceId();
        // The ADD_INFO view is looked up once per cell view and captured by the holder, so each
        // update writes to the same view.
        final TextView addInfo = view.findViewById(R.id.ADD_INFO);

        return new TradeViewHolder(view, cellResourceId, weight()) {
            @Override
            public void update(BaseTableRow row) {
                super.update(row);
                // Starts empty and is set on every update, so a reused view never keeps an
                // exchange left over from an earlier row.
                String additionalInfoText = "";

                if (row instanceof TradesTableRow) {
                    Trade trade = ((TradesTableRow) row).trade();
                    if (trade != null) {
                        String exchange = trade.getExchangeOrListingExchange();
                        boolean cash = SecType.CASH.key().equals(trade.secType());
                        if (BaseUtils.isNotNull(exchange)) {
                            additionalInfoText = exchange;
                        }
                        // CASH trades always show no exchange, even when one is known.
                        if (cash) {
                            additionalInfoText = "";
                        }
                    }
                }

                addInfo.setText(additionalInfoText);
            }
        };
    }
}
