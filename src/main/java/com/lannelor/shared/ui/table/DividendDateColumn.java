/*
 * Market-data column for the dividend ex-date: it requests the EX_DATE field and reads the
 * record's exDate string. Its BaseChangeColumnViewHolder shows that string and sets it as an
 * accessibility description. configurable() wraps a new instance with Sorter.DOUBLE_SORTER.
 */
package com.lannelor.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

public class DividendDateColumn extends MktDataColumn
{
    /**
     * Loaded from resources once, at class load, and shared by the column constructor and the view
     * holder.
     */
    public static final int WEIGHT = L.getInteger(R.integer.dividend_data_width_percent);

    @Override
    public String shortTitle() {
        return L.getString(R.string.DIVIDEND_DATE_SHORT); 
    }


    public DividendDateColumn()
    {
        super("q.dvdnd.date", WEIGHT, Gravity.RIGHT, R.id.div_date, new String[] {L.getString(R.string.DIVIDEND_DATE)});
    }

    @Override
    public String obtainRecordValue(AbstractRecord record)
    {
        // Casts to Record, so any other AbstractRecord throws ClassCastException.
        return ((Record)record).exDate();
    }

    public static Column configurable()
    {
        return Column.configurable(new DividendDateColumn(), Sorter.DOUBLE_SORTER);
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[] {MktDataField.EX_DATE};
    }


    @Override
    public ViewHolder createViewHolder(View view)
    {
        return new BaseChangeColumnViewHolder(view, cellResourceId(), WEIGHT)
        {
            @Override
            public String getValue(AbstractRecord record)
            {
                String value = super.getValue(record);
                // The description is set on the whole row view passed to createViewHolder, not on
                // the cell, and it is refreshed each time a value is read.
                BaseUIUtil.accessabilityDescription(view, value, "DIV_DATE_COLUMN");
                return value;
            }

            @Override
            public String getRecordValue(Record record)
            {
                // Routing through the outer column keeps the holder's value identical to
                // obtainRecordValue.
                return DividendDateColumn.this.obtainRecordValue(record);
            }

        };
    }
}
