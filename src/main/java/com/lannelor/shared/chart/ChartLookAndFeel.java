/*
 * Holds the colors and flags that chart painters read, such as ChartCornerPainter's label and
 * background colors. The base constructor calls the abstract init, so each subclass fills the
 * fields while it is being built, and any field its init does not set keeps Java's default of 0 or
 * false. Three presets exist: createFromTheme resolves almost every field from the context's theme
 * attributes, createCrosshairFromTheme sets only crosshair, tick, line and transparency values,
 * and DEFAULT uses fixed TwsColor values. Fields are public and the setters are plain assignments,
 * so an instance can be changed after construction.
 */
package com.lannelor.shared.chart;

import amc.util.TwsColor;

import android.content.Context;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

public abstract class ChartLookAndFeel
{
    /**
     * Each field has a same-named getter and setter below; colors are stored as packed int values
     * as returned by the theme lookup or TwsColor.
     */
    public int              m_backgroundColor;
    public int              m_labelColor;
    public int              m_todayLabelColor;
    public int              m_horizonLabelColor;
    public int              m_annotationColor;
    public int              m_annotationLineColor;
    public int              m_hGridLineColor;
    public int              m_vGridLineColor;
    public int              m_borderLineColor;
    public int              m_barLineColor;
    public int              m_candleCentralLineColor;
    public int              m_volumeBarColor;
    public int              m_graphLineColor;
    public int              m_graphFillBottomColor;
    public int              m_xCrossLineColor;
    public int              m_xCrossLabelColor;
    public int              m_xCrossLabelBackgroundColor;
    
    public int              m_tickUpColor;
    public int              m_tickDownColor;
    public int              m_tickFlatColor;

    /**
     * transparentBg and chartAreaTransparentBg are separate flags; ChartCornerPainter reads only
     * the chart-area one.
     */
    public boolean          m_transparentBg;
    public boolean          m_drawGraphBorder;
    
    public int              m_gradientStartColor;
    public int              m_gradientEndColor;
    /**
     * Set only by the crosshair preset.
     */
    public int              m_cursorCircleBigColor;

    public int              m_chartLabelColor;
    public int              m_chartAreaBackgroundColor;
    public boolean          m_chartAreaTransparentBg;

    public int              m_buyColor;
    public int              m_sellColor;
    public int              m_alertColor;

    public int              m_newLineFgColor;
    public int              m_newLineBgColor;
    public int              m_ordersGroupColor;
    public int              m_noSideLineFgColor;
    public int              m_noSideLineBgColor;
    /**
     * These hold colors despite their names; the theme preset fills them from the positive and
     * negative attributes.
     */
    public int              m_profitTaker;
    public int              m_stopLoss;

    //------------------------------------------------------------------------------------------------------------------
    public static ChartLookAndFeel createFromTheme(final Context context)
    {
        // Every call builds a new instance and reads the theme at once in the constructor, so the
        // result does not follow later changes to the context's theme.
        return new ChartLookAndFeel()
        {
            @Override
            public void init()
            {
                int backgroundColor = BaseUIUtil.getColorFromTheme(context, android.R.attr.windowBackground);
                int labelColor = BaseUIUtil.getColorFromTheme(context, R.attr.primary_text);
                int annotationLineColor = BaseUIUtil.getColorFromTheme(context, R.attr.secondary_text);
                int barLineColor = BaseUIUtil.getColorFromTheme(context, R.attr.colorAccent);
                int borderLineColor = BaseUIUtil.getColorFromTheme(context, R.attr.rules_gray);
                int gridLineColor = BaseUIUtil.getColorFromTheme(context, R.attr.chart_grid_line);

                backgroundColor(backgroundColor);
                // The general label color is the secondary text color, while the today label gets
                // the primary text color.
                labelColor(annotationLineColor);
                todayLabelColor(labelColor);
                // The local named barLineColor holds colorAccent and goes to the horizon label;
                // the bar line color itself is set from chart_fill_bottom further down, the same
                // attribute as the fill bottom color.
                horizonLabelColor(barLineColor);
                chartLabelColor(annotationLineColor);
                annotationColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_annotation));
                annotationLineColor(annotationLineColor);
                hGridLineColor(gridLineColor);
                vGridLineColor(gridLineColor);
                borderLineColor(borderLineColor);
                barLineColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_fill_bottom));
                candleCentralLineColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_candle_axe));
                volumeBarColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_volume_bar));
                graphLineColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_graph_line));
                graphFillBottomColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_fill_bottom));

                // The tick up and down colors switch attribute sets on this feature flag, read
                // once per instance.
                boolean cd4Allowed = Control.instance().allowedFeatures().contractDetails4AllowedAndOn();
                tickUpColor(BaseUIUtil.getColorFromTheme(context, cd4Allowed ? R.attr.cd4_chart_tick_up : R.attr.chart_tick_up));
                tickDownColor(BaseUIUtil.getColorFromTheme(context, cd4Allowed ? R.attr.cd4_chart_tick_down : R.attr.chart_tick_down));
                // Flat ticks reuse the secondary text color.
                tickFlatColor(annotationLineColor);
                // Crosshair label colors invert the page: background-colored text on a
                // primary-text-colored box.
                xCrossLabelColor(backgroundColor);
                xCrossLabelBackgroundColor(labelColor);
                // This preset never sets xCrossLineColor or cursorCircleBigColor, so both stay 0.
                transparentBg(true);
                drawGraphBorder(false);
                gradientStartColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_gradient_start));
                gradientEndColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_gradient_end));
                chartAreaBackgroundColor(backgroundColor);
                // false makes ChartCornerPainter paint a box behind every period label, not just
                // the selected one.
                chartAreaTransparentBg(false);
                buyColor(BaseUIUtil.getColorFromTheme(context, R.attr.buy_blue_background));
                sellColor(BaseUIUtil.getColorFromTheme(context, R.attr.common_red_background));
                // The alert color comes from a fixed color resource rather than a theme attribute.
                alertColor(L.getColor(R.color.alert_background));
                newLineFgColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_trader_new_line_fg));
                newLineBgColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_trader_new_line_bg));
                ordersGroupColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_trader_orders_group_bg));
                noSideLineBgColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_trader_no_side_line_bg));
                noSideLineFgColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_trader_no_side_line_fg));
                profitTaker(BaseUIUtil.getColorFromTheme(context, R.attr.positive));
                stopLoss(BaseUIUtil.getColorFromTheme(context, R.attr.negative));
            }
        };
    }

    public static ChartLookAndFeel createCrosshairFromTheme(final Context context)
    {
        return new ChartLookAndFeel()
        {
            @Override
            public void init()
            {
                // A transparent chart area means ChartCornerPainter paints a box only behind the
                // selected label.
                chartAreaTransparentBg(true);
                transparentBg(true);

                // The primary text color is shared by the crosshair labels, the candle center line
                // and flat ticks.
                int primaryTextColor = BaseUIUtil.getColorFromTheme(context, R.attr.primary_text);

                xCrossLineColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_xcross_line));
                xCrossLabelBackgroundColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_data_bubble));
                xCrossLabelColor(primaryTextColor);
                barLineColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_fill_bottom));
                candleCentralLineColor(primaryTextColor);
                graphLineColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_xcross_graph_line));
                tickUpColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_tick_up_highlight));
                tickDownColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_tick_down_highlight));
                tickFlatColor(primaryTextColor);
                // Background, label, grid, buy, sell and trader line colors are not set here and
                // read as 0.
                cursorCircleBigColor(BaseUIUtil.getColorFromTheme(context, R.attr.chart_cursor_circle_big));
            }
        };
    }

    /**
     * Shared static instance built from fixed colors; it leaves volume bar, gradient, cursor
     * circle, buy, sell, alert, trader line and profit and stop colors at 0. Being public, static
     * and mutable, a setter call on it changes it for every user.
     */
    public static final ChartLookAndFeel DEFAULT = new ChartLookAndFeel()
    {
        @Override
        public void init()
        {
            backgroundColor(TwsColor.WHITE);
            labelColor(TwsColor.GRAY);
            todayLabelColor(TwsColor.RED);
            horizonLabelColor(TwsColor.BLUE);
            annotationColor(TwsColor.DARKBLUE);
            annotationLineColor(TwsColor.GRAY);
            // Horizontal grid lines are lighter than vertical ones here, while the theme preset
            // passes one color to both.
            hGridLineColor(TwsColor.getColorFromRGB(212, 212, 212));
            vGridLineColor(TwsColor.getColorFromRGB(178, 178, 178));
            borderLineColor(TwsColor.LIGHT_GRAY);
            barLineColor(TwsColor.BLACK);
            graphLineColor(TwsColor.getColorFromRGB(77, 77, 77));
            // The ARGB form makes the fill bottom partly transparent.
            graphFillBottomColor(TwsColor.getColorFromARGB(179, 219, 233, 254));
            xCrossLineColor(TwsColor.getColorFromRGB(193, 199, 82));
            xCrossLabelColor(TwsColor.WHITE);
            xCrossLabelBackgroundColor(TwsColor.BLACK);
            tickUpColor(TwsColor.getColorFromRGB(0, 150, 0));
            tickDownColor(TwsColor.getColorFromRGB(135, 0, 0));
            tickFlatColor(TwsColor.getColorFromRGB(115, 115, 115));
            candleCentralLineColor(TwsColor.DARKGRAY);
            transparentBg(true);
            drawGraphBorder(false);
            chartLabelColor(TwsColor.GRAY);
            chartAreaBackgroundColor(TwsColor.WHITE);
            chartAreaTransparentBg(false);
        }
    };

    //------------------------------------------------------------------------------------------------------------------
    public ChartLookAndFeel()
    {
        // init runs before any subclass field initializer or constructor body, so an init override
        // must not rely on the subclass's own instance fields.
        init();
    }
    //------------------------------------------------------------------------------------------------------------------
    public abstract void init();

    /**
     * Set by the theme and DEFAULT presets; the crosshair preset leaves it 0.
     */
    public int backgroundColor()
    {
        return m_backgroundColor;
    }

    public void backgroundColor(int backgroundColor)
    {
        this.m_backgroundColor = backgroundColor;
    }

    /**
     * In the theme preset this is the secondary text color, not the primary one.
     */
    public int labelColor()
    {
        return m_labelColor;
    }

    public void labelColor(int labelColor)
    {
        this.m_labelColor = labelColor;
    }

    public int todayLabelColor()
    {
        return m_todayLabelColor;
    }

    public void todayLabelColor(int todayLabelColor)
    {
        this.m_todayLabelColor = todayLabelColor;
    }

    /**
     * The theme preset uses colorAccent here, DEFAULT uses blue, and the crosshair preset leaves
     * it 0.
     */
    public int horizonLabelColor()
    {
        return m_horizonLabelColor;
    }

    public void horizonLabelColor(int horizonLabelColor)
    {
        this.m_horizonLabelColor = horizonLabelColor;
    }

    public int annotationColor()
    {
        return m_annotationColor;
    }

    public void annotationColor(int annotationColor)
    {
        this.m_annotationColor = annotationColor;
    }

    public int annotationLineColor()
    {
        return m_annotationLineColor;
    }

    public void annotationLineColor(int annotationLineColor)
    {
        this.m_annotationLineColor = annotationLineColor;
    }

    public int hGridLineColor()
    {
        return m_hGridLineColor;
    }

    /**
     * The theme preset passes the same grid color to both grid setters.
     */
    public void hGridLineColor(int gridLineColor)
    {
        this.m_hGridLineColor = gridLineColor;
    }

    public int vGridLineColor()
    {
        return m_vGridLineColor;
    }

    public void vGridLineColor(int gridLineColor)
    {
        this.m_vGridLineColor = gridLineColor;
    }

    public int borderLineColor()
    {
        return m_borderLineColor;
    }

    public void borderLineColor(int borderLineColor)
    {
        this.m_borderLineColor = borderLineColor;
    }

    /**
     * Set by all three presets; the theme and crosshair presets both take it from
     * chart_fill_bottom.
     */
    public int barLineColor()
    {
        return m_barLineColor;
    }

    public void barLineColor(int barLineColor)
    {
        this.m_barLineColor = barLineColor;
    }

    public int candleCentralLineColor()
    {
        return m_candleCentralLineColor;
    }

    public void candleCentralLineColor(int candleCentralLineColor)
    {
        this.m_candleCentralLineColor = candleCentralLineColor;
    }

    /**
     * Only the theme preset sets this; the crosshair preset and DEFAULT leave it 0.
     */
    public int volumeBarColor()
    {
        return m_volumeBarColor;
    }

    public void volumeBarColor(int volumeBarColor)
    {
        this.m_volumeBarColor = volumeBarColor;
    }

    public int graphLineColor()
    {
        return m_graphLineColor;
    }

    public void graphLineColor(int graphLineColor)
    {
        this.m_graphLineColor = graphLineColor;
    }

    public int graphFillBottomColor()
    {
        return m_graphFillBottomColor;
    }

    public void graphFillBottomColor(int graphFillBottomColor)
    {
        this.m_graphFillBottomColor = graphFillBottomColor;
    }

    /**
     * Set by the crosshair preset and DEFAULT only; the theme preset leaves it 0.
     */
    public int xCrossLineColor()
    {
        return m_xCrossLineColor;
    }

    public void xCrossLineColor(int xCrossLineColor)
    {
        this.m_xCrossLineColor = xCrossLineColor;
    }

    public int xCrossLabelColor()
    {
        return m_xCrossLabelColor;
    }

    public void xCrossLabelColor(int xCrossLabelColor)
    {
        this.m_xCrossLabelColor = xCrossLabelColor;
    }

    public int xCrossLabelBackgroundColor()
    {
        return m_xCrossLabelBackgroundColor;
    }

    public void xCrossLabelBackgroundColor(int xCrossLabelBackgroundColor)
    {
        this.m_xCrossLabelBackgroundColor = xCrossLabelBackgroundColor;
    }

    /**
     * All three presets set the tick colors; the theme preset picks attributes by the feature flag
     * and the crosshair preset uses the highlight variants.
     */
    public int tickUpColor()
    {
        return m_tickUpColor;
    }

    public void tickUpColor(int tickUpColor)
    {
        this.m_tickUpColor = tickUpColor;
    }

    public int tickDownColor()
    {
        return m_tickDownColor;
    }

    public void tickDownColor(int tickDownColor)
    {
        this.m_tickDownColor = tickDownColor;
    }

    public int tickFlatColor()
    {
        return m_tickFlatColor;
    }

    public void tickFlatColor(int tickFlatColor)
    {
        this.m_tickFlatColor = tickFlatColor;
    }

    /**
     * All three presets set this to true.
     */
    public void transparentBg(boolean transparentBg)
    {
        this.m_transparentBg = transparentBg;
    }

    public boolean transparentBg()
    {
        return m_transparentBg;
    }

    public void drawGraphBorder(boolean drawGraphBorder)
    {
        this.m_drawGraphBorder = drawGraphBorder;
    }

    /**
     * No preset turns this on: the theme preset and DEFAULT set false and the crosshair preset
     * leaves the default false.
     */
    public boolean drawGraphBorder()
    {
        return m_drawGraphBorder;
    }

    /**
     * Only the theme preset sets the gradient pair; the others leave both at 0.
     */
    public int gradientStartColor()
    {
        return m_gradientStartColor;
    }

    public void gradientStartColor(int gradientStartColor)
    {
        this.m_gradientStartColor = gradientStartColor;
    }

    public int gradientEndColor()
    {
        return m_gradientEndColor;
    }

    public void gradientEndColor(int gradientEndColor)
    {
        this.m_gradientEndColor = gradientEndColor;
    }

    /**
     * Only the crosshair preset sets this.
     */
    public int cursorCircleBigColor()
    {
        return m_cursorCircleBigColor;
    }

    public void cursorCircleBigColor(int cursorCircleBigColor)
    {
        this.m_cursorCircleBigColor = cursorCircleBigColor;
    }

    /**
     * ChartCornerPainter uses this for unselected label text and for the selected label's fill;
     * the theme preset and DEFAULT set it, the crosshair preset leaves it 0.
     */
    public int chartLabelColor()
    {
        return m_chartLabelColor;
    }

    public void chartLabelColor(int chartLabelColor)
    {
        this.m_chartLabelColor = chartLabelColor;
    }

    /**
     * Plays the reverse role in ChartCornerPainter: fill of unselected label boxes and text of the
     * selected label.
     */
    public int chartAreaBackgroundColor()
    {
        return m_chartAreaBackgroundColor;
    }

    public void chartAreaBackgroundColor(int chartAreaBackgroundColor)
    {
        this.m_chartAreaBackgroundColor = chartAreaBackgroundColor;
    }

    public void chartAreaTransparentBg(boolean chartAreaTransparentBg)
    {
        this.m_chartAreaTransparentBg = chartAreaTransparentBg;
    }

    /**
     * True only in the crosshair preset; when true ChartCornerPainter skips the box behind
     * unselected labels.
     */
    public boolean chartAreaTransparentBg()
    {
        return m_chartAreaTransparentBg;
    }

    /**
     * Buy, sell and alert colors are set only by the theme preset.
     */
    public int buyColor()
    {
        return m_buyColor;
    }

    public void buyColor(int buyColor)
    {
        this.m_buyColor = buyColor;
    }

    public int sellColor()
    {
        return m_sellColor;
    }

    public void sellColor(int sellColor)
    {
        this.m_sellColor = sellColor;
    }

    public int alertColor()
    {
        return m_alertColor;
    }

    public void alertColor(int alertColor)
    {
        this.m_alertColor = alertColor;
    }

    /**
     * The trader line and orders group colors are set only by the theme preset, each from its own
     * attribute.
     */
    public int newLineFgColor()
    {
        return m_newLineFgColor;
    }

    public void newLineFgColor(int newLineFgColor)
    {
        m_newLineFgColor = newLineFgColor;
    }

    public int newLineBgColor()
    {
        return m_newLineBgColor;
    }

    public void newLineBgColor(int newLineBgColor)
    {
        m_newLineBgColor = newLineBgColor;
    }

    public int ordersGroupColor()
    {
        return m_ordersGroupColor;
    }

    public void ordersGroupColor(int ordersGroupColor)
    {
        m_ordersGroupColor = ordersGroupColor;
    }

    public int noSideLineFgColor()
    {
        return m_noSideLineFgColor;
    }

    public void noSideLineFgColor(int noSideLineFgColor)
    {
        m_noSideLineFgColor = noSideLineFgColor;
    }

    public int noSideLineBgColor()
    {
        return m_noSideLineBgColor;
    }

    public void noSideLineBgColor(int noSideLineBgColor)
    {
        m_noSideLineBgColor = noSideLineBgColor;
    }

    /**
     * Returns a color int, taken from the positive attribute in the theme preset; the other
     * presets leave it 0.
     */
    public int profitTaker()
    {
        return m_profitTaker;
    }

    /**
     * Returns a color int, taken from the negative attribute in the theme preset; the other
     * presets leave it 0.
     */
    public int stopLoss()
    {
        return m_stopLoss;
    }

    public void profitTaker(int profitTaker)
    {
        m_profitTaker = profitTaker;
    }

    public void stopLoss(int stopLoss)
    {
        m_stopLoss = stopLoss;
    }
}
