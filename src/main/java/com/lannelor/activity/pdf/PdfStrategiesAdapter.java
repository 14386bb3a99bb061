/*
 * Binds the strategies held by the shared PDF manager to the strategies ListView as
 * PdfStrategiesTableRow rows, each with an expandable detail area. init rebuilds the row list from
 * the latest reply, keeping each position's expanded state and chart data when the strategy key is
 * unchanged, then expands the right row. ExpandLogic supplies the holder for the expanded views
 * and hands expander subscriptions to the child of PdfStrategiesSubscription; data for the
 * expanded row reaches the adapter through the activity's onExpandedRowDataUpdate.
 */
package com.lannelor.activity.pdf;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.IExpandedRowSubscription;
import com.lannelor.shared.ui.table.TableAdapter;
import com.lannelor.shared.ui.table.TableExpandLogic;
import com.lannelor.shared.ui.table.ViewHolder;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import pdf.PdfColumnId;
import pdf.PdfRow;
import pdf.PdfRowsReply;

public class PdfStrategiesAdapter extends TableAdapter
{
// attributes
    public PdfStrategiesSubscription m_subscription;
    public ListView m_strategiesList;

// init
    public PdfStrategiesAdapter(
        final Activity _activity,
        final PdfStrategiesSubscription _subscription)
    {
        super(_activity, R.layout.pdf_strategies_row_layout, 0, new PdfStrategiesColumn());
        m_subscription = _subscription;

        // The list view is looked up on the activity, so the adapter can only be built after the
        // layout is set.
        m_strategiesList = (ListView) _activity.findViewById(R.id.pdf_strategies_list);
        m_strategiesList.setAdapter(this);

        adjustHeaders();
    }

// operations
    public void init(
        final PdfStrategiesTableRow _expandedRow)
    {
        // rows is the adapter's live list; it is read here for reuse and replaced in place below.
        final List<BaseTableRow> rows = rows();
        final int prevSize = rows.size();

        final List<BaseTableRow> newRows = new ArrayList<BaseTableRow>();
        int expandedPos = -1;
        PdfStrategiesTableRow row;
        PdfStrategiesTableRow prevRow;

        final APdfManager pdfManager = APdfManager.instance();
        final PdfRowsReply strategiesData = pdfManager.strategiesData();
        if (strategiesData != null)
        {
            final List<?> pdfRows = strategiesData.rows();
            for (int i = 0; i < pdfRows.size(); i++)
            {
                final PdfRow pdfRow = (PdfRow) pdfRows.get(i);

                row = null;
                // Old rows are matched by position in the new list, not by key; the row
                // constructor then keeps the old state only if the keys agree.
                prevRow = rows.size() > newRows.size() ? (PdfStrategiesTableRow) rows.get(newRows.size()) : null;
                if (prevRow != null)
                {
                    row = prevRow;
                }
                else
                {
                    // The saved row is used only where no old row exists at this position, as on a
                    // build from an empty list, and only when its name equals this strategy's
                    // description.
                    if (_expandedRow != null)
                    {
                        if (BaseUtils.equals(_expandedRow.name(), pdfRow.getColumnData(PdfColumnId.PDF_CONTRACT_DESCRIPTION)))
                        {
                            row = _expandedRow;
                        }
                    }
                }

                // Header rows of the reply are dropped, so positions count strategy rows only.
                if (!pdfRow.isHeader())
                {
                    newRows.add(new PdfStrategiesTableRow(pdfRow, row));

                    final int pos = newRows.size() - 1;
                    // If more than one row comes back expanded, the last one is the one expanded
                    // below.
                    if (((PdfStrategiesTableRow) newRows.get(pos)).expanded())
                    {
                        expandedPos = pos;
                    }
                }
            }
        }

        rows.clear();
        rows.addAll(newRows);

        notifyDataSetChanged();

        // With nothing expanded, the first row is expanded only on the first fill. Example: a
        // first load of three strategies expands row 0, while a reload of three rows with none
        // expanded leaves all collapsed.
        if (expandedPos == -1)
        {
            if (newRows.size() > 0)
            {
                if (prevSize == 0)
                {
                    expandRow(0);
                }
            }
        }
        else
        {
            expandRow(expandedPos);
        }
    }

    @Override
    public TableExpandLogic initExpandLogic()
    {
        return new ExpandLogic();
    }

    @Override
    public void collapseAll()
    {
        super.collapseAll();
        notifyInvalidate();
        notifyDataSetChanged();
    }

// children
    public class ExpandLogic extends TableExpandLogic
    {
        @Override
        public ViewHolder createExpanderViewHolder(
            final View _view,
            final BaseTableRow _row)
        {
            return createExpanderViewHolder(_view, (PdfStrategiesTableRow) _row);
        }

        public ViewHolder createExpanderViewHolder(
            final View view,
            final PdfStrategiesTableRow row)
        {
            return new PdfStrategiesColumn.ExpandPdfStrategyViewHolder(view);
        }

        @Override
        public ViewHolder createExpanderViewHolder(
            final View view,
            final int type)
        {
            return new PdfStrategiesColumn.ExpandPdfStrategyViewHolder(view);
        }

        /**
         * Expanded-row data is subscribed through the child subscription of
         * PdfStrategiesSubscription.
         */
        @Override
        public IExpandedRowSubscription expandedRowSubscription()
        {
            return m_subscription.expandedRowSubscription();
        }

        /**
         * Whole-table and single-row changes both redraw the whole table.
         */
        @Override
        public void notifyChange()
        {
            PdfStrategiesAdapter.this.notifyChange();
        }

        @Override
        public void notifyRowChange(
            final BaseTableRow _row)
        {
            PdfStrategiesAdapter.this.notifyChange();
        }
    }
}
