/*
 * Table column that shows a Record's percent change, taking its width from integer resources
 * according to orientation. Its view holder falls back to the change_percent view when no cell
 * resource was configured. It sends getRecordValue back to obtainRecordValue and records an
 * accessibility description for each value it returns. configurable() builds the portrait variant
 * with the double sorter.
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

public class ChangePercentColumn extends MktDataColumn {
    /**
     * Both weights are read from resources once, when the class is initialised.
     */
    public static final int WEIGHT = L.getInteger(R.integer.change_percent_column_width_percent);
    public static final int WEIGHT_LANDSCAPE = L.getInteger(R.integer.change_percent_column_width_percent_landscape);
    
    /**
     * This is an instance field, so each column holds its own array, unlike BidSizeColumn's static
     * one.
     */
    public final Integer[] MD_FLAG = { MktDataField.CHANGE_PERCENT };

    @Override
    public String shortTitle() {
        return L.getString(R.string.PCT_CHANGE);
    }

    public ChangePercentColumn(boolean portrait) {
        // The flag selects the width: true picks WEIGHT and false picks WEIGHT_LANDSCAPE.
        super("q.ch.pct", portrait ? WEIGHT : WEIGHT_LANDSCAPE, Gravity.RIGHT, R.id.COLUMN_3, L.getString(R.string.PCT_CHANGE_FULL));
    }

    public static Column configurable() {
        return configurable(new ChangePercentColumn(true), Sorter.DOUBLE_SORTER);
    }

    @Override
    public String obtainRecordValue(AbstractRecord record) {
        return ((Record)record).changePercent();
    }

    @Override
    public ViewHolder createViewHolder(View row) {
        int cellResourceId = cellResourceId();
        // cellResourceId stays -1 unless configurable() or forPartition() set it to R.id.TEXT, so
        // a plain column draws into the default change_percent view.
        if (cellResourceId <= 0) {
            cellResourceId = R.id.change_percent;
        }
        return new BaseChangeColumnViewHolder(row, cellResourceId, weight()) {
            @Override
            public String getValue(AbstractRecord cachedRecord) {
                String value = super.getValue(cachedRecord);
                BaseUIUtil.accessabilityDescription(row, value,
                    "CHANGE_PERCENT_COLUMN");
                return value;
            }

            @Override
            public String getRecordValue(Record record) {
                return ChangePercentColumn.this.obtainRecordValue(record);
            }
        };
    }

    @Override
    public Integer[] getMktDataField() {
        return MD_FLAG;
    }

}
