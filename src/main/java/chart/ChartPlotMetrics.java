package chart;

import com.connection.util.BaseUtils;

/**
 * Chart metrics.
 *
 */
public class ChartPlotMetrics {
    public final int m_plotLeftX;
    public final int m_plotRightX;
    public final int m_plotWidth;
    public final int m_plotBottomY;
    public final int m_plotTopY;
    public final int m_plotHeight;
    public final int m_yLabelsGap;
    public final boolean m_onePixelBar;
    public int m_firstBarToPaint;
    public int m_lastBarToPaint;
    public long m_ySegment;
    public final int m_barWidth;
    public final int m_baseBarWidth;
    public final int m_barGapLeft;
    public final int m_barGapRight;
    public final int m_barDataWidth;
    public boolean m_paintXGrid = true;
    public final Scaler m_xScaler;
    /**
     * The only scaler that can be replaced after construction; adjustYScaler and updateYScaler
     * swap it for a new one.
     */
    public Scaler m_yScaler;
    public boolean m_paintXLabels;
    public boolean m_pricePainter;
    public float m_snapshotAnimationInterpolatedTime = -1;
    public IPriceFormat m_priceFormat;

    /**
     * Creates instance.
     *
     * @param plotLeftX plotLeftX
     * @param plotRightX plotRightX
     * @param plotWidth plotWidth
     * @param plotBottomY plotBottomY
     * @param plotTopY plotTopY
     * @param plotHeight plotHeight
     * @param ySegment ySegment
     * @param graphYLabelsGap graphYLabelsGap
     * @param onePixelBar onePixelBar
     * @param barWidth barWidth
     * @param baseBarWidth baseBarWidth
     * @param barGapLeft barGapLeft
     * @param barGapRight barGapRight
     * @param barDataWidth barDataWidth
     * @param xScaler xScalar
     * @param yScaler yScalar
     */
    public ChartPlotMetrics(
            int plotLeftX,
            int plotRightX,
            int plotWidth,
            int plotBottomY,
            int plotTopY,
            int plotHeight,
            long ySegment,
            int graphYLabelsGap,
            boolean onePixelBar,
            int barWidth,
            int baseBarWidth,
            int barGapLeft,
            int barGapRight,
            int barDataWidth,
            Scaler xScaler,
            Scaler yScaler) {
        m_plotLeftX = plotLeftX;
        m_plotRightX = plotRightX;
        m_plotWidth = plotWidth;
        m_plotBottomY = plotBottomY;
        m_plotTopY = plotTopY;
        m_plotHeight = plotHeight;
        m_ySegment = ySegment;
        m_yLabelsGap = graphYLabelsGap;
        m_onePixelBar = onePixelBar;
        m_barWidth = barWidth;
        m_baseBarWidth = baseBarWidth;
        m_barGapLeft = barGapLeft;
        m_barGapRight = barGapRight;
        m_barDataWidth = barDataWidth;
        m_xScaler = xScaler;
        m_yScaler = yScaler;
    }

    /**
     * Adjust the YScaler to cover label needed space, so that it's appears above label rect (if it exists)
     * @param painter the painter
     * @param chartType the chart type
     * @param labelCornerData label corner data
     * @return true if drawing is no longer allowed, otherwise false
     */
    public boolean adjustYScaler(AdvancedAbstractGraphPainter painter, ChartType chartType, ChartCornerData labelCornerData) {
        // Returns true only when the painter stops allowing drawing partway through; every other
        // path returns false, including a successful adjustment.
        IGraphData data = painter.m_data;
        if (BaseUtils.isNotNull(labelCornerData.label())) {
            int startY = labelCornerData.cornerBottom();
            int endX = labelCornerData.cornerRight();
            // Walks bars left to right and stops at the first one whose x passes the label
            // corner's right edge, since later bars cannot sit under the label.
            for (int i = 0, n = data.size(); i < n; i++) {
                if (!painter.drawAllowed()) {
                    return true;
                }
                if (m_xScaler.scale(i) > endX) {
                    return false;
                }
                TickData tickData = data.tickData(i);
                // Line and zero-bar charts test the plotted value, other types the bar high,
                // because that is the topmost point drawn.
                long value = (ChartType.LINE == chartType || ChartType.ZERO_BAR == chartType) ? data.value(i) : tickData.high();
                // Long.MAX_VALUE marks a missing value and is skipped.
                if (value != Long.MAX_VALUE) {
                    int y = m_yScaler.scale(value);
                    // Screen y grows downward, so y above the label bottom means the point would
                    // overlap the label.
                    if (y < startY) {
                        double srcMin = m_yScaler.srcMin();
                        double srcMax = m_yScaler.srcMax();
                        long trgMax = m_yScaler.trgMax();
                        // Moves the scaler's target minimum to the label bottom plus half the line
                        // width, so the line stroke also clears the label. Label bottom 40 with
                        // line size 3 gives 41.
                        long trgMin = (long) (startY + painter.lineSize() / 2.0F);
                        // Only the first overlapping bar triggers a rescale; the source range and
                        // target maximum stay as they were.
                        m_yScaler = new Scaler(srcMin, srcMax, trgMin, trgMax, true);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Apply new boxes and reset numbers of first/last points for painting
     *
     * @param plotLeftX     plotLeftX
     * @param plotTopY      plotTopY
     * @param plotWidth     plotWidth
     * @param plotHeight    plotHeight
     * @return copy of current box and with new area
     */
    public ChartPlotMetrics copy(int plotLeftX, int plotTopY, int plotWidth, int plotHeight) {
        // Right and bottom edges are derived from the new box: left 10 and width 200 give right
        // 210. The scalers are shared with this instance, not copied.
        ChartPlotMetrics other = new ChartPlotMetrics(
                plotLeftX,
                plotLeftX + plotWidth,
                plotWidth,
                plotTopY + plotHeight,
                plotTopY,
                plotHeight,
                m_ySegment,
                m_yLabelsGap,
                m_onePixelBar,
                m_barWidth,
                m_baseBarWidth,
                m_barGapLeft,
                m_barGapRight,
                m_barDataWidth,
                m_xScaler,
                m_yScaler);
        // Carries over the visible bar range rather than recomputing it for the new box.
        other.setFirstLastBarToPaint(m_firstBarToPaint, m_lastBarToPaint);
        return other;
    }

    /**
     * Updates the source range of the Y scaler.
     *
     * @param srcMinMax new source min/max
     */
    public void updateYScaler(MinMax srcMinMax) {
        m_yScaler = m_yScaler.updateSrc(srcMinMax);
    }

    /**
     * Finds the first and the last bar to paint.
     *
     * @param bars number bars for paint
     */
    public void searchFirstLastBarsToPaint(int bars) {
        int first = 0;
        int last = bars - 1;
        // A bar counts as visible while any half of it lies in the plot, so the edge tests pad by
        // half a bar width.
        float mid = m_xScaler.calcOneBarWidth() / 2.0F;
        for (int i = 0; i < bars; i++) {
            float x = m_xScaler.scaleF(i);
            // First bar whose right half reaches the plot left edge; defaults to 0 when none does.
            if ((x + mid) >= m_plotLeftX) {
                first = i;
                break;
            }
        }
        m_firstBarToPaint = first;
        // Last bar whose left half stays within the plot right edge; defaults to bars - 1 when
        // none does. With bars 0 the result is first 0 and last -1.
        for (int i = bars - 1; i >= 0; i--) {
            float x = m_xScaler.scaleF(i);
            if ((x - mid) <= m_plotRightX) {
                last = i;
                break;
            }
        }
        m_lastBarToPaint = last;
    }

    /**
     * @return pixels for data for each bar
     */
    public int barDataWidth() {
        return m_barDataWidth;
    }

    /**
     * @return bar gap from left for bar graph type
     */
    public int barGapLeft() {
        return m_barGapLeft;
    }

    /**
     * @return bar gap from right for bar graph type
     */
    public int barGapRight() {
        return m_barGapRight;
    }

    /**
     * @return bar width for bar graph type
     */
    public int barWidth() {
        return m_barWidth;
    }

    /**
     * @return base bar width
     */
    public int baseBarWidth() {
        return m_baseBarWidth;
    }

    /**
     * @return obtains m_firstBarToPaint.
     */
    public int getFirstBarToPaint() {
        return m_firstBarToPaint;
    }

    /**
     * @return obtains m_lastBarToPaint.
     */
    public int getLastBarToPaint() {
        return m_lastBarToPaint;
    }

    public boolean isPricePainter() {
        return m_pricePainter;
    }

    public void paintXGrid(boolean paintXGrid) {
        m_paintXGrid = paintXGrid;
    }

    public boolean paintXGrid() {
        return m_paintXGrid;
    }

    public void paintXLabels(boolean paintXLabels) {
        m_paintXLabels = paintXLabels;
    }

    public boolean paintXLabels() {
        return m_paintXLabels;
    }

    public int plotBottomY() {
        return m_plotBottomY;
    }

    public int plotHeight() {
        return m_plotHeight;
    }

    public int plotLeftX() {
        return m_plotLeftX;
    }

    public int plotRightX() {
        return m_plotRightX;
    }

    public int plotTopY() {
        return m_plotTopY;
    }

    public int plotWidth() {
        return m_plotWidth;
    }

    public void priceFormat(IPriceFormat priceFormat) {
        m_priceFormat = priceFormat;
    }

    public void pricePainter(boolean pricePainter) {
        m_pricePainter = pricePainter;
    }

    /**
     * Outer set
     *
     * @param firstBarToPaint firstBarToPaint
     * @param lastBarToPaint  lastBarToPaint
     */
    public void setFirstLastBarToPaint(int firstBarToPaint, int lastBarToPaint) {
        m_firstBarToPaint = firstBarToPaint;
        m_lastBarToPaint = lastBarToPaint;
    }

    public float snapshotAnimationInterpolatedTime() {
        return m_snapshotAnimationInterpolatedTime;
    }

    public void snapshotAnimationInterpolatedTime(float snapshotAnimationInterpolatedTime) {
        m_snapshotAnimationInterpolatedTime = snapshotAnimationInterpolatedTime;
    }

    public Scaler xScaler() {
        return m_xScaler;
    }

    public int yLabelsGap() {
        return m_yLabelsGap;
    }

    public Scaler yScaler() {
        return m_yScaler;
    }

    public void yScaler(Scaler yScaler) {
        m_yScaler = yScaler;
    }

    public long ySegment() {
        return m_ySegment;
    }

    public void ySegment(long segment) {
        m_ySegment = segment;
    }
}
