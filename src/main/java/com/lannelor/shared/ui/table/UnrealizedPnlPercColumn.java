/*
 * Defines a right-aligned market-data column under COLUMN_3 for the unrealized P&L percent, with
 * weights from separate portrait and landscape resources, and requests only
 * MktDataField.UNREALIZED_PNL_PERC. Its view holder extends BaseUnrealizedPnlPercentViewHolder and
 * routes getRecordValue to this column's obtainRecordValue. It sets whatever the base getValue
 * returns as the accessibility description of the unrealized_pnl_perc view, then returns it.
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

public class UnrealizedPnlPercColumn extends MktDataColumn
{
    public static final int WEIGHT = L.getInteger(R.integer.unrealized_pnl_perc_column_width_percent);
    public static final int WEIGHT_LANDSCAPE = L.getInteger(R.integer.unrealized_pnl_perc_column_width_percent_landscape);

	@Override
	public String shortTitle()
	{
		return L.getString(R.string.UNREALIZED_P_L_PERCENT_HEADER_SHORT);
	}

	public UnrealizedPnlPercColumn(boolean portrait)
	{
		super("q.urlzd.pnl.perc", portrait ? WEIGHT : WEIGHT_LANDSCAPE, Gravity.RIGHT, R.id.COLUMN_3, new String[] {L.getString(R.string.UNREALIZED_P_L_PERCENT)});
	}

	public static Column configurable()
	{
		// Sorts with Sorter.DOUBLE_SORTER, unlike the string-sorted time value column.
		return Column.configurable(new UnrealizedPnlPercColumn(true), Sorter.DOUBLE_SORTER);
	}

	@Override
	public Integer[] getMktDataField()
	{
		return new Integer[] {MktDataField.UNREALIZED_PNL_PERC};
	}

    @Override
    public String obtainRecordValue(AbstractRecord r)
    {
        return ((Record)r).unrealizedPnlPercent();
    }

    @Override
    public ViewHolder createViewHolder(View view)
    {
        final int resource = cellResourceId() > 0 ? cellResourceId() : R.id.unrealized_pnl_perc;
        return new BaseUnrealizedPnlPercentViewHolder(view, resource, weight())
        {
            @Override
            public String getValue(AbstractRecord record)
            {
                String value = super.getValue(record);
                
                // The description always goes to the view with id unrealized_pnl_perc, even when a
                // positive cellResourceId() passed a different id to the holder.
                BaseUIUtil.accessabilityDescription(view.findViewById(R.id.unrealized_pnl_perc), value, "UNREALIZED_PNL_PERC_COLUMN"); 
                
                return value;
            }
            
            @Override
            public String getRecordValue(Record r)
            {
            	return UnrealizedPnlPercColumn.this.obtainRecordValue(r);
            }
        };
    }
}
