/*
 * Draws either a centred text message or a profit chart built from PerformanceChartData;
 * setChartData and setLabel each clear the other. For a chart, onDraw first lets ChartLayout
 * compute the scalers, the y grid step and the label widths, recomputing only when the view size
 * differs from the cached one. drawChart then paints the y grid and labels, the x labels, and
 * finally each section segment as a gradient-filled area down to the zero line plus a coloured
 * line. Any exception during drawing is logged rather than thrown.
 */
package com.lannelor.shared.chart.profit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import chart.Scaler;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import utils.NumberUtils;
import utils.S;

public class PerformanceChartView extends View {
    public final Paint m_paint = new Paint();
    public final TextPaint m_textPaint = new TextPaint();

    public PerformanceChartData m_chartData;

    public final ChartLayout m_chartLayout = new ChartLayout();

    public final float m_chartFontSize = L.getDimension( R.dimen.chart_font_size);
    public final String m_profitStr = L.getString( R.string.PROFIT );
    public final String m_priceStr = L.getString( R.string.PRICE );

    /**
     * Theme colours are read in field initialisers, which run after the View constructor, so
     * getContext is already set; positive and negative colour the parts above and below zero.
     */
    public final int m_positive = BaseUIUtil.getColorFromTheme( getContext(), R.attr.positive);
    public final int m_negative = BaseUIUtil.getColorFromTheme( getContext(), R.attr.negative);
    public final int m_primary = BaseUIUtil.getColorFromTheme(getContext(), R.attr.primary_text);

    public String m_label;

    public PerformanceChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
     }

    public final void init() {
        // This text paint is used only for the centred message; axis text is drawn with m_paint.
        m_textPaint.setTextSize(m_chartFontSize);
        m_textPaint.setColor(m_primary);
    }

    public void setChartData( PerformanceChartData data) {
        // Sections are built here before the data is stored. reset clears the cached size so the
        // next draw recomputes the layout for the new data.
        data.preparePoints();
        m_chartData = data;
        m_chartLayout.reset();
        m_label = null;
        invalidate();
    }

    public void setLabel(String label) {
        m_label = label;
        m_chartData = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            int width = getWidth();
            int height = getHeight();

            if (width == 0 || height == 0) return; // not laid out yet

            super.onDraw( canvas );

            if (m_label != null) {
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(m_label, 0, m_label.length(), m_textPaint, width);
                builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
                // Shifts down by half the space left after one line of text. Example: height 200
                // and font size 30 give an offset of 85.
                canvas.translate(0, (height - m_chartFontSize) / 2);
                builder.build().draw(canvas);
            }
            else if (m_chartData != null) {
                layoutChart();
                drawChart( canvas );
            }
        }
        catch (Throwable t) {
            // Catching Throwable keeps a bad data set from breaking the draw pass; the view then
            // stays blank or partly drawn.
            S.err( "Failed to draw PerformanceChart: " + t, t );
        }
    }

    public final void layoutChart() {
        // prepare everything for drawing
        int width = getWidth();
        int height = getHeight();

        m_chartLayout.initIfNeeded(width, height, m_chartData, m_chartFontSize, m_paint, m_profitStr);
    }

    public final void drawChart(Canvas canvas) {
        m_paint.setStyle(Paint.Style.STROKE);

        List sections = m_chartData.sections();

        if (sections.size() > 0) {
            // Axes are drawn first so the areas and curve sit on top of the grid; drawXAxis also
            // inherits the grey colour that drawYAxis leaves on the paint.
            drawYAxis(canvas);
            drawXAxis(canvas);

            m_paint.setAntiAlias(true);
            m_paint.setStrokeWidth(3);

            Scaler priceScaler = m_chartLayout.m_yScaler;
            Scaler axeScaler = m_chartLayout.m_xScaler;

            // Starting at 0 keeps zero inside the range, so the gradient extents are measured from
            // the zero line. Example: profits from 2 to 8 give yMin 0 and yMax 8.
            float yMin = 0;
            float yMax = 0;

            // find min max
            for (Object section1 : sections) {
                List section = (List) section1;
                int len = section.size();

                for (int j = 0; j < len; j++) {
                    PointF point = (PointF) section.get(j);

                    yMin = Math.min( yMin, point.y );
                    yMax = Math.max(yMax, point.y);
                }
            }
            float pMin = priceScaler.scaleFtoF( yMin );
            float pMax = priceScaler.scaleFtoF( yMax );
            float p0 = priceScaler.scaleFtoF( 0 );

            // draw areas underneath. Sections are only positive or negative
            for (Object section1 : sections) {
                List section = (List) section1;
                int len = section.size();
                if (len > 1) {
                    PointF last = (PointF) section.get(0);
                    float lastX = axeScaler.scaleFtoF( last.x );
                    float lastY = priceScaler.scaleFtoF( last.y );

                    for (int j = 1; j < len; j++) {
                        PointF point = (PointF) section.get(j);

                        float maxProfit = Math.max( point.y, last.y);
                        float minProfit = Math.min( point.y, last.y);

                        // Because preparePoints split every sign change, a segment's endpoints
                        // never lie on opposite sides of zero. A segment lying entirely on zero
                        // gets null, a grey line and no fill.
                        Boolean isPositive = maxProfit > 0 ? Boolean.TRUE : minProfit < 0 ? Boolean.FALSE : null;

                        int color = isPositive == null ? Color.GRAY : isPositive ? m_positive : m_negative;

                        float x = axeScaler.scaleFtoF( point.x );
                        float y = priceScaler.scaleFtoF( point.y );

                        // Quadrilateral between the segment and the zero line, closed back at its
                        // start.
                        Path triangle = new Path();
                        triangle.moveTo(lastX, p0);
                        triangle.lineTo(lastX, lastY);
                        triangle.lineTo(x, y);
                        triangle.lineTo(x, p0);
                        triangle.lineTo(lastX, p0);

                        if (isPositive != null) {
                            // fill area from y to 0
                            LinearGradient linearGradient = new LinearGradient( 0, isPositive ? pMax : pMin, 0, p0, color, Color.TRANSPARENT, Shader.TileMode.REPEAT );
                            m_paint.setShader( linearGradient );
                            m_paint.setStyle( Paint.Style.FILL );
                            m_paint.setColor( BaseUIUtil.setAlpha( color, 128 ) );
                            canvas.drawPath( triangle, m_paint );
                            // The shader is removed so that the line below is drawn in the solid
                            // segment colour.
                            m_paint.setShader( null );
                        }

                        // draw graph line
                        m_paint.setStyle( Paint.Style.STROKE );
                        m_paint.setColor( color );
                        canvas.drawLine( lastX, lastY, x, y, m_paint );

                        lastX = x;
                        lastY = y;
                        last = point;
                    }
                }
            }
        }
    }

    /**
     * Caches everything drawing needs that depends on view size and data: the chart area, the y
     * label column, both scalers, the y grid step and its label format.
     */
    public static class ChartLayout {

        public int m_viewWidth;
        public int m_viewHeight;

        // Layout (px)
        public int m_chartWidth;
        public int m_chartHeight;

        // Width of labels
        public int m_yAxeWidth;

        // Gap between chartWidth and labels
        public int m_yAxeGap;

        // scaler
        public Scaler m_xScaler;
        public Scaler m_yScaler;

        // currency
        public DecimalFormat m_priceFormatter;
        public double m_ySegment;

        /**
         * Recomputes only when the size differs from the cached one, so reset must run whenever
         * the data changes. With no sections, nothing is computed.
         */
        public void initIfNeeded(int width, int height, PerformanceChartData chartData, float chartFontSize, Paint paint, String profitStr) {
            List sections = chartData.sections();
            if (sections.size() > 0) {
                if ( m_viewWidth != width || m_viewHeight != height) {
                    m_viewWidth = width;
                    m_viewHeight = height;
                    // The bottom band of one font size is left for the x-axis labels.
                    m_chartHeight = (int) (height - chartFontSize);

                    float yMax = Float.NEGATIVE_INFINITY;
                    float yMin = Float.POSITIVE_INFINITY;
                    float xMin = Float.POSITIVE_INFINITY;
                    float xMax = Float.NEGATIVE_INFINITY;

                    // min max over all sections
                    for (Object section1 : sections) {
                        List section = (List) section1;
                        for (Object o : section) {
                            PointF point = (PointF) o;

                            float x = point.x;
                            float y = point.y;

                            xMin = Math.min(xMin, x);
                            xMax = Math.max(xMax, x);

                            yMin = Math.min(yMin, y);
                            yMax = Math.max(yMax, y);
                        }
                    }

                    // Forces zero into the y range so that the zero line is always on the chart.
                    if (yMax > 0 && yMin > 0) { // all positive
                        yMin = 0;
                    } else if (yMax < 0 && yMin < 0) { // all negative
                        yMax = 0;
                    }

                    float yMin2;
                    float yMax2;
                    float delta = yMax - yMin;
                    // After zero is included, the range is empty only when every y is 0; it is
                    // then widened to -1.5..1.5. Otherwise 5% of the range is added at each end;
                    // for example, a range of 100 gives 5.
                    if (delta == 0) {
                        float gap = (3f - delta) / 2;
                        yMax2 = yMax + gap;
                        yMin2 = yMin - gap;
                    }
                    else {
                        float gap = delta / 20f;
                        yMax2 = yMax + gap;
                        yMin2 = yMin - gap;
                    }

                    // segment size and label format
                    defineYSegment( height, yMax2, yMin2, chartFontSize);

                    double max = yMax2;
                    double min = yMin2;
                    // drawYAxis takes its label range back from this scaler through srcMin and
                    // srcMax.
                    m_yScaler = new Scaler( min, max, m_chartHeight, 0L, false); // flipped

                    // Finds the top grid value, which is the first multiple of the step at or
                    // above max when max is positive. Example: max 8.4 with step 2 gives 10.
                    // drawYAxis repeats the same search.
                    double value2 = 0;
                    if (max > 0) {
                        while (value2 < max) {
                            value2 += m_ySegment;
                        }
                    } else {
                        double v = value2;
                        while (v - m_ySegment > max) {
                            value2 -= m_ySegment;
                            v -= m_ySegment;
                        }
                    }

                    // widest label
                    int labelWidth = (int) paint.measureText(profitStr) + 1;
                    // Takes the widest of the profit caption and every grid label from one step
                    // below the top value down to min. The gap is 15% of that width; for example,
                    // width 60 gives gap 9 and a 69 px column.
                    for (double value = value2 - m_ySegment; value >= min; value -= m_ySegment) {
                        labelWidth = Math.max(labelWidth, (int) paint.measureText(m_priceFormatter.format(value)));
                    }

                    m_yAxeGap = (int) (labelWidth * 0.15);
                    m_yAxeWidth = m_yAxeGap + labelWidth;
                    m_chartWidth = m_viewWidth - m_yAxeWidth;

                    // The x scaler gets 0 and m_chartWidth as its pixel bounds, leaving the label
                    // column to the right.
                    m_xScaler = new Scaler( xMin, xMax, 0L, m_chartWidth, false);
                }
            }
        }

        /**
         * Picks a step of 1, 2, 5 or 10 times a power of ten close to the range divided by the
         * label count, and sets matching decimals on a fresh formatter.
         */
        public void defineYSegment(int chartHeight, float yMax, float yMin, double labelHeight) {

            // Label formatter
            m_priceFormatter = NumberUtils.getDefaultDecimalFormat();

            // The default segment value is kept when there is no usable size, and
            // numberOfLabels is at least 1 so the segment stays finite.
            if (chartHeight <= 0 || labelHeight <= 0) {
                // default segment
                m_ySegment = 1;
                return;
            }

            // Allows one label per 1.5 label heights. Example: height 600 and label height 30 give
            // 13 labels.
            int numberOfLabels = Math.max(1, (int) (chartHeight / 1.5 / labelHeight));

            // What should be the normalized segment size
            double segment = (yMax - yMin) / numberOfLabels;
            // Splits the raw step into a power of ten and a mantissa from 1 up to 10. Example: a
            // range of 0.26 over 13 labels gives 0.02, exponent -2 and mantissa 2, so the step is
            // 0.02.
            int exponent = (int) Math.floor(Math.log10(segment));
            double fromPower10 = Math.pow(10, exponent);
            double scaledSegment = segment / fromPower10;

            // Which of 1,2,5 or 10
            double finalSegmentScale;
            if (scaledSegment >= 1 && scaledSegment < 1.5) {
                finalSegmentScale = 1;
            } else if (scaledSegment >= 1.5 && scaledSegment < 3.5) {
                finalSegmentScale = 2;
            } else if (scaledSegment >= 3.5 && scaledSegment < 7.5) {
                finalSegmentScale = 5;
            } else {
                finalSegmentScale = 10;
            }
            double finalSegment = finalSegmentScale * fromPower10;

            // Format of each label
            int decimalPlace;
            // Decimals follow the step's exponent. A step of 10 needs 0 decimals, a step of 0.02
            // needs 2, and a raw 0.08 rounded up to 0.1 needs only 1.
            if (exponent >= 0) {
                decimalPlace = 0;
            } else {
                if (finalSegmentScale == 10) {
                    // For 10 we get a value of 1,000 (other values can hit 6.00 or 5.00 when scaling)
                    decimalPlace = -exponent - 1;
                } else {
                    decimalPlace = -exponent;
                }
            }

            m_priceFormatter.setMinimumFractionDigits(decimalPlace);
            m_priceFormatter.setMaximumFractionDigits(decimalPlace);
            m_priceFormatter.setMinimumIntegerDigits(1);

            m_ySegment = finalSegment;
        }

        /**
         * Zeroing the cached size forces initIfNeeded to recompute on the next draw.
         */
        public void reset() {
            m_viewWidth = 0;
            m_viewHeight = 0;
        }
    }

    /**
     * Labels the x axis along the bottom row with roughly eight rounded steps. Labels are drawn
     * from right to left, so a label that would overlap the caption or the label to its right is
     * skipped.
     */
    public void drawXAxis(Canvas canvas) {
        List sections = this.m_chartData.sections();

        if (sections.size() > 0) {
            Scaler xScaler = this.m_chartLayout.m_xScaler;

            float xMin = Float.POSITIVE_INFINITY;
            float xMax = Float.NEGATIVE_INFINITY;

            for (Object section1 : sections) {
                List section = (List) section1;

                int len;
                if ((len = section.size()) > 0) {
                    for (int j = 0; j < len; j++) {
                        PointF point = (PointF) section.get(j);

                        float x = point.x;
                        xMin = Math.min(xMin, x);
                        xMax = Math.max(xMax, x);
                    }
                }
            }

            final float xRange = xMax - xMin;

            // Example: an x range of 37 gives a raw step of 4.625, exponent 0 and mantissa 4.625,
            // so the step is 5.
            final double segment = xRange / 8;

            final int exponent = (int) Math.floor(Math.log10(segment));
            final double fromPower10 = Math.pow(10, exponent);
            final double scaledSegment = segment / fromPower10;

            final double finalSegment;
            if (scaledSegment >= 1 && scaledSegment < 1.5) {
                finalSegment = 1 * fromPower10;
            } else if (scaledSegment >= 1.5 && scaledSegment < 3.5) {
                finalSegment = 2 * fromPower10;
            } else if (scaledSegment >= 3.5 && scaledSegment < 7.5) {
                finalSegment = 5 * fromPower10;
            } else {
                finalSegment = 10 * fromPower10;
            }

            m_paint.setStyle(Paint.Style.FILL);

            Paint paint = this.m_paint;
            // The caption is drawn at the left of the bottom row. Labels must start to the right
            // of its end plus 5 px.
            int y = this.m_chartLayout.m_viewHeight - 1;            canvas.drawText(this.m_priceStr, 1.0F, (float) y, paint);
            int previousXEnd = (int) this.m_paint.measureText(this.m_priceStr) + 5;
            int xEnd = this.m_chartLayout.m_viewWidth;
            // Decimals come from the raw step's exponent, so a raw step of 0.08 rounded to 0.1
            // still shows two decimals.
            int decimalPlace = exponent < 0 ? -exponent : 0;
            DecimalFormat formatter = NumberUtils.getDefaultDecimalFormat();
            formatter.setMinimumFractionDigits(decimalPlace);
            formatter.setMaximumFractionDigits(decimalPlace);
            formatter.setMinimumIntegerDigits(1);

            // labels from right to left
            for (double value = (double) ((int) (xMax / finalSegment)) * finalSegment; xMin < value; value -= finalSegment) {
                String label = formatter.format(value);
                float labelWidth = this.m_paint.measureText(label);
                int x = (int) xScaler.scaleFtoF((float) value);

                // A label centred on its tick is drawn only if it fits between the caption and the
                // left edge of the last label drawn; xEnd then moves to this label's left edge.
                if (previousXEnd < x - labelWidth / 2 && x + labelWidth / 2 < (float) xEnd) {
                    canvas.drawText(label, x - labelWidth / 2, (float) y, this.m_paint);
                    xEnd = (int) (x - labelWidth / 2);
                }
            }
        }
    }

    /**
     * Draws a horizontal grid line at each step from the top grid value down to the scaler's lower
     * bound, with labels in the column to the right of the chart.
     */
    public void drawYAxis(Canvas c) {
        double ySegment = this.m_chartLayout.m_ySegment;
        Scaler yAxeScaler = this.m_chartLayout.m_yScaler;
        NumberFormat labelFormatter = this.m_chartLayout.m_priceFormatter;

        double yMin = yAxeScaler.srcMin();
        double yMax = yAxeScaler.srcMax();

        double value = 0;

        // Same top-value search as in initIfNeeded, so grid lines fall on multiples of the step.
        if (yMax > 0) {
            while (value < yMax) {
                value += ySegment;
            }
        } else {
            double v = value;
            while (v - ySegment > yMax) {
                value -= ySegment;
                v -= ySegment;
            }
        }

        this.m_paint.setColor(Color.GRAY);
        m_paint.setAntiAlias(true); // axis labels

        int x = m_chartLayout.m_chartWidth + this.m_chartLayout.m_yAxeGap;
        // Grid lines stop one pixel short of the label column.
        int chartWidth = m_chartLayout.m_chartWidth - 1;

        int i = 0;
        for (; value >= yMin; value -= ySegment) {
            int y = (int) yAxeScaler.scaleFtoF((float) value); // inverted! still (Scaler to draw axis 0 at the top)

            // The line at value 0 is drawn two pixels wide; all other lines are one pixel wide.
            boolean zeroLine = value == 0;
            drawGridLine(c, y, 0, chartWidth, zeroLine);

            float labelY = (float) y;

            if (labelY - m_chartFontSize > 0) { // skip labels that would be cut off at the top
                // The first label that fits shows the profit caption instead of a number; i counts
                // only the labels actually drawn.
                String label = i == 0 ? this.m_profitStr : labelFormatter.format(value);
                this.drawYLabel(c, x, y, label);
                ++i;
            }
        }
    }

    public final void drawGridLine(Canvas c, int y, int start, int end, boolean zeroLine) {
        this.m_paint.setStrokeWidth( zeroLine ? 2 :1);
        c.drawLine((float) start, (float) y, (float) end, (float) y, this.m_paint);
    }

    public final void drawYLabel(Canvas c, int x, int y, String lab) {
        // Text is drawn with FILL style and keeps the paint's current colour, which is the grey
        // set in drawYAxis.
        this.m_paint.setStyle(Paint.Style.FILL);
        c.drawText(lab, (float) x, (float) y, this.m_paint);
    }
}
