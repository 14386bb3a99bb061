/*
 * Defines a centered market-data column for the formatted unrealized P&L, requesting only
 * MktDataField.FORMATTED_UNREALIZED_PNL and using Integer.MAX_VALUE as its weight. Its view holder
 * shows the value together with a separate prefix view. It hides both when the row is auxiliary,
 * the position is zero, BaseUtils.isNotNull rejects the value, or the value starts with "e:". It
 * always accepts delayed data, turns off highlighting and picks the text color from the record's
 * market-data availability and the shown text.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

public class UnrealizedPnlColumn extends MktDataColumn
{
    public UnrealizedPnlColumn()
    {
        super(Integer.MAX_VALUE, Gravity.CENTER_HORIZONTAL, R.id.unrlz_pnl, new String[] { "" });
    }
    
    @Override
    public Integer[] getMktDataField()
    {
        return new Integer[] { MktDataField.FORMATTED_UNREALIZED_PNL };
    }
    
    @Override
    public ViewHolder createViewHolder(View view)
    {
        // Looked up once from the row's view and then shown or hidden together with the value.
        final View pnlPrefix = view.findViewById(R.id.unrlz_pnl_prefix);
        return new RecordMktColumnViewHolder(view, R.id.unrlz_pnl, weight())
        {
            @Override
            public String getValue(AbstractRecord record)
            {
                String pnl = ((Record)record).formattedUnrealizedPnl();
                
                BaseUIUtil.accessabilityDescription(view.findViewById(R.id.unrlz_pnl), pnl, "UNRLZ_PNL");

                record.conidExchObj();
                
                Record r = (Record)record;
                
                // Example: a non-zero position with pnl "125.40" shows both views, while the same
                // position with a value starting "e:" hides them.
                int visibility = (r.positionNotZero() && BaseUtils.isNotNull(pnl) && !pnl.startsWith("e:")) ? View.VISIBLE : View.GONE;
                
                textView().setVisibility(visibility);
                pnlPrefix.setVisibility(visibility);
                
                makeTextItalicIfRequired(r);
                
                return pnl;
            }
            
            @Override
            public void update(BaseTableRow row) {
                // Auxiliary rows skip super.update entirely and only hide both views.
                if (row.auxiliary()) {
                    textView().setVisibility(View.GONE);
                    pnlPrefix.setVisibility(View.GONE);
                } else {
                    super.update(row);
                }
            }
            
            @Override
            public boolean forceAcceptDelayedData(BaseQuotesTableRow row)
            {
                return true;
            }
            
            @Override
            public int getFgColor(BaseTableRow row)
            {
                // A null record passes a null availability to changeTextColor.
                AbstractRecord r = MktDataColumn.getTableRowRecord(row);
                String value = getText(row);
                return BaseUIUtil.changeTextColor(r == null ? null : r.mktDataAvailability(), value, context());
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
