/*
 * Renders a performance chart from a PdfPerformanceReply into an ARGB bitmap. paintChart parses
 * each point's two number strings in US format and tracks their ranges. It builds axes from those
 * ranges, joins consecutive points with line segments, and passes everything to a painter built on
 * PdfBaseChartPainter. The nested axe classes measure and label both axes, and the layer draws
 * segments green above zero and red below, splitting any segment that crosses zero.
 * searchLineDirectionChange finds the first turn in the curve, which both the Y axis labels and a
 * guide line use. paintString and paintStr draw centered text, wrapping it at a space when it is
 * too wide.
 */
package com.lannelor.activity.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pdf.PdfPerformanceReply;

import utils.S;

public abstract class PdfPerformanceChart
{
    public static final int LINE_GREEN = PdfChartView.getColorFromRGB(0, 216, 7);
    public static final int GRAY = PdfChartView.getColorFromRGB(64, 64, 64);
    public static final int LINE_RED = PdfChartView.getColorFromRGB(252, 0, 51);
    public static final int CAPTION_GRAY = PdfChartView.getColorFromRGB(155, 155, 155);
    public static final int ORANGE = PdfChartView.getColorFromRGB(255, 127, 39);

    /**
     * Read from a dimension resource once, when the class loads; paintString, paintStr, the axes
     * and the caption all use it for text size and spacing.
     */
    public static int TEXT_SIZE = L.getDimensionPixels(R.dimen.pdf_perf_chart_font_size);

    //------------------------------------------------------------------------------------------------

    public static Bitmap paintChart(int width, int height, PdfPerformanceReply reply)
    {
        // The scanner type's caption is drawn later in the chart's top-left corner, and only when
        // it is not null.
        String caption = reply.scannerType().caption();
        List<PdfPerformanceReply.PerformancePoint> points = reply.points();
        int size = points.size();
        List<Double> xAxeVal = new ArrayList<>(size);
        List<Double> yAxeVal = new ArrayList<>(size);
        Double minX = Double.MAX_VALUE;
        Double maxX = Double.MIN_VALUE;
        Double minY = Double.MAX_VALUE;
        Double maxY = -4.4942328371557893E307;
        // US locale fixes '.' as the decimal separator whatever the device locale, so the reply's
        // strings parse the same everywhere.
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        for (int i = 0; i < size; i++)
        {
            PdfPerformanceReply.PerformancePoint pointVal = points.get(i);
            // Horizontal values come from y() and vertical values from x(); the parse error
            // message below calls them strike and perf.
            String x = pointVal.y();
            String y = pointVal.x();
            if (BaseUtils.isNotNull(x) && BaseUtils.isNotNull(y))
            {
                try
                {
                    // Both values are parsed before either is added, so a pair that fails leaves
                    // both lists in step.
                    double currX = format.parse(x).doubleValue();
                    double currY = format.parse(y).doubleValue();
                    xAxeVal.add(currX);
                    minX = Math.min(minX, currX);
                    maxX = Math.max(maxX, currX);
                    yAxeVal.add(currY);
                    minY = Math.min(minY, currY);
                    maxY = Math.max(maxY, currY);
                }
                catch (ParseException e)
                {
                    // A pair that fails to parse is logged and dropped, so the next parsed point
                    // connects straight to the previous one.
                    S.err("unable parse strike='" + x + "' or perf='" + y + "'");
                }
            }
        }
        // Lines connect consecutive parsed points, so s points give s - 1 lines. With one parsed
        // point, or none, the chart has no lines.
        int s = xAxeVal.size();
        PerformanceXAxe xAxe = new PerformanceXAxe(minX, maxX);
        PerformanceYAxe yAxe = new PerformanceYAxe(minY, maxY);
        PerformanceLine[] bars = new PerformanceLine[Math.max(s - 1, 0)];
        for (int i = 0; i < bars.length; i++)
            bars[i] = new PerformanceLine(xAxeVal.get(i), yAxeVal.get(i), xAxeVal.get(i + 1), yAxeVal.get(i + 1));
        // The segments serve as the layer's bars; both axes later receive the same array to pick
        // label positions.
        PerformanceChartLayer perfChartLayer = new PerformanceChartLayer(xAxe, yAxe, bars);
        PerformanceChartPainter painter = new PerformanceChartPainter(caption, perfChartLayer);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // draw writes into bmp through the canvas, so the returned bitmap already holds the
        // finished chart.
        painter.draw(canvas, width, height);
        return bmp;
    }

    public static Bitmap paintString(int width, int height, String str)
    {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(PdfChartView.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(TEXT_SIZE);
        // The baseline sits half a text size above the vertical middle, e.g. height 100 and
        // TEXT_SIZE 20 give y = 40; wrapped halves are drawn half a text size above and below it.
        int y = (height - TEXT_SIZE) / 2;
        paintStr(width, str, canvas, paint, y);
        return bmp;
    }

    //------------------------------------------------------------------------------------------------

    public static void paintStr(int width, String str, Canvas canvas, Paint paint, int y)
    {
        // Text that fits is drawn centered at (width - strSize) / 2; wider text is split into two
        // lines.
        int strSize = (int) paint.measureText(str);
        if (strSize > width)
        {
            // The split uses the first space at or after the middle, or else the last space before
            // it. For "Hello big world", length 15, the search starts at 7 and finds the space at
            // 9, giving "Hello big" and "world". Each half is checked again by recursion, so long
            // text can split further.
            int b = str.indexOf(' ', str.length() / 2);
            if (b == -1)
                b = str.lastIndexOf(' ', str.length() / 2);
            if (b == -1)
            {
                // Without a space the text cannot be split; the x becomes negative, so it is drawn
                // centered and overflows both edges equally.
                canvas.drawText(str, (width - strSize) / 2, y, paint);
            }
            else
            {
                String firstString = str.substring(0, b);
                paintStr(width, firstString, canvas, paint, y - TEXT_SIZE / 2);
                String secondString = str.substring(b + 1);
                paintStr(width, secondString, canvas, paint, y + TEXT_SIZE / 2);
            }
        }
        else
            canvas.drawText(str, (width - strSize) / 2, y, paint);
    }

    /**
     * Flat segments, with equal left and right Y, have no direction and are dropped first. The
     * method returns the first remaining segment whose direction differs from the next one, or
     * null if the direction never changes. For example, with Y values 0→2, 2→5, 5→3, the segment
     * 2→5 is returned, and callers use its right Y, 5, as the turning value.
     */
    public static PerformanceLine searchLineDirectionChange(final PerformanceLine[] lines)
    {
        int len = lines.length;
        List<PerformanceLine> filter = new ArrayList<>(len);
        for (int i = 0; i < len; i++)
        {
            PerformanceLine line = lines[i];
            if (line.m_leftY != line.m_rightY)
                filter.add(line);
        }
        int ln = filter.size();
        for (int i = 0; i < ln - 1; i++)
        {
            PerformanceLine line1 = filter.get(i);
            boolean line1Dir = line1.m_leftY < line1.m_rightY; // если < то вверх
            PerformanceLine line2 = filter.get(i + 1);
            boolean line2Dir = line2.m_leftY < line2.m_rightY;
            if (line1Dir != line2Dir)
                return line1;
        }
        return null;
    }

    public static class PerformanceLine
    {
        public double m_leftX;
        public double m_leftY;
        public double m_rightX;
        public double m_rightY;

        public PerformanceLine(double leftX, double leftY, double rightX, double rightY)
        {
            m_leftX = leftX;
            m_leftY = leftY;
            m_rightX = rightX;
            m_rightY = rightY;
        }
    }

    /**
     * measureWidth must run before translate, unTranslate or paintVertical, because it fills
     * m_values and m_topBottomGaps, which those methods read.
     */
    public static class PerformanceYAxe extends PdfBaseChartPainter.Axe
    {
        /**
         * Fraction of the widest label's width left as a gap between the chart's right edge and
         * the labels.
         */
        public static float RIGHT_GAP_RATIO = 0.25f;
        public int m_topBottomGaps;
        public int m_textGap;
        public List<Double> m_values;

        public PerformanceYAxe(double minVal, double maxVal)
        {
            super(minVal, maxVal, 1, "0");
        }

        @Override
        public int measureWidth(Rect chartRect, Paint mainPaint, Object[] bars)
        {
            // The layer's bars are the PerformanceLine array built in paintChart, so this cast
            // relies on that array.
            PerformanceLine[] data = (PerformanceLine[]) bars;
            m_values = buildValues(data);
            mainPaint.setTextSize(TEXT_SIZE);
            m_topBottomGaps = (int) mainPaint.getTextSize() / 2;
            int w = 0;
            for (Double val : m_values)
                w = Math.max(w, (int) mainPaint.measureText(format(val)));
            // For example, a widest label of 40 px gives a 10 px gap and a returned width of 50.
            m_textGap = (int) (w * RIGHT_GAP_RATIO);
            return w + m_textGap;
        }

        /**
         * Values are listed in priority order: the turning value, then zero, then the minimum and
         * maximum. paintVertical skips any label that overlaps an earlier one, so earlier values
         * win space. contains keeps duplicates out, e.g. when the minimum is exactly 0.
         */
        public List<Double> buildValues(PerformanceLine[] data)
        {
            List<Double> result = new ArrayList<Double>();
            PerformanceLine word = PdfPerformanceChart.searchLineDirectionChange(data);
            if (word != null)
                result.add(word.m_rightY);
            result.add(0.0);
            if (!result.contains(m_min))
                result.add(m_min);
            if (!result.contains(m_max))
                result.add(m_max);
            return result;
        }

        @Override
        public int translate(Double value, int chartHeight)
        {
            // The base mapping runs over the height less two gaps and is then shifted up by one
            // gap. The minimum and maximum therefore stay half a text height inside the chart,
            // where their labels are not clipped.
            return super.translate(value, chartHeight - m_topBottomGaps * 2) + m_topBottomGaps;
        }

        @Override
        public double unTranslate(int pixelValue, int chartHeight)
        {
            // Reverses translate: removes the one-gap offset, then maps back over the same reduced
            // height.
            return super.unTranslate(pixelValue - m_topBottomGaps, chartHeight - m_topBottomGaps * 2);
        }

        @Override
        public void paintVertical(Paint mainPaint, Canvas mainCanvas, Object[] data, Rect chartRect)
        {
            final float txtSize06 = mainPaint.getTextSize() / 2;
            int right = chartRect.right;
            int bottom = chartRect.bottom;
            int height = chartRect.height();
            int left = right + m_textGap;
            List<Rect> textRectanglesArr = new ArrayList<>();
            mainPaint.setColor(PdfChartView.WHITE);
            // draw axe points
            procVals: for (double val : m_values)
            {
                String label = format(val);
                int y = bottom - translate(val, height);
                // The box used for overlap checks spans one text height around the label's line
                // and has a fixed width of 100 px from the label's left edge.
                Rect rect = new Rect(left, (int) (y - txtSize06), left + 100, (int) (y + txtSize06));
                for (Rect r : textRectanglesArr)
                    if (r.intersect(rect))
                        continue procVals;
                textRectanglesArr.add(rect);
                // The baseline sits half a text size below the value's line, raised by a fifth of
                // the text size, so the glyphs appear roughly centered on the tick.
                mainCanvas.drawText(label, left, y + txtSize06 - 0.2f * mainPaint.getTextSize(), mainPaint);
                mainCanvas.drawLine(right, y, right + 4, y, mainPaint);  // tick
            }
        }

        @Override
        public boolean type()
        {
            return false;
        }
    }

    public static class PerformanceXAxe extends PdfBaseChartPainter.Axe
    {
        public DecimalFormat m_formatPlusPlus;

        public PerformanceXAxe(double minVal, double maxVal)
        {
            super(minVal, maxVal, 5, "0");
        }

        @Override
        public void setFormat(String fmt)
        {
            super.setFormat(fmt);
            // The clone leaves the base format as it is; only the copy allows two more fraction
            // digits. A base format with no fraction digits, for example, prints 1.257 as 1.26 on
            // axis labels.
            m_formatPlusPlus = (DecimalFormat)m_format.clone();
            m_formatPlusPlus.setMaximumFractionDigits(m_formatPlusPlus.getMaximumFractionDigits() + 2);
        }

        @Override
        public int measureHeight(Rect chartRect, Paint mainPaint)
        {
            // Matches the layout in paintHorizontal: a 4 px tick below the chart bottom, then the
            // label baseline one text size lower, plus 10% of the text size for descenders.
            return (int)(TEXT_SIZE * 1.1f + 4);
        }

        @Override
        public void paintHorizontal(Paint paint, Canvas canvas, Object[] bars, Rect chartRect, int xBase)
        {
            PerformanceLine[] lines = (PerformanceLine[]) bars;
            // Every label baseline is 4 px below the chart bottom plus one text size, the same
            // height measureHeight reserves.
            float y = chartRect.bottom + 4 + paint.getTextSize();

            // Labels are placed in three passes that share labelRects, and paintLabelIfFit skips
            // any label overlapping an earlier one. Zero crossings therefore take space first,
            // then the two end labels, then the left end of each segment.
            int n = lines.length;
            List<RectF> labelRects = new ArrayList<>();
            // show 0 as data value
            for (int i = 0; i < n; i++)
            {
                PerformanceLine line = lines[i];
                double leftVal = line.m_leftY;
                double rightVal = line.m_rightY;
                if ((leftVal > 0 && rightVal < 0) || (leftVal < 0 && rightVal > 0))
                {
                    // different signs, must draw zero's vval
                    paintLabelIfFit(paint, canvas, y, labelRects, chartRect, xBase, calcZeroStrike(line), false);
                }
            }

            // show label of minimal (actual) strike
            if (n > 1)
            {
                PerformanceLine minLine = lines[0];
                PerformanceLine maxLine = lines[n - 1];
                double minStrike = minLine.m_leftX;
                double maxStrike = maxLine.m_rightX;
                if (minStrike < maxStrike)
                {
                    minStrike = maxLine.m_leftX;
                    maxStrike = minLine.m_rightX;
                }
                paintLabelIfFit(paint, canvas, y, labelRects, chartRect, xBase, minStrike, true);
                paintLabelIfFit(paint, canvas, y, labelRects, chartRect, xBase, maxStrike, true);
            }

            // point value
            for (int i = 0; i < n; i++) {
                PerformanceLine line = lines[i];
                paintLabelIfFit(paint, canvas, y, labelRects, chartRect, xBase,
                        line.m_leftX, false);
            }
        }

        /**
         * The label is centered on the value's x position. With draw3Dots, the label is clamped
         * between a quarter text size from the left edge and a quarter text size before xBase.
         * Otherwise a label with a left edge at or below 0, or a right edge at or past xBase, is
         * dropped. For example, strikeX 10, label width 30 and text size 20 give a left edge of
         * -5. With draw3Dots it is moved to 5 and drawn; without it, the label is skipped.
         */
        public void paintLabelIfFit(Paint paint, Canvas canvas, float y, List<RectF> labelRects, Rect chartRect, int xBase, double strike, boolean draw3Dots)
        {
            int w = chartRect.width();
            int left = chartRect.left;
            int top = chartRect.bottom;
            int strikeX = left + translate(strike, w);
            String simpleStrike = m_formatPlusPlus.format(strike);
            float labelWidth = paint.measureText(simpleStrike);
            float leftEdge = strikeX - labelWidth / 2;
            float separatorWidth = paint.getTextSize() / 4;
            if (draw3Dots && leftEdge < separatorWidth)
                leftEdge = separatorWidth;
            float rightEdge = leftEdge + labelWidth;
            if (leftEdge > 0)
            {
                RectF r = null;
                if (draw3Dots && rightEdge > xBase - separatorWidth)
                {
                    leftEdge = xBase - separatorWidth - labelWidth;
                    rightEdge = xBase - separatorWidth;
                }
                if (rightEdge < xBase)
                {
                    float spacing3 = paint.getTextSize() / 3;
                    // The overlap box is padded by a third of the text size on each side and spans
                    // from the chart bottom to the label baseline, so labels that nearly touch
                    // count as overlapping.
                    r = new RectF(leftEdge - spacing3, top, rightEdge + spacing3, y);
                    for (RectF labelRect : labelRects)
                        if (RectF.intersects(labelRect, r))
                            return;
                    //draw!
                    labelRects.add(r);
                    paint.setColor(PdfChartView.WHITE);
                    canvas.drawText(simpleStrike, leftEdge, y, paint);
                    int strikePx = Math.round(strikeX);
                    canvas.drawLine(strikePx, top, strikePx, top + 4, paint);   // tick
                }
            }
        }

        /**
         * Interpolates linearly for the X where the segment crosses Y = 0, weighting by each end's
         * distance from zero. For example, X 10→20 with Y -1→3 gives 10 + 10 × 1/4 = 12.5. The
         * callers in this class use it only when the ends lie on opposite sides of zero.
         */
        public static double calcZeroStrike(PerformanceLine line)
        {
            double leftVal = line.m_leftX;
            double rightVal = line.m_rightX;
            double leftMoney = line.m_leftY;
            double rightMoney = line.m_rightY;
            double scaleLeft = Math.abs(leftMoney);
            double scaleRight = Math.abs(rightMoney);
            return leftVal + (rightVal - leftVal) * (scaleLeft / (scaleLeft + scaleRight));
        }
    }

    public static class PerformanceChartLayer extends PdfBaseChartPainter.ChartLayer
    {

        public PerformanceChartLayer(PdfBaseChartPainter.Axe xAxe, PdfBaseChartPainter.Axe yAxe, PerformanceLine[] bars)
        {
            super(xAxe, yAxe, bars);
        }

        @Override
        public void calcChartArea(Rect chartArea, Set allLayers, Paint mainPaint)
        {
            // The row padding is added to the left edge before the base layout runs, so the base
            // calculation starts from the narrowed area.
            int padding = L.getDimensionPixels(R.dimen.pdf_row_padding);
            chartArea.left += padding;
            super.calcChartArea(chartArea, allLayers, mainPaint);
        }

        @Override
        public void paintChartBars(Canvas canvas, Paint paint, Rect r, int left, int right)
        {
            // Segments are drawn as 2 px strokes. The stroke width is set back to 1 before the
            // gray guide lines, and save/restore keeps canvas changes made by the base drawing
            // from leaking out.
            canvas.save();
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            super.paintChartBars(canvas, paint, r, left, right);
            paint.setStrokeWidth(1);
            canvas.restore();

            int totalHeight = r.height();
            int x = r.left;
            int y;
            float yf;

            paint.setColor(GRAY);
            // A gray zero line spans the full chart width at the Y axis's translated 0.
            int zero = m_yAxe.translate(0.0, totalHeight);
            yf = r.bottom - zero;
            canvas.drawLine(x, yf, r.right, yf, paint);

            // A second gray line runs from the turning point to the right edge at the turning Y,
            // matching the turning value the Y axis labels first.
            PerformanceLine line = PdfPerformanceChart.searchLineDirectionChange((PerformanceLine[]) m_bars);
            if (line != null)
            {
                x = r.left + m_xAxe.translate(line.m_rightX, r.width());
                y = r.bottom - m_yAxe.translate(line.m_rightY, totalHeight);
                yf = y;
                canvas.drawLine(x, yf, r.right, yf, paint);
            }
        }

        @Override
        public void paintChartBar(Canvas canvas, Paint paint, int index, Object bar, Rect fullChartScreen, Rect chartArea)
        {
            PerformanceLine line = (PerformanceLine) bar;
            int x0 = chartArea.left;
            int y0 = chartArea.bottom;
            int w = chartArea.width();
            int h = chartArea.height();
            double leftStrike = line.m_leftX;
            double rightStrike = line.m_rightX;
            double leftVal = line.m_leftY;
            double rightVal = line.m_rightY;
            // A segment with both ends on the same side of zero is drawn whole. Otherwise it is
            // split at the zero crossing so that each part takes the color of its own side. The
            // zero-crossing X uses the same interpolation as calcZeroStrike.
            if (leftVal > 0 && rightVal > 0 || leftVal < 0 && rightVal < 0) //одного знака
                paintLine(canvas, paint, chartArea, leftStrike, rightStrike, leftVal, rightVal);
            else
            {
                //разного знака
                double scaleLeft = Math.abs(leftVal);
                double scaleRight = Math.abs(rightVal);
                double zeroStrike = leftStrike + (rightStrike - leftStrike) * (scaleLeft / (scaleLeft + scaleRight));
                paintLine(canvas, paint, chartArea, leftStrike, zeroStrike, leftVal, 0);
                paintLine(canvas, paint, chartArea, zeroStrike, rightStrike, 0, rightVal);
                // A short gray vertical line drops from the zero crossing on the zero line down to
                // the chart bottom.
                paint.setColor(GRAY);
                int x = x0 + m_xAxe.translate(zeroStrike, w);
                int y = y0 - m_yAxe.translate(0.0, h);
                int xPx = Math.round(x);
                canvas.drawLine(xPx, y, xPx, y0, paint);
            }
        }

        /**
         * leftVal and rightVal are X values and leftPos and rightPos are Y values. The color
         * depends on the mean Y: red below zero, green otherwise. For a split part, one end is 0,
         * so the color follows the sign of the other end.
         */
        public void paintLine(Canvas canvas, Paint paint, Rect chartArea, double leftVal, double rightVal, double leftPos, double rightPos)
        {
            int w = chartArea.width();
            int x0 = chartArea.left + m_xAxe.translate(leftVal, w);
            int x1 = chartArea.left + m_xAxe.translate(rightVal, w);
            int h = chartArea.height();
            int y0 = chartArea.bottom;
            y0 -= m_yAxe.translate(leftPos, h);
            int y1 = chartArea.bottom;
            y1 -= m_yAxe.translate(rightPos, h);
            paint.setColor((leftPos + rightPos) / 2 < 0 ? LINE_RED : LINE_GREEN);
            canvas.drawLine(x0, y0, x1, y1, paint);
        }
    }

    public static class PerformanceChartPainter extends PdfBaseChartPainter
    {
        public final String m_caption;
        public final Paint m_rubber = new Paint();

        public PerformanceChartPainter(String caption, ChartLayer... layers)
        {
            super(false, null, layers);
            m_rubber.setAntiAlias(true);
            // In CLEAR mode the color set below has no effect; drawing with this paint resets
            // pixels to fully transparent.
            m_rubber.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            m_rubber.setColor(0x80FF6464);
            m_rubber.setStyle(Paint.Style.FILL);
            m_caption = caption;
        }

        @Override
        public void fillCanvas(Canvas canvas, int canvasWidth, int canvasHeight)
        {
            // Clears the whole bitmap to transparent, so only the black chart area and what is
            // drawn on it stay opaque.
            canvas.drawRect(0, 0, canvasWidth, canvasHeight, m_rubber);
        }

        @Override
        public void fillChartArea(Canvas canvas)
        {
            m_paint.setColor(PdfChartView.BLACK);
            canvas.drawRect(m_chartRect, m_paint);
        }

        @Override
        public void drawChart(Canvas canvas, int width, int height)
        {
            super.drawChart(canvas, width, height);
            if (BaseUtils.isNotNull(m_caption))
            {
                m_paint.setTextSize(TEXT_SIZE);
                m_paint.setStyle(Paint.Style.FILL);
                m_paint.setColor(CAPTION_GRAY);
                // The caption is drawn after the base chart, inside the chart area's top-left
                // corner, one text size below the top and inset by 0.3 text size.
                int y = m_chartRect.top + (int) m_paint.getTextSize();
                float x = m_chartRect.left + TEXT_SIZE * 0.3f;
                canvas.drawText(m_caption, x, y, m_paint);
            }
        }

        @Override
        public int chartFontSizeResId()
        {
            return R.dimen.pdf_perf_chart_font_size;
        }

        @Override
        public void paintLayerAxes(Canvas canvas, ChartLayer layer, Set layers, int width, int height)
        {
            // The text size is reset before the base class paints the axes, since the caption and
            // the axis measurements may have changed it on the shared paint.
            m_paint.setTextSize(m_textSize);
            super.paintLayerAxes(canvas, layer, layers, width, height);
        }
    }
}
