/*
 * Market-data column that requests the DAILY_PNL field and shows a record's daily P&L after a
 * "P&L" prefix label. Its view holder decides on each value read whether the value and the prefix
 * are shown, hides both for auxiliary rows, colours the text from the record's market data
 * availability, and turns value highlighting off.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AbstractRecord;
import control.Control;
import control.Record;

import mktdata.MktDataField;

public class DailyPnlColumn extends MktDataColumn
{
    public DailyPnlColumn()
    {
        // Integer.MAX_VALUE is the weight, and the title is an empty string, so no header text is
        // shown.
        super(Integer.MAX_VALUE, Gravity.CENTER_HORIZONTAL, R.id.pnl, new String[] {""});
    }

    @Override
    public Integer[] getMktDataField()
    {
        return new Integer[] {MktDataField.DAILY_PNL};
    }

    @Override
    public ViewHolder createViewHolder(final View view)
    {
        // The prefix view is looked up once and captured by the anonymous holder, so every
        // getValue and update call switches it together with the value view.
        final TextView prefix = (TextView) view.findViewById(R.id.pnl_prefix);

        return new RecordMktColumnViewHolder(view, R.id.pnl, weight())
        {
            @Override
            public String getValue(AbstractRecord record)
            {
                Record r = (Record) record;
                String value = r.dailyPnl();
                // The accessibility description is set before the visibility check, so it is
                // updated even when the value ends up hidden.
                BaseUIUtil.accessabilityDescription(view.findViewById(R.id.pnl), value, "DAILY_PNL");

                // All four conditions must hold: a non-zero position, a non-null value, a value
                // that does not start with "e:", and the contract P&L feature being allowed. For
                // example, with a zero position both the value and the prefix become GONE.
                int visible = r.positionNotZero() && BaseUtils.isNotNull(value) && !value.startsWith("e:") &&
                        Control.instance().allowedFeatures().allowContractPnl() ? View.VISIBLE : View.GONE;

                textView().setVisibility(visible);
                prefix.setText(R.string.P_AND_L);
                prefix.setVisibility(visible);
                makeTextItalicIfRequired(r);
                return value;
            }

            @Override
            public void update(BaseTableRow row)
            {
                // Auxiliary rows skip super.update, so no value is read for them and both views
                // stay hidden.
                if (row.auxiliary()) {
                    textView().setVisibility(View.GONE);
                    prefix.setVisibility(View.GONE);
                }
                else {
                    super.update(row);
                }
            }

            @Override
            public int getFgColor(BaseTableRow row)
            {
                AbstractRecord record = MktDataColumn.getTableRowRecord(row);
                // A row without a record passes null availability, and the colour then depends
                // only on the displayed text.
                return BaseUIUtil.changeTextColor(record == null ? null : record.mktDataAvailability(), getText(row), context());
            }

            @Override
            public boolean forceAcceptDelayedData(BaseQuotesTableRow row)
            {
                // True for every row, so this column accepts delayed data whatever the row is.
                return true;
            }

            @Override
            public boolean highlightBackgroundValue()
            {
                return false;
            }

            @Override
            public boolean highlightForegroundValue()
            {
                return false;
            }
        };
    }
}
