/*
 * Column for a record's average daily volume, fed by the AVG_DAILY_VOLUME market data field.
 * Configurable instances sort numerically with the double sorter and offer a shorter title through
 * shortTitle.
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

public class AvgDailyVolumeColumn extends MktDataColumn {
    public AvgDailyVolumeColumn(int weight) {
        super("q.avg.vol", weight, Gravity.RIGHT, R.id.COLUMN_6, new String[]{L.getString(R.string.AVG_DAILY_VOLUME)});
    }

    public static Column configurable() {
        return configurable(new AvgDailyVolumeColumn(CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
    }

    @Override
    public String shortTitle() {
        return L.getString(R.string.AVG_VOL);
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[]{MktDataField.AVG_DAILY_VOLUME};
    }

    @Override
    public String obtainRecordValue(AbstractRecord record) {
        return ((Record) record).avgDailyVolume();
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        // Uses whatever cell resource id the column was given, with no default view id.
        int resV = cellResourceId();
        return new RecordMktColumnViewHolder(view, resV, weight()) {
            @Override
            public String getValue(AbstractRecord rec) {
                // Returns the record value as it is; only the accessibility description is set on
                // the way.
                String value = AvgDailyVolumeColumn.this.obtainRecordValue(rec);
                BaseUIUtil.accessabilityDescription(view, value, "AVG_DAILY_VOLUME_COLUMN");
                return value;
            }
        };
    }
}
