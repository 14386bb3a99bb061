/*
 * Table column that shows a Record's bid size, right-aligned in COLUMN_6 under id q.bid.sz. It
 * subscribes only to the bid size field, held in the static MKT_FIELD array. Its view holder reads
 * the value through obtainRecordValue and also sets the row's accessibility description; the
 * configurable variant sorts with the double sorter.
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

public class BidSizeColumn extends MktDataColumn {
    /**
     * One array is shared by all instances, and getMktDataField hands it out without copying.
     */
    public static final Integer[] MKT_FIELD = { MktDataField.BID_SIZE };
    
    @Override
    public String shortTitle() {
        return L.getString(R.string.BID_SZ);
    }

    public BidSizeColumn(int weight) {
        super("q.bid.sz", weight, Gravity.RIGHT, R.id.COLUMN_6, L.getString(R.string.BID_SIZE));
    }

    public static Column configurable() {
        return configurable(new BidSizeColumn(CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
    }

    @Override
    public String obtainRecordValue(AbstractRecord cachedRecord) {
        return ((Record) cachedRecord).bidSize();
    }

    @Override
    public ViewHolder createViewHolder(View row) {
        int cellResourceId = cellResourceId();
        return new RecordMktColumnViewHolder(row, cellResourceId, weight()) {
            @Override
            public String getValue(AbstractRecord cachedRecord) {
                // The holder calls obtainRecordValue directly rather than super.getValue, so the
                // cell text is exactly the bidSize string.
                String value = BidSizeColumn.this.obtainRecordValue(cachedRecord);
                BaseUIUtil.accessabilityDescription(row, value, "BID_SIZE_COLUMN");
                return value;
            }
        };
    }

    @Override
    public Integer[] getMktDataField() {
        return MKT_FIELD;
    }
}
