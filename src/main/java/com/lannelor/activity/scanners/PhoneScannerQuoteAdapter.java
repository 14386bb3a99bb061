/*
 * Feeds the phone scanner table and keeps one expanded row across data refreshes. The scanner
 * logic remembers the expanded row's key: ScannerExpandLogic stores it whenever a row is expanded,
 * and the constructor and restoreExpandedRow read it back. Because rows can arrive after
 * construction, each data-set notification calls restoreExpandedRow, which re-expands the
 * remembered row only on the first notification that brings rows, until cleanup resets that latch.
 * An optional callback set through expandRowCallback runs after such a restore.
 */
package com.lannelor.activity.scanners;

import amc.scanner.ScannerQuotesLogic;
import amc.table.BaseTableRow;

import android.app.Activity;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.IExpandedRowSubscription;
import com.lannelor.shared.activity.scanners.BaseScannerActLogic;
import com.lannelor.shared.activity.scanners.BaseScannerQuoteAdapter;
import com.lannelor.shared.activity.scanners.IScannerQuoteSubscription;
import com.lannelor.shared.activity.scanners.ScannerQuoteTableModel;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.ErrorColumn;
import com.lannelor.shared.ui.table.ExpandContractDetailsViewHolder;
import com.lannelor.shared.ui.table.LastColumn;
import com.lannelor.shared.ui.table.RecordContractDetailsColumn;
import com.lannelor.shared.ui.table.ScannerDataColumn;
import com.lannelor.shared.ui.table.TableExpandLogic;
import com.lannelor.shared.ui.table.ViewHolder;
import com.connection.util.BaseUtils;

import java.util.List;

/**
 * Adapter to provide views for scanner quote table in phone user interface.
 */
public class PhoneScannerQuoteAdapter extends BaseScannerQuoteAdapter
{
    // data
    public int  	                    m_lastRowsCount = 0;
    /**
     * May be null, in which case expandedRowSubscription returns null.
     */
    public final BaseScannerActLogic    m_scannerActLogic;
    /**
     * Runs only after a successful restore in restoreExpandedRow, not when a row is expanded by a
     * click.
     */
    public Runnable                     m_restoreExpandRowCallback;
    // data
    public static final int WEIGHT_FOR_SCANNERS = L.getInteger(R.integer.scanners_last_column_width_percent);

    // ******************************************************************************************************************
    public PhoneScannerQuoteAdapter( Activity context, ScannerQuoteTableModel scannersModel, BaseScannerActLogic scannerActLogic )
    {
        // The last column's width is a percentage read once from an integer resource, when the
        // class loads.
        super( context, scannersModel, R.layout.scanner_quote_row,
            new RecordContractDetailsColumn(), new LastColumn(WEIGHT_FOR_SCANNERS), new ScannerDataColumn(), null, null, new ErrorColumn() );
        m_scannerActLogic = scannerActLogic;

        // The remembered key is applied to whatever rows exist at construction; rows arriving
        // later are handled by restoreExpandedRow.
        String rowKey = scannersModel().logic().expandedRowKey();
        expandLogic().setLocationFromRows( getSortedRows() );
        if( BaseUtils.isNotNull( rowKey ) )
            expandLogic().forceRowUpdate( rowKey, getSortedRows() );
    }
    // ---------------------------------------------------------------------------
    @Override
    public TableExpandLogic     initExpandLogic()  { return new ScannerExpandLogic(); }
    // ---------------------------------------------------------------------------
    public  void                notifyDataSetInvalidated()
    {
        super.notifyDataSetInvalidated();
        restoreExpandedRow();
    }
    // ---------------------------------------------------------------------------
    public  void                notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        restoreExpandedRow();
    }
    // ---------------------------------------------------------------------------
    // Re-expands the remembered row once, when the first non-empty data arrives
    public final void          restoreExpandedRow()
    {
        // m_lastRowsCount acts as a latch: 0 means no non-empty data has been seen, and once rows
        // arrive it holds their count so later notifications skip the restore.
        if( m_lastRowsCount == 0 )
        {
            List<BaseTableRow> rows	= getSortedRows();
            int			rowsCount = rows != null ? rows.size() : 0;
            // Null or empty rows leave the latch at 0 so the next notification retries;
            // notifications with 0, then 5, then 6 rows restore only on the 5-row one.
            if( rowsCount > 0 )
            {
                String rowKey = scannersModel().logic().expandedRowKey();
                m_lastRowsCount = rowsCount;
                if( BaseUtils.isNotNull( rowKey ) )
                {
                    // Rows are matched by their expander subscription key string; a key absent
                    // from the data gives -1, nothing is expanded, yet the latch stays set.
                    int rowIdx = indexOf( row -> BaseUtils.equals(((BaseTableRow)row).expanderSubscriptionKeyString(), rowKey ) );
                    if( rowIdx >= 0 )
                    {
                        expandLogic().expandRow( rowIdx, rows );
                        if( m_restoreExpandRowCallback != null )
                            m_restoreExpandRowCallback.run();
                    }
                }
            }
        }
    }
    // ---------------------------------------------------------------------------
    public void            cleanup() { m_lastRowsCount = 0; }
    /**
     * Replaces any earlier callback; passing null removes it.
     */
    public void            expandRowCallback( Runnable callback ) { m_restoreExpandRowCallback = callback; }

    // ******************************************************************************************************************
    public class ScannerExpandLogic extends TableExpandLogic
    {
        @Override
        public ViewHolder               createExpanderViewHolder(View v, BaseTableRow row)  { return new ExpandContractDetailsViewHolder( v ); }
        @Override
        public ViewHolder               createExpanderViewHolder(View v, int contextId) { return new ExpandContractDetailsViewHolder( v  ); }
        @Override
        public void                     notifyChange() { PhoneScannerQuoteAdapter.this.notifyChange(); }
        @Override
        public IExpandedRowSubscription expandedRowSubscription()
        {
            IScannerQuoteSubscription expandedRowSubscription = m_scannerActLogic != null ? 
                m_scannerActLogic.subscription() :
                null;
            // Null when there is no scanner logic or it has no subscription; otherwise the
            // subscription's own expanded-row subscription.
            return expandedRowSubscription != null ? expandedRowSubscription.expandedRowSubscription() : null;
        }
        @Override
        public boolean				    expandRow(int position, List<BaseTableRow> rows)
        {
            // The base expansion runs first, then the key it now reports is saved in the scanner
            // logic, where the constructor and restoreExpandedRow look for it.
            boolean performExpanding = super.expandRow(position, rows);
            BaseTableRow row = rows.get(position);
            ScannerQuotesLogic logic = scannersModel().logic();
            if (logic != null)
                logic.expandedRowKey(expandedRowKey());

            return performExpanding;
        }
    }
}
