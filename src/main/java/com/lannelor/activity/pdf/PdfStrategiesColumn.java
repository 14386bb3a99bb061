/*
 * Defines the single-column layout of the strategies table and the two view holders that fill its
 * rows: PdfStrategiesViewHolder for the name and the loss and gain bounds, and
 * ExpandPdfStrategyViewHolder for the expanded area with profit, ratio, price and chart. The
 * column creates the plain holder and the adapter's ExpandLogic creates the expanded one; both
 * read their values from PdfStrategiesTableRow.
 */
package com.lannelor.activity.pdf;

import amc.table.BaseTableRow;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.PdfExpanderDataProvider;
import com.lannelor.shared.ui.table.ViewHolder;

public class PdfStrategiesColumn extends Column
{
// init
    public PdfStrategiesColumn()
    {
        // One header cell is given, bound to R.id.column_0.
        super(100, Gravity.CENTER_VERTICAL, R.id.column_0, new String[]
        {
            "*STRATEGY*"
        });
    }

// overrides
    @Override
    public ViewHolder createViewHolder(
        final View _view)
    {
        return new PdfStrategiesViewHolder(_view);
    }

// children
    public static class ExpandPdfStrategyViewHolder extends ViewHolder
    {
        public final TextView m_exProfit;
        public final TextView m_shapeRatio;
        public final TextView m_price;
        public final ImageView m_chart;

// init
        public ExpandPdfStrategyViewHolder(
            final View _view)
        {
            super(_view);
            m_exProfit = (TextView) _view.findViewById(R.id.expected_profit);
            m_shapeRatio = (TextView) _view.findViewById(R.id.sharpe_ratio);
            m_price = (TextView) _view.findViewById(R.id.price);
            m_chart = (ImageView) _view.findViewById(R.id.chart);
        }

// overrides
        @Override
        public void update(
            final BaseTableRow _row)
        {
            update((PdfStrategiesTableRow) _row);
        }

        public void update(
            final PdfStrategiesTableRow _row)
        {
            m_exProfit.setText(_row.expProfit());
            m_shapeRatio.setText(_row.shapeRatio());
            m_price.setText(_row.price());

            // The chart comes from the row's expander data provider; with no provider or no image
            // yet the background is cleared, so a recycled view does not keep another row's chart.
            final PdfExpanderDataProvider dataProvider = (PdfExpanderDataProvider) _row.expanderDataProvider();
            final Bitmap image = dataProvider == null ? null : dataProvider.image();
            if (image != null)
            {
                m_chart.setBackgroundDrawable(new BitmapDrawable(
                    m_chart.getContext().getResources(), image));
            }
            else
            {
                m_chart.setBackgroundDrawable(null);
            }
        }
    }

    public static class PdfStrategiesViewHolder extends ViewHolder
    {
// attributes
        public final TextView m_name;
        public final View m_details;
        public TextView m_pnlFrom;
        public TextView m_pnlTo;

// init
        public PdfStrategiesViewHolder(
            final View _view)
        {
            super(_view);
            m_name = (TextView) _view.findViewById(R.id.name);
            m_pnlFrom = (TextView) _view.findViewById(R.id.pnl_from);
            m_pnlTo = (TextView) _view.findViewById(R.id.pnl_to);
            m_details = _view.findViewById(R.id.details);
        }

// overrides
        @Override
        public void update(
            final BaseTableRow _row)
        {
            // Rows of any other type leave the views as they were.
            if (_row instanceof PdfStrategiesTableRow)
            {
                final PdfStrategiesTableRow row = (PdfStrategiesTableRow) _row;

                m_name.setText(row.name());

                m_pnlFrom.setText(row.pnlFrom());
                // A value ending with the infinity sign from PdfStrategiesTableRow.encode gets its
                // own font size, and null falls back to the normal size; sizes are applied in
                // pixel units.
                float fontSize = row.pnlFrom() != null && row.pnlFrom().endsWith("\u221E")
                    ? L.getDimension(R.dimen.pdf_strategy_row_inf_font_size)
                    : L.getDimension(R.dimen.pdf_strategy_row_font_size);
                m_pnlFrom.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                m_pnlTo.setText(row.pnlTo());
                fontSize = row.pnlTo() != null && row.pnlTo().endsWith("\u221E")
                    ? L.getDimension(R.dimen.pdf_strategy_row_inf_font_size)
                    : L.getDimension(R.dimen.pdf_strategy_row_font_size);
                m_pnlTo.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                // The details area shows only on the expanded row; ListView reuses row views, so
                // it is set on every bind.
                final boolean expanded = row.expanded();
                m_details.setVisibility(!expanded ? View.GONE : View.VISIBLE);
            }
        }
    }
}
