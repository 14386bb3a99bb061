/*
 * Defines a configurable table column for live orders whose cell text comes from the abstract
 * getOrderText. Each row gets an OrderViewHolder that reads the text only for LiveOrderRow rows
 * that have a record, applies the column's alignment, and passes extra width on to fixed-width
 * text views. Sorting reuses the same text unless getOrderValueForSort is overridden.
 */
package com.lannelor.shared.activity.liveorders;

import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.FixedColumnTextView;
import com.lannelor.shared.ui.table.FixedColumnTextViewHolder;
import com.lannelor.shared.ui.table.IExtraWidthSupport;
import com.lannelor.shared.ui.table.IMktDataColumn;
import com.lannelor.shared.ui.table.ViewHolder;

import utils.NumberUtils;

public abstract class BaseOrdersColumn extends Column implements IMktDataColumn {

    public BaseOrdersColumn(String title, int weight, int align, String toBeStringified) {
        // Every subclass uses R.id.COLUMN_0 as its cell id, and the single string is wrapped in a
        // one-element array.
        super(title, weight, align, R.id.COLUMN_0, new String[] {toBeStringified});
        Column.configurable(this);
    }

    /**
     * Inner (non-static) so it can call the owning column's getOrderText and align().
     */
    public class OrderViewHolder extends FixedColumnTextViewHolder implements IExtraWidthSupport {

        public OrderViewHolder(View row, int cellResourceId, int weight) {
            super(row, cellResourceId, weight);
        }

        @Override
        public String getText(BaseTableRow td) {
            // Stays null for rows that are not LiveOrderRow or that have no record, such as the
            // record-less placeholder rows.
            String value = null;
            if(td instanceof LiveOrderRow) {
                LiveOrderRow row = (LiveOrderRow)td;
                if(row.record() != null) {
                    value = getOrderText(row);
                }
            }
            return value;
        }

        @Override
        public void update(BaseTableRow data) {
            super.update(data);
            textView().setGravity(align());
        }

        @Override
        public void extraWidth(int extraWidth) {
            TextView tv = textView();
            if(tv instanceof FixedColumnTextView) {
                ((FixedColumnTextView)tv).extraWidth(extraWidth);
            }
        }
    }

    public abstract String getOrderText(LiveOrderRow row);

    /**
     * The default sort key is the display text itself; override to return a different key.
     */
    public Object getOrderValueForSort(LiveOrderRow row) {
        return getOrderText(row);
    }

    @Override
    public ViewHolder createViewHolder(View row) {
        int cellResourceId = cellResourceId();
        return new OrderViewHolder(row, cellResourceId, weight());
    }

    @Override
    public Object getValueForSort(BaseTableRow row) {
        Object result = null;
        if(row instanceof LiveOrderRow) {
            result = getOrderValueForSort((LiveOrderRow)row);
        }
        return result;
    }

    /**
     * Parses the display text with NumberUtils.stringToDouble; the row is cast directly, so
     * callers must pass a LiveOrderRow.
     */
    public Double getDoubleForSort(BaseTableRow row) {
        String val = getOrderText((LiveOrderRow)row);
        return NumberUtils.stringToDouble(val);
    }
}
