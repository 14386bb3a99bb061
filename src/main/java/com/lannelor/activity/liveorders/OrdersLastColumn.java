/*
 * Shows a right-aligned orders table column with the last price from each row's order record,
 * sorted as a number. It asks for last-price and ticker market data. Its view holder first writes
 * the price text through PriceRenderer. It then adds a tick-direction mark placed TICK_X_OFFSET
 * pixels across, and only after that runs the base holder's update.
 */
package com.lannelor.activity.liveorders;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.liveorders.BaseOrdersColumn;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.sort.Sorter;

import mktdata.MktDataField;

import orders.OrderDataRecord;

public class OrdersLastColumn extends BaseOrdersColumn {
    /**
     * Both constants are read from resources once, when the class loads, so every instance shares
     * the same weight and offset.
     */
    public static final int WEIGHT = L.getInteger(R.integer.orders_last_column_weight);
    public static final int TICK_X_OFFSET = L.getDimensionPixels(R.dimen.orders_last_column_tick_offset);
    
    public OrdersLastColumn() {
        super("o.lst", WEIGHT, Gravity.RIGHT, L.getString(R.string.LAST));
        sorter(Sorter.DOUBLE_SORTER);
    }

    @Override
    public String getOrderText(LiveOrderRow row) {
        final OrderDataRecord record = row.record();
        // A row with no order record yields null, and that null is what PriceRenderer.prepare
        // receives as the text.
        return (record != null) ? record.lastPrice() : null;
    }

    @Override
    public Object getValueForSort(final BaseTableRow row) {
        return getDoubleForSort(row);
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{
            MktDataField.LAST_PRICE,
            MktDataField.TICKER
        };
    }

    @Override
    public ViewHolder createViewHolder(final View view) {
        final int cellResourceId = cellResourceId();
        return new OrderViewHolder(view, cellResourceId, weight()) {
            @Override
            public void update(final BaseTableRow row) {
                final TextView textView = textView();
                final LiveOrderRow liveRow = (LiveOrderRow)row;
                PriceRenderer.prepare(liveRow, textView, OrdersLastColumn.this.getOrderText(liveRow));
                final OrderDataRecord orderRec = liveRow.record();
                PriceRenderer.prepareTickDecorationIfNeeded(
                    textView,
                    (orderRec != null) ? orderRec.tickerDirection() : 0,
                    TICK_X_OFFSET
                );
                // The base update runs last, after the price text and tick mark have been set.
                super.update(row);
            }
        };
    }
}
