/*
 * Table column that shows a Buy or Sell label for each live order, tinted by the row's side
 * colour. It needs no market data fields and sorts on the label text.
 */
package com.lannelor.activity.liveorders;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.liveorders.BaseOrdersColumn;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.sort.Sorter;

import control.Side;

public class OrdersActionColumn extends BaseOrdersColumn {

    public static final int WEIGTH = L.getInteger( R.integer.orders_action_column_weight );

    public OrdersActionColumn() {
        // Column id "o.ac", right-aligned, with the ACTION string as header and the weight taken
        // from a resource.
        super( "o.ac", WEIGTH, Gravity.RIGHT, L.getString( R.string.ACTION ) );
        sorter( Sorter.STRING_SORTER );
    }

    @Override
    public Integer[] getMktDataField() {
        // An empty array, because the label comes from the order's side rather than from market
        // data.
        return new Integer[ 0 ];
    }

    @Override
    public String getOrderText( final LiveOrderRow orderRow ) {
        final Character side = orderRow.side();
        // Rows without a side render as an empty string instead of failing in Side.get.
        if ( side == null ) {
            return "";
        }
        return L.getString( Side.get( side ).isBuySide() ? R.string.BUY : R.string.SELL );
    }

    @Override
    public ViewHolder createViewHolder( final View view ) {
        final int cellResourceId = cellResourceId();
        // Extends the base order holder: after the normal text update, LiveOrderRow cells take the
        // colour from getSideColor, and any other row keeps its existing colour.
        return new OrderViewHolder( view, cellResourceId, weight() ) {

            @Override
            public void update( final int rowIndex, final BaseTableRow row ) {
                super.update( rowIndex, row );
                if ( row instanceof LiveOrderRow ) {
                    textView().setTextColor( ( ( LiveOrderRow ) row ).getSideColor( view.getContext() ) );
                }
            }
        };
    }
}
