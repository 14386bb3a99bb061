/*
 * Ask-size column: it subscribes to the ASK_SIZE market data field, reads the size from the
 * record, and shows it under a full or short ask-size title, sorted as a double when configurable.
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

public class AskSizeColumn extends MktDataColumn {
    public AskSizeColumn(int weight) {
        super("q.ask.sz", weight, Gravity.RIGHT, R.id.COLUMN_6, new String[]{L.getString(R.string.ASK_SIZE)});
    }

    public static Column configurable() {
        return configurable(new AskSizeColumn(CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
    }

    @Override
    public String shortTitle() {
        return L.getString(R.string.ASK_SZ);
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.ASK_SIZE};
    }

    @Override
    public String obtainRecordValue(AbstractRecord record) {
        return ((Record) record).askSize();
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        // No fallback here: the configured cell resource id is used as it is.
        int resV = cellResourceId();
        return new RecordMktColumnViewHolder(view, resV, weight()) {
            @Override
            public String getValue(AbstractRecord rec) {
                // The value is shown unchanged; this call only sets the cell's accessibility
                // description.
                String value = AskSizeColumn.this.obtainRecordValue(rec);
                BaseUIUtil.accessabilityDescription(view, value, "ASK_SIZE_COLUMN");
                return value;
            }
        };
    }
}
