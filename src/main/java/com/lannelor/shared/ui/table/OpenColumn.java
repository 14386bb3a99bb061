/*
 * Right-aligned "Open" column that shows a record's open price and requests MktDataField.OPEN.
 * configurable() builds an instance with CONFIGURABLE_WEIGHT and DOUBLE_SORTER, so getValueForSort
 * parses the text as a number. The view holder uses the same text as the cell's accessibility
 * description. After the base update, it lets PriceRenderer prepare the text for the row's
 * cash-price support.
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

public class OpenColumn extends MktDataColumn {

    public OpenColumn(int weight) {
        super("q.open", weight, Gravity.RIGHT, R.id.COLUMN_6, L.getString(R.string.OPEN));
    }

    public static Column configurable() {
        return Column.configurable(new OpenColumn(CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.OPEN};
    }

    @Override
    public String obtainRecordValue(AbstractRecord record) {
        // The cast is unconditional: any AbstractRecord that is not a Record throws
        // ClassCastException.
        return ((Record) record).open();
    }

    @Override
    public ViewHolder createViewHolder(final View row) {
        return new RecordMktColumnViewHolder(row, cellResourceId(), weight()) {

            @Override
            public String getValue(final AbstractRecord rec) {
                String value = obtainRecordValue(rec);
                // Here row is the cell View captured by createViewHolder, not the BaseTableRow
                // parameter of update below.
                BaseUIUtil.accessabilityDescription(row, value, "OPEN_COLUMN");
                return value;
            }

            @Override
            public void update(BaseTableRow row, int position) {
                super.update(row, position);
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(row), textView(), getText(row));
            }
        };
    }
}
