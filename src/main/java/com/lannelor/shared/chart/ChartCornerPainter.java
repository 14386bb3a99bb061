/*
 * Lays out and paints a row of chart period labels followed by a square gear icon, and maps later
 * touches back to them. drawChartCorner sizes one reusable Rect per period in m_hitRects through
 * drawChartCornerLabel, places the gear after the row, widens the hit areas and writes the
 * corner's bottom and right edges back into the ChartCornerData. onTouchEvent reads those same
 * rectangles, so it finds nothing until drawChartCorner has run at least once. Passing skipDrawing
 * lets a caller compute the layout and hit areas without painting.
 */
package com.lannelor.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import chart.ChartCornerData;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

public class ChartCornerPainter
{
    public static final Drawable GEAR_ICON = L.getDrawable(R.drawable.config);

    /**
     * Sum of LABEL_GAP and HIT_GAP, set in the static block after both parts are read; used as the
     * padding on each side of a label's text.
     */
    public static final int CUM_GAP;

    /**
     * Read from a dimension resource in the static block; it is the inset between a label's hit
     * rect and its painted highlight box.
     */
    public static       int    HIT_GAP;

    public static       int    LABEL_GAP;

    public final Paint  m_paint        = new Paint();

    public Rect m_gearHitRect    = new Rect();

    public final ChartCornerData m_chartCornerData;

    /**
     * Scratch rect reused for every highlight, so drawing a label allocates nothing.
     */
    public Rect         m_highlightRect;

    /**
     * One Rect per period entry, or a single Rect when the data has no list; created on first draw
     * and rebuilt only when the count changes, so the same Rect objects are reused across draws.
     */
    public ArrayList m_hitRects;

    public final int m_chartFont;

    //------------------------------------------------------------------------------------------------------------------
    static
    {
        LABEL_GAP = L.getDimensionPixels(R.dimen.chart_label_gap);
        HIT_GAP = L.getDimensionPixels(R.dimen.chart_label_spacing);
        CUM_GAP = LABEL_GAP + HIT_GAP;
    }

    //------------------------------------------------------------------------------------------------------------------
    public ChartCornerPainter(ChartCornerData chartCornerData)
    {
        m_chartFont = (int)L.getDimension(R.dimen.chart_font_size);
        m_highlightRect = new Rect();

        m_chartCornerData = chartCornerData;
        BarGraphPainter.setFontHeight(m_paint, m_chartFont);
    }

    //------------------------------------------------------------------------------------------------------------------
    public void drawChartCorner(Canvas canvas, ChartLookAndFeel lookAndFeel, int left, int top, boolean skipDrawing)
    {
        // a top of -1 means the top is derived from the font spacing
        if (top == -1)
        {
            // Example: a font spacing of 30 px gives a top of 15.
            top = (int)(m_paint.getFontSpacing() / 2);
        }

        m_paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The translated current label is compared with each translated entry in
        // drawChartCornerLabel to pick the selected one.
        String currentPeriod = ChartUtils.getBarSizeChartPeriodTranslated(m_chartCornerData.label());

        final List timePeriodOrBarSizeList = m_chartCornerData.timePeriodOrBarSizeList();
        // A null list still gets one hit rect, used for the single current-period label in the
        // else branch.
        final int size = timePeriodOrBarSizeList == null? 1: timePeriodOrBarSizeList.size();

        if (m_hitRects == null)
        {
            m_hitRects = new ArrayList(size);
        }

        // check if size of list changed and rebuild the hit rect
        if (m_hitRects.size() != size)
        {
            //  need to rebuild the list because sizes changed
            m_hitRects.clear();
            for (int ii = 0; ii < size; ii++)
            {
                m_hitRects.add(new Rect());
            }
        }

        int labelHeight = (int)m_paint.getFontSpacing();
        int descent = m_paint.getFontMetricsInt().descent;

        if (timePeriodOrBarSizeList != null)
        {
            for (int ii = 0; ii < size; ii++)
            {
                // draw the interval name along the top of the chart
                String intervalName = ChartUtils.getBarSizeChartPeriodTranslated((String)timePeriodOrBarSizeList.get(ii));

                Rect currHitRect = (Rect)m_hitRects.get(ii);
                drawChartCornerLabel(canvas, lookAndFeel, currHitRect, left, top, intervalName, currentPeriod, skipDrawing, labelHeight, descent);

                // Labels sit side by side: each rect's width, text width plus 2 * CUM_GAP, moves
                // left to the next label's start.
                int width = currHitRect.width();

                left += width;
            }

            // draw gear button
            int halfSpacing = HIT_GAP / 2;
            // After the loop left is the right edge of the last label, so the gear starts HIT_GAP
            // to its right.
            int gearLeft = left + HIT_GAP;
            // The gear takes its size and top from the first label's rect; every label has the
            // same height, labelHeight + 2 * CUM_GAP.
            Rect h = (Rect)m_hitRects.get(0);
            int height = h.height();
            int gearTop = h.top;
            
            // gear icon button is squared
            m_gearHitRect.set(gearLeft, gearTop, gearLeft + height, gearTop + height);
            if (!skipDrawing)
            {
                GEAR_ICON.setBounds(m_gearHitRect);
                GEAR_ICON.draw(canvas);
            }

            // A negative inset grows the gear hit area by halfSpacing + HIT_GAP on each side
            // beyond the icon bounds set above; e.g. HIT_GAP 4 grows it by 6 px per side.
            m_gearHitRect.inset(-halfSpacing - HIT_GAP, -halfSpacing - HIT_GAP);
            
            // adjust all hit rects in order to match gear hit rect height
            int margin = (m_gearHitRect.height() - height) / 2;
            for (int ii = 0; ii < size; ii++)
            {
                ((Rect)m_hitRects.get(ii)).inset(0, -margin);
            }

            // The bottom is taken from the unexpanded gear, while the right edge comes from the
            // expanded hit rect.
            m_chartCornerData.cornerBottom(gearTop + height+1);
            m_chartCornerData.cornerRight(m_gearHitRect.right + 1);
        }
        else
        {
            Rect h = (Rect)m_hitRects.get(0);
            drawChartCornerLabel(canvas, lookAndFeel, h, left, top, currentPeriod, null, skipDrawing, labelHeight, descent);
            // With no list only the current-period label is drawn, with no selection value, and
            // its hit rect is not grown; the reported bottom is the label bottom minus CUM_GAP.
            int cornerSize = h.bottom - CUM_GAP ;
            m_chartCornerData.cornerBottom(cornerSize + 1);
            m_chartCornerData.cornerRight(h.right + 1);
        }
        
    }

    public final float fontWidth(String str)
    {
        return m_paint.measureText(str);
    }

    /**
     * Sets rect to the label's box at left and top and, unless skipDrawing, paints it; returns
     * that rect, or null without changing rect when the label fails the BaseUtils.isNotNull check.
     * Example: text 40 px wide, CUM_GAP 10 and labelHeight 20 give a 60 x 40 box.
     */
    public final Rect drawChartCornerLabel(Canvas canvas, ChartLookAndFeel lookAndFeel, Rect rect, int left, int top, String label, String currentPeriod, boolean skipDrawing, int labelHeight, int descent)
    {
        if (!BaseUtils.isNotNull(label))
        {
            return null;
        }

        int padding = (int)fontWidth(label);
        int height = labelHeight + CUM_GAP * 2;

        rect.set(left, top, left + padding + CUM_GAP * 2, top + height);

        if (!skipDrawing)
        {
            boolean isSelected = BaseUtils.equals(label, currentPeriod);
            // A box is painted behind every label unless the chart area is transparent, but the
            // selected label always gets one; it is inset by HIT_GAP so the touch area is larger
            // than what is shown.
            if (!lookAndFeel.chartAreaTransparentBg() || isSelected)
            {
                m_highlightRect.set(rect);
                m_highlightRect.inset(HIT_GAP, HIT_GAP);
                // Selected labels swap colors: label color as fill and background color as text.
                m_paint.setColor(isSelected ? lookAndFeel.chartLabelColor() : lookAndFeel.chartAreaBackgroundColor());
                canvas.drawRect(m_highlightRect, m_paint);
            }

            m_paint.setColor(isSelected ? lookAndFeel.chartAreaBackgroundColor() : lookAndFeel.chartLabelColor());
            // Text starts CUM_GAP in from the left, and the baseline sits labelHeight - descent
            // below the top padding so descenders stay inside the box.
            canvas.drawText(label, left + CUM_GAP, top + CUM_GAP + labelHeight - descent, m_paint);
        }

        return rect;
    }

    // returns the corner action clicked, or null
    public String onTouchEvent(MotionEvent event, PointF indicatorLocation)
    {
        // Touches are tested against the label rects first and then the gear; when
        // indicatorLocation is given it must fall in the same rect as the touch. A label match
        // returns the raw list entry, not its translated text.
        int x = (int)event.getX();
        int y = (int)event.getY();

        if (m_hitRects != null)
        {
            // check interval labels
            int size = m_hitRects.size();
            for (int ii = 0; ii < size; ii++)
            {
                Rect rect = (Rect)m_hitRects.get(ii);

                boolean contains = rect.contains(x, y);
                if (contains)
                {
                    contains = indicatorLocation == null || rect.contains((int)indicatorLocation.x, (int)indicatorLocation.y);
                    if (contains)
                    {
                        List timePeriodOrBarSizeList = m_chartCornerData.timePeriodOrBarSizeList();
                        // In the null-list layout hit rect 0 exists but there is no entry, so a
                        // touch there falls through to the gear check.
                        if (timePeriodOrBarSizeList != null && ii < timePeriodOrBarSizeList.size())
                        {
                            return (String)timePeriodOrBarSizeList.get(ii);
                        }
                    }
                    // Only the first rect containing the touch is tested; if it yields nothing the
                    // search goes straight to the gear.
                    break;
                }
            }

            // check gear button
            boolean contains = m_gearHitRect.contains(x, y);
            if (contains)
            {
                contains = indicatorLocation == null || m_gearHitRect.contains((int)indicatorLocation.x, (int)indicatorLocation.y);
                if (contains)
                {
                    return "GEAR";
                }
            }
        }

        return null;
    }
}
