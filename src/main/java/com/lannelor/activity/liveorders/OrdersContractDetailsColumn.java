/*
 * Symbol column for live orders. It uses a layout with extra info and sorts by the order's
 * contract sort key when one exists. Its view holder indents child orders by a gap whose width
 * grows with the row's child shift level.
 */
package com.lannelor.activity.liveorders;

import amc.table.BaseTableRow;

import android.view.View;
import android.view.ViewGroup;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.liveorders.ChildOrderShiftViewHolder;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.SymbolColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.connection.util.BaseUtils;

public class OrdersContractDetailsColumn extends SymbolColumn {

    /**
     * Column weight read from an integer resource.
     */
    public static final int WEIGHT = L.getInteger( R.integer.orders_contracct_det_column_weight );

    public OrdersContractDetailsColumn() {
        super( "o.sy", WEIGHT );
        // Swaps in the live orders layout, which must contain child_order_left_gap for
        // OrdersSymbolViewHolder to find.
        cellLayoutId( R.layout.live_orders_contract_and_addinfo_new );
    }

    @Override
    public Object getValueForSort( final BaseTableRow row ) {
        // A present contract sort key wins; otherwise sorting falls back to the symbol column's
        // own value. Every row must be a LiveOrderRow or the cast fails.
        final String sortKey = ( ( LiveOrderRow ) row ).contractSortKey();
        if ( BaseUtils.isNotNull( sortKey ) ) {
            return sortKey;
        }
        return super.getValueForSort( row );
    }

    @Override
    public ViewHolder createViewHolder( final View view ) {
        return new OrdersSymbolViewHolder( view );
    }

    /**
     * Adds the left gap view on top of the symbol holder; it is looked up once at construction.
     */
    public static final class OrdersSymbolViewHolder extends SymbolViewHolder {

        // view placed as child order left gap
        public final View m_leftGap;

        public OrdersSymbolViewHolder( final View view ) {
            super( view );
            m_leftGap = view.findViewById( R.id.child_order_left_gap );
        }

        @Override
        public void update( final int rowIndex, final BaseTableRow row ) {
            super.update( rowIndex, row );

            if ( row instanceof LiveOrderRow ) {
                final LiveOrderRow orderRow = ( LiveOrderRow ) row;
                // The level comes from the row, and rows that are not LiveOrderRow leave the gap
                // as it was.
                final int childShiftLevel = orderRow.childShiftLevel();

                if ( childShiftLevel == 0 ) {
                    // GONE hides the gap and frees its space, so top-level orders line up with the
                    // column edge.
                    m_leftGap.setVisibility( View.GONE );
                } else {
                    final ViewGroup.LayoutParams layoutParams = m_leftGap.getLayoutParams();
                    // The width comes from ChildOrderShiftViewHolder.calculateShiftGap for this
                    // level. Setting the params back is needed for the new width to take effect.
                    layoutParams.width = ChildOrderShiftViewHolder.calculateShiftGap( childShiftLevel );
                    m_leftGap.setLayoutParams( layoutParams );
                    m_leftGap.setVisibility( View.VISIBLE );
                }
            }
        }
    }
}
