/*
 * Table column that shows the bid-side exchange codes each Record reports. The constructor
 * registers it under id q.bid.nbbo.ec, right-aligned in COLUMN_6. createViewHolder builds a holder
 * whose getRecordValue routes back to obtainRecordValue and whose getValue also sets the row's
 * accessibility description. Sorting is switched off here, whatever the sorter.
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

public class BidNBBOExchangeCodesColumn extends MktDataColumn {

    @Override
    public String shortTitle() {
        return L.getString(R.string.BID_EX);
    }

    public BidNBBOExchangeCodesColumn(int weight) {
        super("q.bid.nbbo.ec", weight, Gravity.RIGHT, R.id.COLUMN_6,
            L.getString(R.string.BID_NBBO_EXCHANGE_CODES));
    }

    public static Column configurable() {
        return configurable(new BidNBBOExchangeCodesColumn(CONFIGURABLE_WEIGHT), null);
    }

    @Override
    public Integer[] getMktDataField() {
        // A new array is built on each call, and both the codes field and the exchange map field
        // are requested for this column.
        return new Integer[] { MktDataField.BID_NBBO_EXCHANGE_CODES, MktDataField.BBO_EXCHANGE_MAP };
    }

    @Override
    public String obtainRecordValue(AbstractRecord cachedRecord) {
        // The cast assumes the row record is a Record; any other AbstractRecord subclass throws
        // ClassCastException here.
        return ((Record) cachedRecord).bidNBBOExchangeCodes();
    }

    @Override
    public ViewHolder createViewHolder(View row) {
        int cellResourceId = cellResourceId();
        return new NBBOExchangeCodesRecordViewHolder(row, cellResourceId, weight()) {
            @Override
            public String getValue(AbstractRecord cachedRecord) {
                String value = super.getValue(cachedRecord);
                // Each time the cell value is read, the row view's accessibility description is
                // refreshed under the BID_NBBO_COLUMN key.
                BaseUIUtil.accessabilityDescription(row, value, "BID_NBBO_COLUMN");
                return value;
            }

            @Override
            public String getRecordValue(AbstractRecord cachedRecord) {
                return BidNBBOExchangeCodesColumn.this.obtainRecordValue(cachedRecord);
            }
        };
    }

    @Override
    public int cellLayoutId() {
        return R.layout.nbbo_partition_text_cell;
    }

    @Override
    public boolean isSortable() {
        // The base rule needs both a layout and a sorter, and configurable() already passes a null
        // sorter, but this override keeps the column unsortable even if a sorter is set later.
        return false;
    }
}
