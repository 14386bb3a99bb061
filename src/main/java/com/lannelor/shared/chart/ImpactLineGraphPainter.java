/*
 * Paints a line chart with no grid lines and a dot with a halo at the last point. A drop shadow
 * under the line is added unless the UI flag checked in the constructor turns it off. For the 1d
 * period it also draws a dashed line at the record's open price and widens the value range to keep
 * that line in view. Time labels depend on the period, and prices carry the record's currency.
 */
package com.lannelor.shared.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import chart.ChartPaintSettings;
import chart.ChartPlotMetrics;
import chart.IGraphData;
import chart.MinMax;
import chart.Scaler;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.PriceRule;
import control.Record;

import java.util.Date;

import utils.DateFormatHelper;

public class ImpactLineGraphPainter extends LineGraphPainter {
    /**
     * A dash pattern of 5 pixels drawn and 5 skipped, with no phase offset, used for the open
     * price line.
     */
    public static final DashPathEffect OPEN_PRICE_DASHED_EFFECT = new DashPathEffect(new float[]{5, 5}, 0);

    public final Record m_record;
    public final String m_timePeriod;
    public final Paint m_priceLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set once in the constructor; finishDrawBars adds the shadow layer only when this is true.
     */
    public final boolean m_lineShadow;

    public ImpactLineGraphPainter(IGraphData data, Record record, String timePeriod) {
        super(data, false, null);
        m_record = record;
        m_timePeriod = timePeriod;
        lineSize(L.getDimensionPixels(R.dimen.impact_chart_line_size));
        m_priceLinePaint.setPathEffect(OPEN_PRICE_DASHED_EFFECT);
        m_priceLinePaint.setStrokeWidth(3);
        m_priceLinePaint.setStyle(Paint.Style.STROKE);
        m_lineShadow = !AllowedFeatures.useHsbcUi();
    }

    @Override
    public void drawGridLine(int x, int y, int xTo, int yTo, boolean drawVBounds, boolean drawHBounds) {
        // grid lines are not drawn
    }

    @Override
    public void drawPriceLevelLine(int w, int h, Scaler scaler) {
        Long linePrice = getLinePrice();
        if (linePrice != null) {
            // The open price is in the same scaled long units as the data, so the scaler maps it
            // straight to a y coordinate.
            int y = scaler.scale(linePrice);
            m_priceLinePaint.setColor(lookAndFeel().hGridLineColor());
            Canvas canvas = graphics();
            canvas.drawLine(w, y, h, y, m_priceLinePaint);
        }
    }

    @Override
    public String formatTime(long bCol) {
        // Periods ending in d or w, and exactly 1m, get day, month and time labels, and every
        // other period gets day, month and year; for example 5d shows the time of day while 3m
        // does not.
        if (m_timePeriod.endsWith("d") || m_timePeriod.endsWith("w") || m_timePeriod.equals("1m")) {
            return DateFormatHelper.DD_MMM_HH_MIN_FORMAT.format(new Date(bCol));
        } else  {
            return DateFormatHelper.DD_MMM_YY_FORMAT.format(new Date(bCol));
        }
    }

    @Override
    public void updateMinMax(MinMax minMax, int point1, int point2) {
        super.updateMinMax(minMax, point1, point2);
        // Including the open price in the range keeps its line on screen even when every data
        // point lies above or below it.
        Long linePrice = getLinePrice();
        if (linePrice != null) {
            minMax.updateMinMax(linePrice, linePrice);
        }
    }

    // open price level, shown only for the "1d" period
    public final Long getLinePrice() {
        if (BaseUtils.equals(m_timePeriod, "1d")) {
            IGraphData data = data();
            PriceRule rule = data.priceRule();
            if (rule != null) {
                String openQuote = m_record.open();
                if (BaseUtils.isNotNull(openQuote)) {
                    Double toDouble = rule.getPriceDoubleOrNull(openQuote);
                    if (toDouble != null) {
                        double p = toDouble;
                        long factor = data.factor();
                        // Scales by the data factor and truncates, so an open of 12.5 with factor
                        // 100 gives 1250; a missing rule, open quote or parsed value gives null.
                        return (long) (p * factor);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public CharSequence addCurrencyIfNeeded(CharSequence priceStr) {
        String currency = m_record.currency();
        // USD gets a leading dollar sign, and any other currency follows the price after a space,
        // as in 12.5 EUR.
        return BaseUtils.equals(currency, "USD") ?
                BaseUIUtil.forceLTRTextDirection("$" + priceStr) : BaseUIUtil.forceLTRTextDirection(priceStr + " " + currency);
    }

    @Override
    public void finishDrawBars(ChartPaintSettings settings, ChartPlotMetrics plotMetrics, boolean drawLastVal) {
        int color = lookAndFeel().graphLineColor();
        if (drawLastVal && !m_linePath.isEmpty()) {
            Canvas canvas = graphics();
            // The radii scale with the line width, so a width of 5 gives a dot radius of 8 and a
            // halo radius of 14.
            final float dotSize = lineSize() * 1.6f;
            final float shadowSize = lineSize() * 2.8f;
            m_linePaint.setStyle(Paint.Style.FILL);
            m_linePaint.setColor(BaseUIUtil.setAlpha(color, 90));
            canvas.drawOval(m_lastX - shadowSize, m_lastY - shadowSize, m_lastX + shadowSize, m_lastY + shadowSize, m_linePaint);
            m_linePaint.setColor(color);
            canvas.drawOval(m_lastX - dotSize, m_lastY - dotSize, m_lastX + dotSize, m_lastY + dotSize, m_linePaint);
            m_linePaint.setStyle(Paint.Style.STROKE);
        }
        if (!m_lineShadow) {
            super.finishDrawBars(settings, plotMetrics, drawLastVal);
        } else {
            // The shadow is applied only around the super call and cleared right after it, so
            // other drawing with m_linePaint has no shadow.
            m_linePaint.setShadowLayer(15.0f, 2.0f, 10.0f, BaseUIUtil.setAlpha(color, 90));
            super.finishDrawBars(settings, plotMetrics, drawLastVal);
            m_linePaint.setShadowLayer(0f, 0f, 0f, 0);
        }
    }
}
