/*
 * Holds one strategy row built from a PdfRow reply: its key, name, the loss and gain bounds with
 * "inf" turned into the infinity sign, and the expected profit, ratio and price shown in the
 * expanded area. The key also serves as the expander subscription key and identifies the chart
 * parameters, so a row's chart data follows its strategy.
 */
package com.lannelor.activity.pdf;

import amc.table.BaseTableRow;

import com.lannelor.shared.ui.table.PdfExpanderDataProvider;
import com.connection.util.BaseUtils;

import pdf.PdfColumnId;
import pdf.PdfPerformanceScannerType;
import pdf.PdfRow;

import ui.table.PdfExpanderPerformanceChartParams;

public class PdfStrategiesTableRow extends BaseTableRow
{
// attributes
    public final String m_key;
    public final String m_name;
    public final String m_pnlFrom;
    public final String m_pnlTo;
    public final String m_expProfit;
    public final String m_shapeRatio;
    public final String m_price;
    public PdfExpanderPerformanceChartParams m_chartParams;

// init
    public PdfStrategiesTableRow(
        final PdfRow _pdfRow,
        final PdfStrategiesTableRow _prevRow)
    {
        m_key = _pdfRow.getId();
        m_name = _pdfRow.getColumnData(PdfColumnId.PDF_CONTRACT_DESCRIPTION);
        m_pnlFrom = encode(_pdfRow.getColumnData(PdfColumnId.MAX_POTENTIAL_LOSS));
        m_pnlTo = encode(_pdfRow.getColumnData(PdfColumnId.MAX_POTENTIAL_GAIN));
        m_expProfit = _pdfRow.getColumnData(PdfColumnId.STRATEGY_EXPECTED_PROFIT);
        m_shapeRatio = _pdfRow.getColumnData(PdfColumnId.STRATEGY_SHARPE_RATIO);
        m_price = _pdfRow.getColumnData(PdfColumnId.STRATEGY_PRICE);

        // The previous row's expanded state and chart data carry over only when the keys match; a
        // different strategy at the same position starts collapsed and without data.
        if (_prevRow != null && BaseUtils.equals(m_key, _prevRow.key()))
        {
            expanded(_prevRow.expanded());
            expanderDataProvider((PdfExpanderDataProvider) _prevRow.expanderDataProvider());
        }
    }

    public static String encode(
        final String _str)
    {
        // Every occurrence is replaced, so "-inf" becomes "-∞", which the view holder checks to
        // pick the infinity font size.
        return _str.replace("inf", "\u221E");
    }

// overrides
    @Override
    public String expanderSubscriptionKeyString()
    {
        return m_key.toString();
    }

    @Override
    public PdfExpanderPerformanceChartParams chartParams()
    {
        // Built on first request from the key with the PNL scanner type, then reused.
        if (m_chartParams == null)
        {
            m_chartParams = new PdfExpanderPerformanceChartParams(m_key, PdfPerformanceScannerType.PNL);
        }
        return m_chartParams;
    }

    @Override
    public String toString()
    {
        return "PdfStrategiesTableRow[name=" + m_name + ", key=" + m_key + "; expanded=" + expanded() + "]";
    }

// accessors
    public String expProfit()
    {
        return m_expProfit;
    }

    @Override
    public Object expanderSubscriptionKey()
    {
        return m_key;
    }

    public String key()
    {
        return m_key;
    }

    public String name()
    {
        return m_name;
    }

    public String pnlFrom()
    {
        return m_pnlFrom;
    }

    public String pnlTo()
    {
        return m_pnlTo;
    }

    public String price()
    {
        return m_price;
    }

    public String shapeRatio()
    {
        return m_shapeRatio;
    }
}
