/*
 * Average-price column: it subscribes to AVERAGE_PRICE, reads the value from the record and
 * renders it through PriceRenderer after the normal row update. Configurable instances sort as
 * doubles and offer a shorter title.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

public class AvgPriceColumn extends MktDataColumn {
    public AvgPriceColumn(int weight) {
        // Fixed column id q.avg.price, right-aligned in the COLUMN_6 slot, with the localized
        // average-price header.
        super("q.avg.price", weight, Gravity.RIGHT, R.id.COLUMN_6, new String[]{L.getString(R.string.AVG_PRICE)});
    }

    public static Column configurable() {
        return configurable(new AvgPriceColumn(CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
    }

    @Override
    public String shortTitle() {
        return L.getString(R.string.AVG_PX);
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.AVERAGE_PRICE};
    }

    @Override
    public String obtainRecordValue(AbstractRecord record) {
        return ((Record) record).averagePrice();
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        int resV = cellResourceId();
        return new RecordMktColumnViewHolder(view, resV, weight()) {
            @Override
            public String getValue(AbstractRecord rec) {
                // The value is returned unchanged; this call only attaches the accessibility
                // description.
                String value = AvgPriceColumn.this.obtainRecordValue(rec);
                BaseUIUtil.accessabilityDescription(view, value, "AVG_PRICE_COLUMN");
                return value;
            }

            @Override
            public void update(BaseTableRow row, int globalPosition) {
                // Unlike AskColumn, the base update runs first, and PriceRenderer.prepare follows
                // with the text taken from the row.
                super.update(row, globalPosition);
                PriceRenderer.prepare(getCashPriceSupport(row), textView(), getText(row));
            }
        };
    }
}
