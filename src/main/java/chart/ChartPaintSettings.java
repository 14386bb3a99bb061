/*
 * Holds the settings for one paint of a chart. Position, size and the annotations flag are final
 * and set once in the constructor. Every other option is a mutable field with an overloaded getter
 * and setter pair of the same name. Navigation data is held by reference: copyNavigationData
 * shares one object between two settings, and the apply methods pass it on or change it in place.
 * Setting the trader mode also sets whether Y labels are shown, so a later showYLabels call
 * overrides that choice.
 */
package chart;

import com.lannelor.shared.chart.ChartView;

/**
 * Settings for individual paint of chart.
 *
 */
public class ChartPaintSettings {

    /**
     * Selects which region a gradient fill covers; m_gradientFillType is null until
     * gradientFillType(GradientFillType) is called.
     */
    public enum GradientFillType {
        BACKGROUND,
        CHART_AREA,
    }
    /**
     * Geometry of the paint area, fixed for the life of the instance; getRight derives the right
     * edge from m_x and m_width.
     */
    public final int m_x;
    public final int m_y;
    public final int m_width;
    public final int m_height;
    public final boolean m_showAnnotations;
    /**
     * These flags start as false because no initializer is given.
     */
    public boolean m_fullScreen;
    public boolean m_hasBars;
    public ChartType m_chartType;
    public GradientFillType m_gradientFillType;
    /**
     * The cross positions start at -1, and copyXCrossParams copies them together with the balloon
     * values from another instance.
     */
    public int m_xCross = -1;
    public int m_yCross = -1;
    public int m_xCrossBalloon = -1;
    /**
     * Starts at 0.0f until set or copied.
     */
    public float m_xCrossBalloonOpacity;
    public boolean m_onlyXCross = false;
    public boolean m_showYLabels = true;
    public boolean m_exactLeftGap = false;
    public int m_incomingLeftGap = 0;
    /**
     * The incoming bar width starts at 1 and the incoming left gap at 0.
     */
    public int m_incomingBarWidth = 1;
    /**
     * Null until set; the setter keeps the array reference it receives, so later changes to a
     * caller's array show through here.
     */
    public int m_linearGradientColors[];
    /**
     * Starts as true and has no setter in this class, so it changes only by writing the public
     * field.
     */
    public boolean m_yLabelsOnRight = true;
    /**
     * Starts at 0.0 until a caller sets it.
     */
    public double m_chartWidthScaleFactor;
    public int m_xGapForLabel = 0;
    /**
     * The upper gap starts at -1 and the plot gap at 2 pixels.
     */
    public int m_chartUpperGap = -1;
    public int m_chartPlotGap = 2;
    /**
     * Null until chartTraderMode(Mode) is called; that setter calls paintPrice() on the new mode,
     * so passing null throws NullPointerException.
     */
    public ChartView.Mode m_mode;
    /**
     * Null until set or copied; applyZoomPanFix and applyInitDragDx dereference it and throw
     * NullPointerException when it is null.
     */
    public ChartNavigationData m_navigationData;
    public boolean m_canPanBack;
    public boolean m_inlineChart;
    public boolean m_fillChartBackground;
    public boolean m_onlyChartTrader;
    public boolean m_useAllHeightForYLabels;
    public int m_verticalPadding = 0;
    public float m_loadingLabelX;

    /**
     * Creates instance.
     *
     * @param x              start X
     * @param y              start Y
     * @param width          width
     * @param height         height
     * @param showAnnotation whether to show annotations
     * @param chartType      chart type
     */
    public ChartPaintSettings(
            int x,
            int y,
            int width,
            int height,
            boolean showAnnotation,
            ChartType chartType) {
        m_x = x;
        m_y = y;
        m_width = width;
        m_height = height;
        m_showAnnotations = showAnnotation;
        // m_chartType is not final, but no method in this class assigns it after construction.
        m_chartType = chartType;
    }

    /**
     * Copies the cross parameters (onlyXCross, xCross, yCross, xCrossBalloon, xCrossBalloonOpacity) from the given settings
     */
    public void copyXCrossParams(ChartPaintSettings settings) {
        // Reads through the source's getters, so all five cross values are replaced at once, even
        // when the source still holds the -1 defaults.
        m_onlyXCross = settings.onlyXCross();
        m_xCross = settings.xCross();
        m_yCross = settings.yCross();
        m_xCrossBalloon = settings.xCrossBalloon();
        m_xCrossBalloonOpacity = settings.xCrossBalloonOpacity();
    }

    /**
     * Copies the navigation data and the pan-back flag from the given settings
     */
    public void copyNavigationData(ChartPaintSettings settings) {
        // Copies the reference, so both instances then share one navigation object, and a zoom-pan
        // fix applied through either one is seen by both.
        m_navigationData = settings.m_navigationData;
        m_canPanBack = settings.m_canPanBack;
    }

    /**
     * @param scaler scaler to apply the navigation data to
     */
    public void applyNavigationData(Scaler scaler) {
        // Hands the current navigation data to the scaler, which may be null if none was set or
        // copied.
        scaler.applyNavigationData(m_navigationData);
    }

    /**
     * @param fix zoom-pan fix to apply to the navigation data
     */
    public void applyZoomPanFix(float fix) {
        // Changes the shared navigation object in place, so every settings instance holding the
        // same reference is affected.
        m_navigationData.applyZoomPanFix(fix);
    }

    /**
     * @param resetDragDx initial drag dx to apply to the navigation data
     */
    public void applyInitDragDx(float resetDragDx) {
        // Like applyZoomPanFix, this needs m_navigationData to be non-null and changes the shared
        // object in place.
        m_navigationData.applyInitDragDx(resetDragDx);
    }

    public void canPanBack(boolean canPanBack) {
        m_canPanBack = canPanBack;
    }

    public boolean canPanBack() {
        return m_canPanBack;
    }

    public int chartPlotGap() {
        return m_chartPlotGap;
    }

    public void chartPlotGap(int chartPlotGap) {
        m_chartPlotGap = chartPlotGap;
    }

    public ChartView.Mode chartTraderMode() {
        return m_mode;
    }

    public void chartTraderMode(ChartView.Mode traderMode) {
        m_mode = traderMode;
        // Y labels are shown exactly when the mode paints prices; to force a different choice,
        // call showYLabels after this setter.
        showYLabels(m_mode.paintPrice());
    }

    public ChartType chartType() {
        return m_chartType;
    }

    public int chartUpperGap() {
        return m_chartUpperGap;
    }

    public void chartUpperGap(int chartUpperGap) {
        m_chartUpperGap = chartUpperGap;
    }

    public double chartWidthScaleFactor() {
        return m_chartWidthScaleFactor;
    }

    public void chartWidthScaleFactor(double chartWidthScaleFactor) {
        m_chartWidthScaleFactor = chartWidthScaleFactor;
    }

    public void exactLeftGap(boolean exactLeftGap) {
        m_exactLeftGap = exactLeftGap;
    }

    public boolean exactLeftGap() {
        return m_exactLeftGap;
    }

    public void fillChartBackground(boolean value) {
        m_fillChartBackground = value;
    }

    public boolean fillChartBackground() {
        return m_fillChartBackground;
    }

    public void fullScreen(boolean fullScreen) {
        m_fullScreen = fullScreen;
    }

    public boolean fullScreen() {
        return m_fullScreen;
    }

    public int getRight() {
        // Right edge is x plus width; for example x = 10 and width = 200 give 210.
        return m_x + m_width;
    }

    public GradientFillType gradientFillType() {
        return m_gradientFillType;
    }

    public void gradientFillType(GradientFillType gradientFillType) {
        m_gradientFillType = gradientFillType;
    }

    public void hasBars(boolean hasBars) {
        m_hasBars = hasBars;
    }

    public boolean hasBars() {
        return m_hasBars;
    }

    public int height() {
        return m_height;
    }

    public int incomingBarWidth() {
        return m_incomingBarWidth;
    }

    public void incomingBarWidth(int incomingBarWidth) {
        m_incomingBarWidth = incomingBarWidth;
    }

    public int incomingLeftGap() {
        return m_incomingLeftGap;
    }

    public void incomingLeftGap(int incomingLeftGap) {
        m_incomingLeftGap = incomingLeftGap;
    }

    public void inlineChart(boolean inlineChart) {
        m_inlineChart = inlineChart;
    }

    public boolean isInlineChart() {
        return m_inlineChart;
    }

    public void linearGradientColors(int... linearGradientColors) {
        // Varargs: calling with no arguments stores an empty array, not null.
        m_linearGradientColors = linearGradientColors;
    }

    public int[] linearGradientColors() {
        return m_linearGradientColors;
    }

    public float loadingLabelX() {
        return m_loadingLabelX;
    }

    public void loadingLabelX(float loadingLabelX) {
        m_loadingLabelX = loadingLabelX;
    }

    public ChartNavigationData navigationData() {
        return m_navigationData;
    }

    public void navigationData(ChartNavigationData navigationData) {
        m_navigationData = navigationData;
    }

    public void onlyChartTrader(boolean onlyChartTrader) {
        m_onlyChartTrader = onlyChartTrader;
    }

    public boolean onlyChartTrader() {
        return m_onlyChartTrader;
    }

    public void onlyXCross(boolean onlyXCross) {
        m_onlyXCross = onlyXCross;
    }

    public boolean onlyXCross() {
        return m_onlyXCross;
    }

    public boolean showAnnotations() {
        return m_showAnnotations;
    }

    public void showYLabels(boolean showYLabels) {
        m_showYLabels = showYLabels;
    }

    public boolean showYLabels() {
        return m_showYLabels;
    }

    public void useAllHeightForYLabels(boolean useAllHeightForYLabels) {
        m_useAllHeightForYLabels = useAllHeightForYLabels;
    }

    public boolean useAllHeightForYLabels() {
        return m_useAllHeightForYLabels;
    }

    public int verticalPadding() {
        return m_verticalPadding;
    }

    public void verticalPadding(int verticalPadding) {
        m_verticalPadding = verticalPadding;
    }

    public int width() {
        return m_width;
    }

    public int x() {
        return m_x;
    }

    public int xCross() {
        return m_xCross;
    }

    public void xCross(int xCross) {
        m_xCross = xCross;
    }

    public int xCrossBalloon() {
        return m_xCrossBalloon;
    }

    public void xCrossBalloon(int xCrossBalloon) {
        m_xCrossBalloon = xCrossBalloon;
    }

    public float xCrossBalloonOpacity() {
        return m_xCrossBalloonOpacity;
    }

    public void xCrossBalloonOpacity(float xCrossBalloonOpacity) {
        m_xCrossBalloonOpacity = xCrossBalloonOpacity;
    }

    public int xGapForLabel() {
        return m_xGapForLabel;
    }

    public void xGapForLabel(int gapForFirstLabel) {
        m_xGapForLabel = gapForFirstLabel;
    }

    public int y() {
        return m_y;
    }

    public int yCross() {
        return m_yCross;
    }

    public void yCross(int yCross) {
        m_yCross = yCross;
    }

    public boolean yLabelsOnRight() {
        return m_yLabelsOnRight;
    }
}
