/*
 * Table column that shows a Record's close value, right-aligned in COLUMN_6 under id q.close, and
 * subscribes only to the close field. Its view holder takes the cell text straight from
 * obtainRecordValue and sets an accessibility description. After the base update, it passes the
 * cell's text and the row's cash price support to PriceRenderer.prepare. There is no fallback cell
 * resource id, so an unconfigured column passes -1 to the holder.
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

public class CloseColumn extends MktDataColumn {

    /**
     * Each instance holds its own array with only the close field.
     */
    public final Integer[] MD_FLAGS = { MktDataField.CLOSE };

    public CloseColumn(int weight) {
        super("q.close", weight, Gravity.RIGHT, R.id.COLUMN_6, L.getString(R.string.CLOSE));
    }

    public static Column configurable() {
        return configurable(new CloseColumn(CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
    }

    @Override
    public String obtainRecordValue(AbstractRecord cachedRecord) {
        return ((Record)cachedRecord).close();
    }

    @Override
    public ViewHolder createViewHolder(View row) {
        int cellResourceId = cellResourceId();
        return new RecordMktColumnViewHolder(row, cellResourceId, weight()) {
            @Override
            public String getValue(AbstractRecord cachedRecord) {
                // The value is the Record's close string, so a non-Record row fails the cast in
                // obtainRecordValue.
                String value = CloseColumn.this.obtainRecordValue(cachedRecord);
                BaseUIUtil.accessabilityDescription(row, value, "CLOSE_COLUMN");
                return value;
            }
            
            @Override
            public void update(BaseTableRow row, int position) {
                super.update(row, position);
                // prepare runs after super.update and reads the text back through getText(row).
                // This is the reverse of ChangePriceColumn, which prepares before updating.
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(row), textView(), getText(row));
            }
        };
    }

    @Override
    public Integer[] getMktDataField() {
        return MD_FLAGS;
    }

}
