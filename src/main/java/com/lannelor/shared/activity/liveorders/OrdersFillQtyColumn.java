/*
 * Column that shows filled quantity against order size and can sort by either one. Each sort
 * request on it steps the sub-field through FILL, QTY and NONE. getValueForSort returns the
 * matching number as a Double, or null when no sub-field is chosen or the value is missing.
 */
package com.lannelor.shared.activity.liveorders;

import amc.table.BaseTableRow;
import amc.util.TwsColor;

import android.view.Gravity;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.ICompositeColumn;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orders.OrderDataRecord;

public class OrdersFillQtyColumn extends BaseOrdersColumn implements ICompositeColumn {

    public static final int WEIGTH = L.getInteger( R.integer.orders_fill_column_weight);
    public static final int GREEN = TwsColor.getColorFromRGB(30, 255, 0);
    public static final int ORANGE = TwsColor.getColorFromRGB(252, 130, 0);
   
    public enum FILL_QTY_SORT {
        NONE,
        QTY,
        FILL, 
    };
    
    /**
     * Step order used by changeSortField; with NONE last, the third step leaves the column
     * unsorted.
     */
    public static final List<FILL_QTY_SORT> SUB_FIELDS_SORT_ORDER = new ArrayList<FILL_QTY_SORT>( Arrays.asList(
        FILL_QTY_SORT.FILL,
        FILL_QTY_SORT.QTY,
        FILL_QTY_SORT.NONE
    ));  
    
    public FILL_QTY_SORT m_sortField = FILL_QTY_SORT.NONE;  
    
    public OrdersFillQtyColumn() {
        super("o.qt", WEIGTH, Gravity.RIGHT, L.getString(R.string.FILL_QUANTITY));
        sorter(Sorter.DOUBLE_SORTER);
    }
    
    @Override
    public String shortTitle() {
        return L.getString(R.string.FILL_QTY);
    }
    
    @Override
    public boolean notSorted() {
        return m_sortField == null || m_sortField == FILL_QTY_SORT.NONE;
    }

    @Override
    public void resetSort() {
        m_sortField = FILL_QTY_SORT.NONE;
    }

    /**
     * Orders with status Filled show only the filled amount. Others show filled/size, for example
     * 3/10, and a null part is left empty, giving /10 when cumFill is null.
     */
    @Override
    public String getOrderText(LiveOrderRow row) {
        OrderDataRecord rec = row.record(); 
        String text;
        if (BaseUtils.equals("Filled", rec.orderStatus())) {
            text = rec.cumFill() != null ? String.valueOf(rec.cumFill()) : "";
        } else {
            text = (rec.cumFill() != null ? String.valueOf(rec.cumFill()) : "") + "/" + (rec.size() != null ? String.valueOf(rec.size()) : "");
        }
        return text;
    }
    
    /**
     * Moves to the next entry and wraps around. NONE sits at index 2, so 2 + 1 = 3 reaches the
     * size and wraps to 0, which is FILL. A null field has index -1 and so also starts at FILL.
     */
    @Override
    public void changeSortField() {
        int newIndex = SUB_FIELDS_SORT_ORDER.indexOf(m_sortField) + 1;
        if (newIndex >= SUB_FIELDS_SORT_ORDER.size()) {
            newIndex = 0;
        }
        m_sortField = SUB_FIELDS_SORT_ORDER.get(newIndex);
    }

    @Override
    public boolean isCompositeSortingSupported() {
        return true;
    }
    
    @Override
    public Object getValueForSort(BaseTableRow row) {
        OrderDataRecord rec = ((LiveOrderRow)row).record();
        if ( m_sortField == FILL_QTY_SORT.FILL ) {
            return rec.cumFill() != null ?  Double.valueOf(rec.cumFill().doubleValue()) : null;
        } else if ( m_sortField == FILL_QTY_SORT.QTY ) {
            return rec.size() != null ?  Double.valueOf(rec.size().doubleValue()) : null;
        }
        return null;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("OrdersFillQtyColumn [sort field="+ m_sortField +"]").toString();
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[0];
    }

}
