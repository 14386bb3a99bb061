/*
 * Column that shows the ask-side NBBO exchange codes of a record. It subscribes to both the codes
 * and the BBO exchange map fields, uses its own cell layout, and cannot be sorted. Values come
 * from the record through NBBOExchangeCodesRecordViewHolder, with an accessibility description
 * added on the way.
 */
package com.lannelor.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

public class AskNBBOExchangeCodesColumn extends MktDataColumn {

    public AskNBBOExchangeCodesColumn(int weight) {
        super("q.ask.nbbo.ec", weight, Gravity.RIGHT, R.id.COLUMN_6, new String[]{L.getString(R.string.ASK_NBBO_EXCHANGE_CODES)});
    }

    public static Column configurable() {
        // No sorter is passed, which matches isSortable returning false.
        return configurable(new AskNBBOExchangeCodesColumn(MktDataColumn.CONFIGURABLE_WEIGHT), null);
    }

    @Override
    public String shortTitle() {
        return L.getString(R.string.ASK_EX);
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.ASK_NBBO_EXCHANGE_CODES, MktDataField.BBO_EXCHANGE_MAP};
    }

    @Override
    public String obtainRecordValue(AbstractRecord record) {
        return ((Record) record).askNBBOExchangeCodes();
    }

    @Override
    public boolean isSortable() { return false;}

    @Override
    public int cellLayoutId() {
        return R.layout.nbbo_partition_text_cell;
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        final int textViewId = cellResourceId();
        return new NBBOExchangeCodesRecordViewHolder(view, textViewId, weight()) {
            @Override
            public String getValue(AbstractRecord rec) {
                // The base holder builds the displayed string; this override only adds the
                // accessibility text and returns the string unchanged.
                String value = super.getValue(rec);
                BaseUIUtil.accessabilityDescription(view, value, "ASK_NBBO_COLUMN");
                return value;
            }

            @Override
            public String getRecordValue(AbstractRecord rec) {
                // Gives the base holder its raw value from this column's own reader.
                return AskNBBOExchangeCodesColumn.this.obtainRecordValue(rec);
            }
        };
    }
}
