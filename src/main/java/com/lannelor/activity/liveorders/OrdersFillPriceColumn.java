/*
 * Right-aligned price column that shows each live order's average fill price and sorts on double
 * values. Cell text is formatted through PriceRenderer with the same string getOrderText returns.
 */
package com.lannelor.activity.liveorders;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.liveorders.BaseOrdersColumn;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.sort.Sorter;

import mktdata.MktDataField;

public class OrdersFillPriceColumn extends BaseOrdersColumn {

    public static final int WEIGTH = L.getInteger( R.integer.orders_fill_price_column_weight );

    public OrdersFillPriceColumn() {
        super( "o.fp", WEIGTH, Gravity.RIGHT, L.getString( R.string.PRICE ) );
        sorter( Sorter.DOUBLE_SORTER );
    }

    /**
     * Requests AVERAGE_PRICE market data for this column.
     */
    @Override
    public Integer[] getMktDataField() {
        return new Integer[] {
            MktDataField.AVERAGE_PRICE
        };
    }

    @Override
    public String getOrderText( final LiveOrderRow orderRow ) {
        // Returns null when the row has no record; otherwise it returns the record's avgPrice
        // string.
        return orderRow.record() != null ? orderRow.record().avgPrice() : null;
    }

    @Override
    public Object getValueForSort( final BaseTableRow row ) {
        // Uses getDoubleForSort so that sort values match the DOUBLE_SORTER set in the
        // constructor.
        return getDoubleForSort( row );
    }

    @Override
    public ViewHolder createViewHolder( final View view ) {
        final int cellResourceId = cellResourceId();
        return new OrderViewHolder( view, cellResourceId, weight() ) {
            @Override
            public void update( final int rowIndex, final BaseTableRow row ) {
                super.update( rowIndex, row );
                // The cast is unconditional, so every row bound here must be a LiveOrderRow.
                // PriceRenderer then receives the row, the text view and this column's text.
                final LiveOrderRow orderRow = ( LiveOrderRow ) row;
                PriceRenderer.prepare( orderRow, textView(), OrdersFillPriceColumn.this.getOrderText( orderRow ) );
            }
        };
    }
}
