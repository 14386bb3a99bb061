/*
 * Defines a market-data column that shows a record's time value percent, right-aligned under the
 * COLUMN_4 id, with a resource weight chosen by orientation. Its view holder casts each record to
 * Record, reads timeValuePercent(), sets that as the cell's accessibility description and returns
 * it for display. obtainRecordValue reads the same value, and the column requests only
 * MktDataField.TIME_VALUE_PERCENT.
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

public class TimeValuePercentColumn extends MktDataColumn
{
    public static final int WEIGHT = L.getInteger(R.integer.time_value_column_weight);
	/**
	 * Reads the same resource as WEIGHT, so portrait and landscape get equal weight.
	 */
	public static final int WEIGHT_LANDSCAPE = L.getInteger(R.integer.time_value_column_weight);

    @Override
    public String shortTitle()
    {
		return L.getString(R.string.TIME_VALUE_PCT);
    }

	public TimeValuePercentColumn(boolean portrait)
	{
		super("q.time.val.pct", portrait ? WEIGHT : WEIGHT_LANDSCAPE, Gravity.RIGHT, R.id.COLUMN_4,
				new String[] {L.getString(R.string.TIME_VALUE_PCT_FULL)});
	}

	public static Column configurable()
	{
		return Column.configurable(new TimeValuePercentColumn(true), Sorter.STRING_SORTER);
	}

	@Override
	public ViewHolder createViewHolder(View view)
	{
		// A positive cellResourceId() replaces the default time_value_percent view id.
		final int resource = cellResourceId() > 0 ? cellResourceId() : R.id.time_value_percent;
        
		return new RecordMktColumnViewHolder(view, resource, weight())
		{
			@Override
			public String getValue(AbstractRecord record)
			{
			    Record r = (Record)record;
				String value = r.timeValuePercent();
				BaseUIUtil.accessabilityDescription(view, value, "TIME_VALUE_PCT_COLUMN");
				
				return value;
			}
		};
	}

    @Override
    public String obtainRecordValue(AbstractRecord r)
    {
        return ((Record) r).timeValuePercent();
    }

	@Override
	public Integer[] getMktDataField()
	{
		return new Integer[] {MktDataField.TIME_VALUE_PERCENT};
	}
}
