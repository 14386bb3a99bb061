/*
 * Builds the painters for one chart snapshot and draws that snapshot onto an Android Canvas in
 * stacked sections: price, optional volume, extra studies, the time axis and a loading label. The
 * constructor copies snapshot fields from a TimeSeriesData and picks painter variants by
 * chart-trader mode and chart type. paint() then splits the available height among the sections
 * and derives a shared left gap and bar width. It computes the price plot metrics and draws each
 * section in turn, returning as soon as any painter reports failure. Layout results pass between
 * sections through ChartPaintSettings objects and m_volumeHeight, so the steps in paint must run
 * in their current order.
 */
package com.lannelor.shared.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.core.graphics.ColorUtils;

import chart.AdvancedAbstractGraphPainter;
import chart.ChartCornerData;
import chart.ChartData;
import chart.ChartNavigationData;
import chart.ChartPaintSettings;
import chart.ChartPlotMetrics;
import chart.ChartType;
import chart.IGraphData;
import chart.MinMax;
import chart.TimeSeriesKey;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Record;

import history.TimeSeriesData;
import history.TimeSeriesManager;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class ChartPainter {
    public static final String LOADING = L.getString(R.string.LOADING);

    /**
     * Divisor in getMaxBarsCount: the usable screen width is divided by this value to estimate how
     * many bars fit.
     */
    public static final int CHART_BAR_OPTIMAL_WIDTH = L.getDimensionPixels(R.dimen.chart_bar_optimal_width);

    public static final int CHART_LEFT_BORDER = L.getDimensionPixels(R.dimen.chart_left_border);

    /**
     * <p>отступ сверху и снизу когда выводим Price и Volume на одном масштабе</p>
     */
    public static final int CHART_VERTICAL_PADDING = L.getDimensionPixels(R.dimen.chart_vertical_padding);
    /**
     * Added to the top of the extra-studies area and subtracted from its height, which separates
     * the studies from the price and volume block above.
     */
    public static final int CHART_EXTRA_STUDY_TOP_GAP = L.getDimensionPixels(R.dimen.chart_extra_study_top_gap);

    /**
     * Lazily computed, process-wide cache for getMaxBarsCount; a negative value means not yet
     * computed. Once set, it is reused for every key, context and font height.
     */
    public static int MAX_BARS_COUNT = -1;

    /**
     * Single Paint shared by the background fill, the loading label and the debug text. Each of
     * these overwrites the color and style, so no caller may rely on state left from an earlier
     * draw.
     */
    public final Paint m_paint = new Paint();

    public final boolean m_inlineChart;
    public TimeSeriesKey m_key;
    /**
     * Stays 0 when the constructor gets a null barSource, and paint returns at once when it is 0.
     */
    public int m_dataSize;

    public BarGraphPainter m_pricePainter;
    public StudiesPainter m_studiesPainter;
    public BarGraphPainter m_volumePainter;
    public TimePainter m_timePainter;
    public ChartTraderPainter m_chartTraderPainter;

    public ChartType m_chartType;

    /** если есть одновременно с ценой отображается, то берем высоту volume, иначе 0 */
    public int m_volumeHeight = -1;
    /**
     * Bar count passed to AdvancedAbstractGraphPainter.barWidth in paintVolume to size the bars.
     */
    public int m_snapshotTicksCount;
    public long m_snapshotStartTime;
    public boolean m_canPanBack;
    public boolean m_destroyed;
    public TimeSeriesManager.RequestStatus m_requestStatus;
    /**
     * Copied from the price data. It feeds both the bar width calculation in paintVolume and the
     * price settings built in paint.
     */
    public double m_chartWidthScaleFactor;

    /**
     * -1 until the setter is called. Every call to calcPricePlotMetrics pushes this value into the
     * new price metrics.
     */
    public float m_snapshotAnimationInterpolatedTime = -1f;

    public String m_contentDescription = "";

    /**
     * With a null barSource only m_inlineChart is set and every painter stays null. paint then
     * stops at the m_dataSize == 0 check, before anything is drawn.
     */
    public ChartPainter(TimeSeriesData barSource, boolean withVolume, ChartType chartType, boolean inlineChart, ChartTraderModel chartTraderModel, Record record) {
        if (barSource != null) {
            m_key = barSource.key();
            m_dataSize = barSource.size();
            m_snapshotTicksCount = barSource.snapshotTicksCount();
            m_snapshotStartTime = barSource.snapshotStartTime().time();
            m_canPanBack = barSource.canPanBack();
            m_requestStatus = barSource.requestStatus();
            IGraphData priceData = barSource.priceData();

            // A missing chart-trader model is treated as readonly mode. Both the painter choice
            // below and whether a time axis exists depend on this mode.
            ChartView.Mode chartTraderMode = (chartTraderModel == null) ? ChartView.Mode.readonly : chartTraderModel.mode();
            // impactApp mode always gets ImpactLineGraphPainter, whatever the chart type.
            // Otherwise LINE gets a filled line painter and every other type gets a bar painter.
            // Both anonymous variants draw their border as a single vertical grid line at x.
            m_pricePainter = (chartTraderMode == ChartView.Mode.impactApp) ?
                    new ImpactLineGraphPainter(priceData, record, barSource.timePeriod())
                    :
                    (chartType == ChartType.LINE
                            ? new FilledLineGraphPainter(priceData, !inlineChart, inlineChart) {
                                @Override
                                public void drawBorder(int top, int x, int lowPaintY, int highPaintY, ChartPlotMetrics metrics) {
                                    drawGridLine(x, lowPaintY, x, highPaintY, false, true);
                                }
                            }
                            : new BarGraphPainter(priceData, !inlineChart, null) {

                                @Override
                                public boolean isBidAskPriceSource() {
                                    // Delegates to the outer painter, so the bid/ask decision
                                    // comes from the snapshot key.
                                    return ChartPainter.this.isBidAskPriceSource();
                                }

                                @Override
                                public void drawBorder(int top, int x, int lowPaintY, int highPaintY, ChartPlotMetrics metrics) {
                                    drawGridLine(x, lowPaintY, x, highPaintY, false, true);
                                }
                            });
            // When the mode does not paint time, this stays null. paint then sets the x-label
            // height to 0 and skips the time section.
            m_timePainter = chartTraderMode.paintTime() ? new TimePainter(priceData, !inlineChart, m_pricePainter, chartTraderMode) : null;
            // Inline charts never get studies or a chart-trader painter, so their paint path skips
            // both sections.
            if (!inlineChart) {
                ChartData.StudiesGraphData studiesData = barSource.studiesData();
                if (studiesData != null) m_studiesPainter = StudiesPainter.getPainterByConfig(studiesData);
                if (chartTraderModel != null) {
                    // The factor is pushed into the model before the ChartTraderPainter is built
                    // around that model.
                    chartTraderModel.factor(barSource.factor());
                    m_chartTraderPainter = new ChartTraderPainter(chartTraderModel);
                }
            }
            if (withVolume) {
                // This must run after m_pricePainter is assigned, because both volume painter
                // variants take the price painter as a constructor argument.
                m_volumePainter = chartTraderMode == ChartView.Mode.impactApp ? new ImpactVolumePainter(barSource, inlineChart, m_pricePainter) : new VolumePainter(barSource, inlineChart);
            }
            m_chartType = chartType;
            m_chartWidthScaleFactor = priceData.chartWidthFactor();
        }

        m_inlineChart = inlineChart;
    }

    /**
     * Inner class: its constructor reads the outer m_pricePainter, so it is only valid to build it
     * once that field is set.
     */
    public class VolumePainter extends BarGraphPainter {
        public VolumePainter(TimeSeriesData barSource, boolean inlineChart) {
            super(barSource.volumeData(), !inlineChart, m_pricePainter);
        }

        @Override
        public void drawXCross(int top, int lowPaintY, int highPaintY, int viewHeight, int xCrossX, int xCrossY) {
            // нет надобности рисовать тут перекрестие - оно рисуется только через painter с ценами
        }

        @Override
        public void drawBorder(int top, int x, int lowPaintY, int highPaintY, ChartPlotMetrics metrics) {
            // Draws a horizontal line at lowPaintY, the base of the volume area, and then the same
            // vertical border line the price painters draw.
            drawGridLine(top, lowPaintY, x + metrics.yLabelsGap(), lowPaintY, false, false);
            drawGridLine(x, lowPaintY, x, highPaintY, false, true);
        }
    }

    public final boolean isBidAskPriceSource() {
        return m_key.isBidAskPriceSource();
    }

    /**
     * m_destroyed becomes true only if at least one of the four painters checked here is non-null.
     * After a null barSource, destroyed() keeps returning false.
     */
    public void destroy() {
        if (m_pricePainter != null) {
            m_pricePainter.destroy();
            m_destroyed = true;
        }
        if (m_volumePainter != null) {
            m_volumePainter.destroy();
            m_destroyed = true;
        }
        if (m_studiesPainter != null) {
            m_studiesPainter.destroy();
            m_destroyed = true;
        }
        if (m_timePainter != null) {
            m_timePainter.destroy();
            m_destroyed = true;
        }
    }

    public void setOverlayToolbar(boolean overlayToolbar) {
        // Requires a non-null price painter, which exists only when the constructor got a
        // barSource.
        m_pricePainter.setOverlayToolbar(overlayToolbar);
    }

    /**
     * Draws the whole chart into the rectangle held by settings. Order matters: the heights are
     * split first, then the volume (which may hand its space back to price), then the price
     * metrics, price, studies, time axis and loading label. The crosshair balloon is copied back
     * into settings only when every section paints normally.
     */
    public void paint(final Canvas canvas,
                      ChartPaintSettings settings,
                      final float fontHeight,
                      final ChartLookAndFeel colorModel,
                      boolean toolbarHidden) {
        // Returns before the background fill, so an empty snapshot leaves the canvas as it was.
        if (m_dataSize == 0) {
            S.log("ChartPainter.paint() nothing to paint - dataSize=0");
            return;
        }

        settings.inlineChart(m_inlineChart);
        settings.canPanBack(m_canPanBack);

        int x = settings.x();
        int y = settings.y();
        int width = settings.width();
        int height = settings.height();

        // Redraws that only update the crosshair or the chart trader skip the background so the
        // existing plot stays visible; a transparent look paints color 0.
        if (!settings.onlyXCross() && !settings.onlyChartTrader()) {
            m_paint.setColor(colorModel.transparentBg() ? 0 : colorModel.backgroundColor());
            m_paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + width, y + height, m_paint);
        }

        // закладываем небольшой левый отступ
        settings.chartPlotGap(CHART_LEFT_BORDER);
        // Reset on every paint because sections read this value while laying out their labels.
        settings.xGapForLabel(0);

        // Reached after the background is filled, so a chart without a price painter shows only
        // its background.
        if (m_pricePainter == null) return;

        m_pricePainter.installFontHeight(fontHeight);

        List<BarGraphPainter> extraStudiesPainters = getExtraStudiesPainters();

        boolean fullScreen = settings.fullScreen();
        // Each time-label row is 1.3 font heights, doubled when the painter uses a second row. For
        // example, fontHeight 20 gives 26 px for one row or 52 px for two.
        int xLabelsHeight = (m_timePainter == null) ? 0 : (int) (fontHeight * 1.3 * (m_timePainter.xLabelsSecondRow() ? 2 : 1));
        // The volume section is used only while the toolbar is hidden, even when a volume painter
        // exists.
        boolean hasVolume = m_volumePainter != null && toolbarHidden;
        // Uses the height before the 2 px subtraction below.
        m_volumeHeight = calcVolumeHeight(fullScreen, height, hasVolume);
        if (hasVolume && fullScreen) {
            // запас для разделения
            height -= 2;
        }
        int priceHeight;
        boolean hasStudies = extraStudiesPainters != null;
        // Extra studies take a quarter of the height. For example, full screen with height 800 and
        // volume: volume 160, height 798, studies 199, labels 26, price 798 - 160 - 199 - 26 =
        // 413.
        int studiesHeight = hasStudies ? (int) (height * 0.25) : 0;

        priceHeight = height - m_volumeHeight - studiesHeight - xLabelsHeight;

        // The price settings cover the full rectangle. The real price plot height is passed
        // separately, as priceHeight, to the metrics calculation.
        ChartPaintSettings priceSettings = new ChartPaintSettings(x, y, width, height, settings.showAnnotations(), m_chartType);
        priceSettings.copyNavigationData(settings);
        priceSettings.chartWidthScaleFactor(m_chartWidthScaleFactor);
        priceSettings.canPanBack(m_canPanBack);
        priceSettings.fullScreen(fullScreen);

        priceSettings.chartTraderMode(settings.chartTraderMode());
        priceSettings.onlyChartTrader(settings.onlyChartTrader());

        if (settings.chartTraderMode() == ChartView.Mode.impactApp) {
            // In impactApp mode, 2.3 font heights are reserved above the plot.
            priceSettings.chartUpperGap((int) (2.3f * fontHeight));
        }

        m_pricePainter.findWidestYLabel(settings, priceHeight, false);

        ChartType chartType = settings.chartType();
        // Bars are present if the chart type is a bar type, if volume is shown, or if a studies
        // painter reports bars.
        boolean hasBars = ChartType.isBarType(chartType) || hasVolume || (m_studiesPainter != null && m_studiesPainter.hasBars());
        priceSettings.hasBars(hasBars);

        int backgroundGradientEndColor = colorModel.gradientEndColor();
        if (hasVolume) {
            // для случая когда бары нарисуем поверх градиента его окончание укажем там, где завершается цена
            if (chartType == ChartType.LINE) {
                priceSettings.gradientFillType(ChartPaintSettings.GradientFillType.BACKGROUND);
                // Fraction of the combined price and volume height taken by price. With 413 and
                // 160 this is 413 / 573, about 0.72, so the gradient color at the price/volume
                // boundary is 72% of the way to the end color.
                float fillRatio = (float) priceHeight / (priceHeight + m_volumeHeight);
                int middleColor = ColorUtils.blendARGB(colorModel.gradientStartColor(), colorModel.gradientEndColor(), fillRatio);
                backgroundGradientEndColor = middleColor;
                priceSettings.linearGradientColors(middleColor, colorModel.gradientEndColor());
            }
            // paintVolume reads gradientFillType BACKGROUND from priceSettings here, before the
            // LINE branch below replaces it with CHART_AREA for price. It returns priceHeight,
            // plus the volume height if volume failed to paint.
            priceHeight = paintVolume(canvas, settings, fontHeight, colorModel, priceSettings, x, y, width, priceHeight);
        } else {
            // Without volume, no bar width is imposed. The left gap is sized so that the widest y
            // label of price and of each extra study fits.
            priceSettings.incomingBarWidth(0);

            if (settings.chartTraderMode().paintPrice()) {
                // нужно определить минимальный необходимый левый gap исходя из имеющейся высоты
                int yLabelsWidth = m_pricePainter.calcExactYLabelWidth(priceHeight, false);
                if (hasStudies) {
                    for (BarGraphPainter p : extraStudiesPainters) {
                        p.installFontHeight(fontHeight);
                        int w = p.calcExactYLabelWidth(studiesHeight, false);
                        yLabelsWidth = Math.max(yLabelsWidth, w);
                    }
                }
                // Only widens the gap when nothing has set it yet and the painter's default would
                // be too narrow.
                if (priceSettings.incomingLeftGap() == 0 && m_pricePainter.defaultLeftGap() < yLabelsWidth) {
                    priceSettings.incomingLeftGap(yLabelsWidth);
                }
            }
            if (m_inlineChart) {
                priceSettings.useAllHeightForYLabels(true);
            }
        }

        priceSettings.chartPlotGap(settings.chartPlotGap());
        priceSettings.xGapForLabel(settings.xGapForLabel());
        priceSettings.copyXCrossParams(settings);

        // For LINE charts the price area gets its own gradient, which ends at the blended boundary
        // color when volume is below it and at the look's end color otherwise.
        if (chartType == ChartType.LINE) {
            priceSettings.fillChartBackground(false);
            priceSettings.gradientFillType(ChartPaintSettings.GradientFillType.CHART_AREA);
            priceSettings.linearGradientColors(colorModel.gradientStartColor(), backgroundGradientEndColor);
        }

        if (!m_inlineChart) {
            priceSettings.verticalPadding(CHART_VERTICAL_PADDING);
        }

        IGraphData priceData = m_pricePainter.data();
        // Null metrics end painting after the background, with no price drawn.
        ChartPlotMetrics priceMetrics = calcPricePlotMetrics(priceSettings, priceData, priceHeight);
        if (priceMetrics == null) {
            return;
        }
        priceMetrics.searchFirstLastBarsToPaint(priceData.size());

        boolean pricePaintedNormally = paintPrice(canvas, fontHeight, colorModel, priceSettings,
                priceMetrics, priceData);
        // Price failure stops painting here, so studies, time axis and loading label are not
        // drawn.
        if (!pricePaintedNormally) return;

        if (!settings.onlyXCross() && !settings.onlyChartTrader()) {
            // Studies start below price and volume plus the gap. The value named studiesYBottom is
            // passed as the studies area height, reduced by that same gap.
            int studiesYTop = y + priceHeight + m_volumeHeight + CHART_EXTRA_STUDY_TOP_GAP;
            int studiesYBottom = studiesHeight - CHART_EXTRA_STUDY_TOP_GAP;
            boolean studiesPaintedNormally = paintStudies(canvas, settings, fontHeight, colorModel,
                    priceSettings, priceMetrics, x, studiesYTop, width, studiesYBottom);
            if (!studiesPaintedNormally) return;

            if (m_timePainter != null) {
                // The value passed as the labels top is height - xLabelsHeight, the last rows of
                // the height.
                boolean priceTimePaintedNormally = paintTime(canvas, settings, fontHeight, colorModel, x, width,
                        xLabelsHeight, priceMetrics, height - xLabelsHeight);
                if (!priceTimePaintedNormally) return;
            }

            // The loading label is drawn last, over the plot, using the price settings rectangle.
            if (settings.navigationData().showLoadingLabel()) {
                drawLoadingLabel(canvas, fontHeight, colorModel, priceSettings);
            }
        }
        // перекрестие, рисуемое на графике, должно учитываться при перерисовке другого (например, времени)
        settings.xCrossBalloon(priceSettings.xCrossBalloon());
    }

    public final void paintChartTrader(Canvas canvas, ChartPaintSettings settings, ChartPlotMetrics chartMetrics,
                                       float fontHeight, final ChartLookAndFeel colorModel) {
        // Does nothing when the chart has no chart-trader painter (inline charts or no model).
        if (m_chartTraderPainter != null) {
            m_chartTraderPainter.paint(canvas, settings, chartMetrics, fontHeight, colorModel, m_pricePainter.data());
        }
    }

    /**
     * Draws LOADING rotated 90 degrees counter-clockwise and centred vertically at loadingLabelX.
     * The text is shifted left by half its measured width after rotation so it centres on the
     * view's middle row. Clipping and transforms are undone in finally, but m_paint keeps
     * anti-aliasing and the new text size.
     */
    public final void drawLoadingLabel(Canvas canvas,
                                       float fontHeight,
                                       final ChartLookAndFeel colorModel,
                                       ChartPaintSettings settings) {
        int x = settings.x();
        int y = settings.y();
        int width = settings.width();
        int height = settings.height();
        canvas.save();
        try {
            canvas.clipRect(x, y, x + width, y + height);
            float xLoadingLabel = settings.loadingLabelX();
            int yCenter = y + height / 2;

            // переносим на центр лейбла и поворачиваем
            m_paint.setAntiAlias(true);
            int loadingLabelColorId = colorModel.labelColor();
            m_paint.setColor(loadingLabelColorId);
            m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
            m_paint.setTextSize(fontHeight);
            float halfTextLength = m_paint.measureText(LOADING) / 2f;

            canvas.translate(xLoadingLabel, yCenter);
            canvas.rotate(-90);
            canvas.drawText(LOADING, -halfTextLength, -m_paint.getFontMetrics().descent * 2, m_paint);
        }
        finally {
            canvas.restore();
        }
    }

    public final boolean paintTime(Canvas canvas, ChartPaintSettings settings, float fontHeight, final ChartLookAndFeel colorModel,
                                   int x, int width, int xLabelsHeight, ChartPlotMetrics priceMetrics, int xLabelsYTop) {
        // Copies the price plot's left edge and width so that time labels line up with the bars.
        // Only the vertical position and height change.
        ChartPlotMetrics timeMetrics = priceMetrics.copy(priceMetrics.plotLeftX(), xLabelsYTop, priceMetrics.plotWidth(), xLabelsHeight);
        timeMetrics.paintXGrid(false);
        timeMetrics.paintXLabels(true);

        ChartPaintSettings timeSettings = new ChartPaintSettings(x, xLabelsYTop, width, xLabelsHeight,
                settings.showAnnotations(), m_chartType);
        timeSettings.chartTraderMode(settings.chartTraderMode());
        timeSettings.copyNavigationData(settings);
        return m_timePainter.paint(canvas, fontHeight, colorModel, timeSettings, timeMetrics);
    }

    /**
     * Lays out and draws volume under the price area, starting at y + height. The left gap is the
     * wider of the price and volume label widths so both plots share one left edge. It writes the
     * bar width, the gap and the exact-gap flag into priceSettings and returns the height price
     * may use.
     */
    public final int paintVolume(Canvas canvas, ChartPaintSettings settings, float fontHeight, final ChartLookAndFeel colorModel,
                                 ChartPaintSettings priceSettings, int x, int y, int width, int height) {
        // если Volume данные не пришли, свободное место под него заберет нижняя граница
        int top = y + height;
        m_volumePainter.installFontHeight(fontHeight);
        int volumeLabelsWidth = m_volumePainter.calcExactYLabelWidth(m_volumeHeight, true);
        int priceLabelsWidth = m_pricePainter.calcExactYLabelWidth(height, false);
        int gap = Math.max(priceLabelsWidth, volumeLabelsWidth);
        boolean lineChartMode = m_chartType == ChartType.LINE;
        // если бары нужны только как дополнение, надо рисовать их построже
        int barWidth = lineChartMode ? 1 : AdvancedAbstractGraphPainter.barWidth(gap, CHART_LEFT_BORDER, width, m_snapshotTicksCount, m_chartWidthScaleFactor);
        boolean volumePaintedNormally;
        // Chart-trader-only redraws skip volume but count it as painted, so the layout still
        // reserves its space.
        if (settings.onlyChartTrader()) {
            volumePaintedNormally = true;
        }
        else {
            ChartPaintSettings volumeSettings = new ChartPaintSettings(x, top, width, m_volumeHeight, false, ChartType.ZERO_BAR);
            volumeSettings.copyNavigationData(settings);
            volumeSettings.incomingBarWidth(0);
            volumeSettings.incomingLeftGap(gap);
            volumeSettings.chartUpperGap(1);
            volumeSettings.chartPlotGap(settings.chartPlotGap());
            volumeSettings.xGapForLabel(settings.xGapForLabel());
            volumeSettings.fillChartBackground(settings.chartType() == ChartType.LINE);
            volumeSettings.hasBars(true);
            volumeSettings.chartTraderMode(settings.chartTraderMode());
            volumeSettings.onlyXCross(settings.onlyXCross());
            volumeSettings.xCross(settings.xCross());
            volumeSettings.gradientFillType(priceSettings.gradientFillType());
            volumeSettings.linearGradientColors(priceSettings.linearGradientColors());

            ChartPlotMetrics volumeMetrics = m_volumePainter.getChartMetrics(volumeSettings);
            volumePaintedNormally = volumeMetrics != null;
            if (volumePaintedNormally) {
                volumeMetrics.searchFirstLastBarsToPaint(m_dataSize);
                MinMax valuesMinMax = getValuesMinMax(volumeMetrics, m_volumePainter, null);
                // The floor is forced to 0 so volume bars rise from a zero baseline rather than
                // from the visible minimum.
                valuesMinMax.min(0L);
                m_volumePainter.updateChartMetrics(volumeMetrics, valuesMinMax);
                volumePaintedNormally = m_volumePainter.paint(canvas, fontHeight, colorModel, volumeSettings, volumeMetrics);
            }
        }
        // On failure, price takes the volume height back. Zero bar width and gap plus exactLeftGap
        // true let the price painter size itself.
        if (!volumePaintedNormally) {
            // отдаем место под Volume основному графику
            height += m_volumeHeight;
            barWidth = 0;
            gap = 0;
        }
        priceSettings.incomingBarWidth(barWidth);
        priceSettings.incomingLeftGap(gap);
        priceSettings.exactLeftGap(!volumePaintedNormally);
        return height;
    }

    /**
     * Returns 0 without volume. Otherwise 20% of height in full screen or when the display is not
     * wider than tall, and 30% in landscape. For example, a height of 800 gives 160 or 240. It
     * uses the display size, not the view size.
     */
    public static int calcVolumeHeight(boolean fullScreen, int height, boolean hasVolume) {
        int volumeHeight = 0;
        if (hasVolume) {
            DisplayMetrics dm = BaseUIUtil.getDisplayDimension();
            // В полноэкранном оставляем под volume 20%, в неполноэкранном в ландшафтной ориентации - 30%,
            // иначе 20%
            double volumeHeightFactor = (fullScreen || dm.widthPixels <= dm.heightPixels) ? 0.2 : 0.3;
            volumeHeight = (int) (height * volumeHeightFactor);
        }
        return volumeHeight;
    }

    public final boolean paintPrice(Canvas canvas, float fontHeight, final ChartLookAndFeel colorModel,
                                    ChartPaintSettings settings, ChartPlotMetrics priceMetrics, IGraphData priceData) {
        ChartCornerData cornerData = priceData.cornerData();
        // A cornerRight of 0 is taken as "not measured yet", so the corner is measured once the
        // font height is installed.
        if (cornerData.cornerRight() == 0) {
            m_pricePainter.installFontHeight(fontHeight);
            m_pricePainter.measureCorner(priceMetrics);
        }

        // A true result from either adjustYScaler aborts painting and returns false, which makes
        // paint stop before studies and time.
        if (priceMetrics.adjustYScaler(m_pricePainter, settings.chartType(), cornerData)) return false;
        if (m_studiesPainter != null &&
                m_studiesPainter.adjustYScaler(priceMetrics, ChartType.LINE, cornerData))
            return false;
        // ChartTraderPainter может подвинуть min/max
        if (m_chartTraderPainter != null)
            m_chartTraderPainter.adjustYScaler(priceMetrics, fontHeight, priceData);

        boolean pricePaintedNormally = true;
        priceMetrics.pricePainter(true); // надо установить флаг только after adjustYScaler!!!
        // In chart-trader-only mode the price series is not redrawn; only the trader overlay is
        // painted, and the result counts as normal.
        if (settings.onlyChartTrader()) {
            paintChartTrader(canvas, settings, priceMetrics, fontHeight, colorModel);
        } else {
            pricePaintedNormally = m_pricePainter.paint(canvas, fontHeight, colorModel, settings, priceMetrics);
        }

        // Debug overlay, drawn only when the static debug flag is on.
        if (ChartSubscription.s_debugChart) {
            drawDebugInfo(canvas, colorModel, settings, priceMetrics);
        }
        return pricePaintedNormally;
    }

    /**
     * Writes bar size, drag offset and scale factor in 11 px text at the plot's bottom-left. The
     * text size is restored afterwards, but color and style are not.
     */
    public final void drawDebugInfo(Canvas canvas, final ChartLookAndFeel colorModel, ChartPaintSettings settings,
                                    ChartPlotMetrics priceMetrics) {
        ChartNavigationData navigationData = settings.navigationData();
        float barSize = navigationData.screenBarSize();
        float dragOffset = navigationData.dragOffset();
        float scaleFactor = navigationData.scaleFactor();
        m_paint.setColor(colorModel.barLineColor());
        m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        float savedTextSize = m_paint.getTextSize();
        m_paint.setTextSize(11f);
        canvas.drawText("bs=" + barSize + "; do=" + dragOffset + "; sf=" + scaleFactor,
                priceMetrics.plotLeftX() + 10, priceMetrics.plotBottomY() - 11, m_paint);
        m_paint.setTextSize(savedTextSize);
    }

    public String contentDescription(boolean register) {
        // The spoken period caption comes from a lookup on the key's chart label. The price
        // painter's own description is appended after a space when it is not null.
        ChartSettingsDialog.ChartPeriod period = ChartSettingsDialog.ChartPeriod.lookup(m_key.getLabelForChart());
        BarGraphPainter pricePainter = pricePainter();
        StringBuilder sb = new StringBuilder(L.getString(R.string.CHART_WITH_PERIOD, period.accessibilityCaption()));
        if (pricePainter != null) {
            String dilemma = pricePainter.contentDescription();
            if (!BaseUtils.isNull(dilemma)) {
                sb.append(" ").append(dilemma);
            }
        }
        return sb.toString();
    }

    /**
     * The initial range is widened by the overlay studies' min and max. updateChartMetrics then
     * applies the min/max of the visible bars only, so off-screen extremes do not stretch the y
     * scale.
     */
    public final ChartPlotMetrics calcPricePlotMetrics(ChartPaintSettings settings, IGraphData priceData, int priceHeight) {
        long adjustedMinValue = priceData.minValue();
        long adjustedMaxValue = priceData.maxValue();
        if (m_studiesPainter != null) {
            adjustedMinValue = Math.min(adjustedMinValue, m_studiesPainter.minValue());
            adjustedMaxValue = Math.max(adjustedMaxValue, m_studiesPainter.maxValue());
        }
        ChartPlotMetrics priceMetrics = m_pricePainter.getChartMetrics(settings, adjustedMinValue, adjustedMaxValue, false, priceHeight);
        if (priceMetrics != null) {
            priceMetrics.searchFirstLastBarsToPaint(priceData.size());
            MinMax priceMinMax = getValuesMinMax(priceMetrics);
            m_pricePainter.updateChartMetrics(priceMetrics, priceMinMax);
            priceMetrics.snapshotAnimationInterpolatedTime(snapshotAnimationInterpolatedTime());
        }
        return priceMetrics;
    }

    public final MinMax getValuesMinMax(ChartPlotMetrics priceMetrics) {
        // Uses painters(), the studies drawn on the price scale, not the separate extra-study
        // painters.
        List<BarGraphPainter> extraStudiesPainters = m_studiesPainter == null ? null : m_studiesPainter.painters();
        return ChartPainter.getValuesMinMax(priceMetrics, m_pricePainter, extraStudiesPainters);
    }

    /**
     * Combines the min/max over the visible bar range of the price painter and the given studies.
     * Long.MAX_VALUE as min and Long.MIN_VALUE as max mean unset: if both are unset the range
     * becomes 0..1, and if one is unset it copies the other.
     */
    public static MinMax getValuesMinMax(ChartPlotMetrics priceMetrics, BarGraphPainter pricePainter, List<BarGraphPainter> extraStudiesPainters) {
        final MinMax valuesMinMax = new MinMax();
        if (pricePainter != null) updateMinMax(valuesMinMax, pricePainter, priceMetrics);
        if (extraStudiesPainters != null) {
            for (BarGraphPainter painter : extraStudiesPainters) {
                updateMinMax(valuesMinMax, painter, priceMetrics);
            }
        }
        // если значения так и не были установлены, подставляем значения по умолчанию
        if (valuesMinMax.min() == Long.MAX_VALUE && valuesMinMax.max() == Long.MIN_VALUE) {
            valuesMinMax.min(0L);
            valuesMinMax.max(1L);
        }
        else if (valuesMinMax.min() == Long.MAX_VALUE) {
            valuesMinMax.min(valuesMinMax.max());
        }
        else if (valuesMinMax.max() == Long.MIN_VALUE) {
            valuesMinMax.max(valuesMinMax.min());
        }
        // нельзя допускать ситуации, что min == max, иначе бардак с y координатами начнется и лейблы будут
        // сжиматься в один
        if (valuesMinMax.min() == valuesMinMax.max()) {
            // Spreads an empty range by 10% of the magnitude, at least 1. For example, 500 gives
            // delta 50 and range 450..550; 4 gives round(0.4) = 0, so delta 1 and range 3..5; 0
            // gives -1..1.
            long delta = Math.max(1L, Math.round(Math.abs(valuesMinMax.min()) * 0.1));
            long adjustedMin = valuesMinMax.min() - delta;
            long adjustedMax = valuesMinMax.min() + delta;
            valuesMinMax.min(adjustedMin);
            valuesMinMax.max(adjustedMax);
        }
        return valuesMinMax;
    }

    public static void updateMinMax(MinMax valuesMinMax, BarGraphPainter barPainter, ChartPlotMetrics chartMetrics) {
        // With null metrics no bar range is known, so the MinMax is left untouched.
        if (chartMetrics != null) barPainter.updateMinMax(valuesMinMax, chartMetrics.getFirstBarToPaint(), chartMetrics.getLastBarToPaint());
    }

    public final boolean paintStudies(Canvas canvas,
                                      ChartPaintSettings settings,
                                      float fontHeight,
                                      final ChartLookAndFeel colorModel,
                                      ChartPaintSettings priceSettings,
                                      ChartPlotMetrics priceMetrics,
                                      int x, int y, int width, int height) {
        // Overlay studies are drawn onto the price metrics with background fill turned off so the
        // price plot under them stays visible. The extra studies are then drawn in their own area
        // below.
        if (m_studiesPainter != null) {
            priceSettings.fillChartBackground(false);
            if (!m_studiesPainter.paint(canvas, fontHeight, colorModel, priceSettings, priceMetrics)) return false;
            if (!paintExtraStudies(canvas, settings, fontHeight, colorModel, priceSettings, x, y, width, height,
                    priceMetrics))
                return false;
        }
        return true;
    }

    /**
     * Draws the separate study panes in two passes. First it builds settings and metrics for each
     * pane and a single shared min/max; then it updates and paints each pane. All panes reuse the
     * price bar width, left gap and first/last bar so they line up with price. Any null metrics or
     * paint failure returns false.
     */
    public final boolean paintExtraStudies(final Canvas canvas,
                                           ChartPaintSettings settings,
                                           final float fontHeight,
                                           final ChartLookAndFeel colorModel,
                                           ChartPaintSettings priceSettings,
                                           int x, int y, int width, int height,
                                           ChartPlotMetrics priceMetrics) {
        List<BarGraphPainter> extraStudiesPainters = getExtraStudiesPainters();

        if (!settings.onlyXCross() && extraStudiesPainters != null) {
            long extraMinValue = m_studiesPainter.extraMinValue();
            long extraMaxValue = m_studiesPainter.extraMaxValue();
            // Skips drawing when either extra bound is still at a Long sentinel, meaning the
            // studies painter has no usable range.
            if (extraMinValue != Long.MIN_VALUE && extraMinValue != Long.MAX_VALUE &&
                    extraMaxValue != Long.MIN_VALUE && extraMaxValue != Long.MAX_VALUE) {
                int painterCount = extraStudiesPainters.size();
                if (painterCount > 0) {
                    final ChartView.Mode chartTraderMode = settings.chartTraderMode();
                    ChartType chartType = settings.chartType();
                    int barWidth = priceMetrics.barWidth();
                    int firstBarToPaint = priceMetrics.getFirstBarToPaint();
                    int lastBarToPaint = priceMetrics.getLastBarToPaint();

                    List<ChartPaintSettings> extraSettings = new ArrayList<>();
                    List<ChartPlotMetrics> extraMetrics = new ArrayList<>();
                    // сначала собрать метрики, чтобы получить совместный min/max
                    for (int i = 0; i < painterCount; i++) {
                        BarGraphPainter painter = extraStudiesPainters.get(i);
                        ChartType yahooChartType = painter.data().chartType();

                        ChartPaintSettings ets = new ChartPaintSettings(x, y, width, height, false,
                                yahooChartType == null ? chartType : yahooChartType);
                        ets.copyNavigationData(settings);
                        ets.incomingLeftGap(priceSettings.incomingLeftGap());
                        ets.incomingBarWidth(barWidth);
                        ets.chartPlotGap(settings.chartPlotGap());
                        ets.xGapForLabel(settings.xGapForLabel());
                        ets.hasBars(priceSettings.hasBars());
                        ets.chartUpperGap(1);
                        ets.chartTraderMode(chartTraderMode);

                        painter.installFontHeight(fontHeight);
                        ChartPlotMetrics metrics = painter.getChartMetrics(ets, extraMinValue, extraMaxValue, false, height);
                        if (metrics == null) return false;
                        // Only the first pane draws the x grid.
                        metrics.paintXGrid(i == 0);
                        metrics.setFirstLastBarToPaint(firstBarToPaint, lastBarToPaint);

                        extraSettings.add(ets);
                        extraMetrics.add(metrics);
                    }
                    // общий min/max считаем по метрикам первого элемента
                    MinMax valuesMinMax = getValuesMinMax(extraMetrics.get(0), null, extraStudiesPainters);

                    for (int i = 0; i < painterCount; i++) {
                        BarGraphPainter painter = extraStudiesPainters.get(i);
                        painter.updateChartMetrics(extraMetrics.get(i), valuesMinMax);
                    }

                    // а теперь пройти и нарисовать все, вызвав painter.paint()
                    for (int i = 0; i < painterCount; i++) {
                        BarGraphPainter painter = extraStudiesPainters.get(i);
                        if (!painter.paint(canvas, fontHeight, colorModel, extraSettings.get(i), extraMetrics.get(i))) return false;
                    }
                }
            }
        }
        return true;
    }


    public final List<BarGraphPainter> getExtraStudiesPainters() {
        return m_studiesPainter == null ? null : m_studiesPainter.extraStudiesPainters();
    }

    public static int getMaxBarsCount(Context context, int fontHeight, TimeSeriesKey key) {
        // A non-zero TradingView count from the key is returned as is, bypassing the cache.
        int tradingViewBarsCount = key.tradingViewBarsCount();
        if (tradingViewBarsCount != 0) return tradingViewBarsCount;

        String period = key.timePeriod();
        if (MAX_BARS_COUNT < 0) {
            int minSide = BaseUIUtil.screenShortestSide(context);
            int fontWidth = BarGraphPainter.fontWidth("8.8888", fontHeight);
            int leftGap = fontWidth + 3;
            int width = minSide - leftGap - CHART_LEFT_BORDER;
            // Integer division happens before the 0.95 factor. For example, width 1000 and optimal
            // 18 gives 55, then 52.25, stored as 52.
            MAX_BARS_COUNT = (int) (width / CHART_BAR_OPTIMAL_WIDTH * 0.95);

            S.debug("minSide=" + minSide + "; fontHeight=" + fontHeight + "; fontWidth=" + fontWidth +
                            "; leftGap=" + leftGap + "; width=" + width +
                            "; chartBarOptimalWidth(6dp)=" + CHART_BAR_OPTIMAL_WIDTH +
                            " => MAX_BARS_COUNT=" + MAX_BARS_COUNT
            );
        }
        // An empty period with panning allowed doubles the count.
        return BaseUtils.isNull(period) && ChartData.s_panAllowed ? 2 * MAX_BARS_COUNT : MAX_BARS_COUNT;
    }

    public String onTouchEvent(MotionEvent event, PointF point) {
        return m_pricePainter.onTouchEvent(event, point);
    }
    /**
     * Requires a chart-trader painter; chartTraderHasFocus below is the null-safe check.
     */
    public boolean onTouchChartTrader(MotionEvent event, PointF point) {
        return m_chartTraderPainter.onTouchChartTrader(event, point);
    }

    public boolean chartTraderHasFocus(boolean recalculate) {
        return m_chartTraderPainter != null && m_chartTraderPainter.chartTraderHasFocus(recalculate);
    }

    public boolean loadMoreBack() {
        // Reports whether the price painter can load more; it does not start loading.
        return m_pricePainter.canLoadMore();
    }

    public boolean canPanBack() {
        return m_canPanBack;
    }

    public ChartType chartType() {
        return m_chartType;
    }

    public boolean destroyed() {
        return m_destroyed;
    }

    public boolean hasChartTrader() {
        return m_chartTraderPainter != null;
    }

    public boolean inlineChart() {
        return m_inlineChart;
    }

    public TimeSeriesKey key() {
        return m_key;
    }

    public BarGraphPainter pricePainter() {
        return m_pricePainter;
    }

    public TimeSeriesManager.RequestStatus requestStatus() {
        return m_requestStatus;
    }

    /**
     * Turns panning back off for this snapshot. paint copies the flag into settings on the next
     * call.
     */
    public void setPanBackError() {
        m_canPanBack = false;
    }

    public float snapshotAnimationInterpolatedTime() {
        return m_snapshotAnimationInterpolatedTime;
    }

    public void snapshotAnimationInterpolatedTime(float snapshotAnimationInterpolatedTime) {
        m_snapshotAnimationInterpolatedTime = snapshotAnimationInterpolatedTime;
    }

    public long snapshotStartTime() {
        return m_snapshotStartTime;
    }

    public int snapshotTicksCount() {
        return m_snapshotTicksCount;
    }

    public int volumeHeight() {
        return m_volumeHeight;
    }

    public BarGraphPainter volumePainter() {
        return m_volumePainter;
    }
}
