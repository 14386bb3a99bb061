/*
 * Custom view that draws a PieRow as a ring of colored segments, with the row's total caption and
 * a localized label in the hole. onMeasure derives the outer oval, band thickness and inner oval;
 * onDraw then fills one segment per allocation and draws both strings, reusing one Paint. A row
 * must be set through pieRow before the first draw. In the layout editor, the constructor installs
 * a three-slice sample row.
 */
package com.lannelor.shared.activity.partitions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.chart.PieRowTheme;
import com.lannelor.shared.i18n.L;

import java.util.ArrayList;
import java.util.List;

public class PieView extends View {
    public Paint            m_painter = new Paint();
    public RectF m_oval    = new RectF();
    public RectF m_ovalInner    = new RectF();
    public Rect       		 m_bounds = new Rect();
    public Path             m_piePath = new Path();
    public PieRow     m_pieRow;
    public String m_totalValue;
    public int m_viewWidth;
    public int m_viewHeight;
    public float m_chartBandThickness;

    protected static final float    FONTSCALE       = 1.4f;

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The sample row has no partition, so parseAllocations returns early and the slices and
        // total are set directly.
        if (isInEditMode()) {
            List allocations = new ArrayList();
            Allocation allocation = new Allocation();
            allocation.caption("My Investments");
            allocation.percentage("33%");
            allocation.color(Color.BLUE);
            allocations.add(allocation);
            allocation = new Allocation();
            allocation.caption("The Motley Fool");
            allocation.percentage("33%");
            allocation.color(Color.MAGENTA);
            allocations.add(allocation);
            allocation = new Allocation();
            allocation.caption("Greenwich Capital");
            allocation.percentage("34%");
            allocation.color(Color.YELLOW);
            allocations.add(allocation);
            PieRow row = new PieRow("1", null);
            row.allocations(allocations);
            row.total("$896K");
            row.theme(PieRowTheme.THEME_LIGHT);
            pieRow(row);
        }
        init();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);

        viewWidth(requestedWidth);
        viewHeight(requestedHeight);
        
        // The oval is sized from the smaller side and anchored at 10,10. Example: 400x300 gives an
        // oval from 10 to 270 (width 260), a band of 260*0.166=43.16, and an inner oval from 53.16
        // to 226.84.
        if (m_viewHeight < m_viewWidth) {
        	m_oval.set(10, 10, m_viewHeight * 0.9f, m_viewHeight * 0.9f);
        } else {
        	m_oval.set(10, 10, m_viewWidth * 0.9f, m_viewWidth * 0.9f);
        }

        m_chartBandThickness = m_oval.width() * 0.166f;
        m_ovalInner.set(m_oval);
        m_ovalInner.inset(m_chartBandThickness, m_chartBandThickness);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		m_painter.setStyle(Paint.Style.FILL);
		m_painter.setAntiAlias(true);
		drawChart(canvas);
		drawTotal(canvas);
    }

    public final void init() {
    	setWillNotDraw(false);
    	m_totalValue = L.getString(R.string.PIECHART_TOTAL_VALUE);
    }

    public void drawChart(Canvas canvas) {
        List allocations = m_pieRow.allocations();
        for (Object obj : allocations) {
        	Allocation allocation = (Allocation)obj;
	        m_painter.setColor(allocation.color());
	        float angleStart = allocation.pieChartAngleStart();
	        // Angles are in degrees as Path.arcTo takes them, clockwise from the positive x axis.
	        float angleSweep = allocation.pieChartAngleEnd() - angleStart;
	        m_piePath.reset();   
	        m_piePath.arcTo(m_oval, angleStart, angleSweep, false);
	        // The inner arc runs back from the slice's end to its start, so closing the path
	        // yields a band segment rather than a full wedge.
	        m_piePath.arcTo(m_ovalInner, angleStart + angleSweep, -angleSweep, false);
	        m_piePath.close();
	        canvas.drawPath(m_piePath, m_painter);
        }
    }

    public void drawTotal(Canvas canvas) {
        m_painter.setColor(m_pieRow.theme().totalValueColor());
        // Example: with the 260-wide oval the hole radius is 130-43.16=86.84, so the caption may
        // fill 121.6 pixels of width and the label below it 104.2.
        setFontSize((m_oval.width() / 2.0f - m_chartBandThickness) * FONTSCALE, m_pieRow.total());
        m_painter.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(m_pieRow.total(), m_oval.centerX(), m_oval.centerY(), m_painter);

        // drawText for second string
        float maxWidth = (m_oval.width() / 2.0f - m_chartBandThickness) * 1.2f;
        setFontSize(maxWidth, m_totalValue);
        String totalValue = m_totalValue;
        // Check if the font is too small (due to too much text) and then
        // shorten the text with '...' if it is too small.
        if (m_painter.getTextSize() < 8.0f) {
            // Only the tail (the second half) is swapped for "...".
            totalValue = totalValue.substring(0, totalValue.length() / 2) + "...";
            setFontSize(maxWidth, totalValue);
        }
        // This is measured at the label's size, which the Paint still holds, and places the label
        // 1.4 such heights below the center.
        int totalHeight = getTextHeight(m_pieRow.total());
        m_painter.setColor(m_pieRow.theme().totalValueStringColor());
        m_painter.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(totalValue, m_oval.centerX(), m_oval.centerY() + totalHeight * 1.4f, m_painter);
    }

    /**
     * Grows the size from 8 in 0.1 steps until the text is wider than maxWidth, then steps back
     * once, keeping the last size that fit. If size 8 is already too wide, the result is 7.9.
     */
    public final void setFontSize(float maxWidth, String text) {
        float fontSize = 8.0f;
        m_painter.setTextSize(fontSize);
        while (true) {
            m_painter.getTextBounds(text, 0, text.length(), m_bounds);
            if (m_bounds.width() > maxWidth) {
                m_painter.setTextSize(fontSize - 0.1f);
                break;
            }
            fontSize += 0.1f;
            m_painter.setTextSize(fontSize);
        }
    }

    public final int getTextHeight(String text) {
        m_painter.getTextBounds(text, 0, text.length(), m_bounds);
        return m_bounds.height();
    }

    public void pieRow(PieRow pieRow) {
        m_pieRow = pieRow;
    }

	public void viewHeight(int viewHeight) {
		m_viewHeight = viewHeight;
	}

	public void viewWidth(int viewWidth) {
		m_viewWidth = viewWidth;
	}
    
}
