/*
 * Provides the right-aligned High column in the COLUMN_6 slot, reading Record.high and reporting
 * MktDataField.HIGH. Its view holder sets an accessibility description when reading the value.
 * After the base update, it hands the cell to PriceRenderer.prepare along with the row's
 * cash-price support and text.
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

public class HighColumn extends MktDataColumn {
    public HighColumn(int weight) {
        super("q.high", weight, Gravity.RIGHT, R.id.COLUMN_6, L.getString(R.string.HIGH));
    }

    public static Column configurable() {
        // The configurable variant uses the shared configurable weight and numeric sorting.
        return Column.configurable(new HighColumn(CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[] { MktDataField.HIGH };
    }

    @Override
    public String obtainRecordValue(AbstractRecord record) {
        // Rows are expected to hold a Record; any other AbstractRecord fails the cast.
        return ((Record) record).high();
    }

    @Override
    public ViewHolder createViewHolder(View root) {
        final int cellResourceId = cellResourceId();
        final int weight = weight();
        return new RecordMktColumnViewHolder(root, cellResourceId, weight) {
            @Override
            public String getValue(AbstractRecord record) {
                String value = HighColumn.this.obtainRecordValue(record);
                BaseUIUtil.accessabilityDescription(root, value, "HIGH_COLUMN");
                return value;
            }

            @Override
            public void update(BaseTableRow row, int position) {
                super.update(row, position);
                // Runs after the base update, passing the row's cash-price support, this cell's
                // view and the row's text to PriceRenderer.prepare.
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(row), textView(), getText(row));
            }
        };
    }
}
