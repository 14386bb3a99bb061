/*
 * Holds what a chart view needs in order to draw one chart state: either an error or loading state
 * with no painter and no bitmap, or a painter with a bitmap that caches its output. The base class
 * draws nothing itself. It forwards touch and pan queries to the painter and treats a present
 * bitmap as paintable. Full owns a bitmap cache guarded by m_invalidBitmap. Changes to touch
 * state, navigation data or pan-back errors, and calls to invalidate or reuseBitmap, mark the
 * cache stale. The next prePaintChart then redraws into a correctly sized bitmap, hands it to the
 * view and marks the cache valid again.
 */
package com.lannelor.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import chart.ChartNavigationData;
import chart.ChartPaintSettings;
import chart.ChartType;

public class ChartPaintData {

    public Bitmap m_bitmap;
    public final String m_errorText;
    public final ChartPainter m_painter;
    public boolean m_isLoading;
    public ChartNavigationData m_navigationData;
    public boolean m_isChartSnapshot;

    public ChartPaintData(String errorText) {
        this(errorText, false);
    }

    /**
     * With no bitmap and no painter, canPaint returns false and stopPaint does nothing. The
     * loading flag is set after chaining because the three-argument constructor leaves it false.
     */
    public ChartPaintData(String errorText, boolean isLoading) {
        this(null, null, errorText);
        m_isLoading = isLoading;
    }

    public ChartPaintData(Bitmap bitmap, ChartPainter painter, String errorText) {
        m_bitmap = bitmap;
        m_painter = painter;
        m_errorText = errorText;
    }

    /**
     * Releases the painter if one exists. States that only carry an error have nothing to destroy.
     */
    public void stopPaint() {
        if (m_painter != null) {
            m_painter.destroy();
        }
    }

    public void prePaintChart(ChartView view, int width, int height, ChartLookAndFeel lookAndFeel, float fontFactor) {
    }

    /**
     * Draws nothing. It returns true only when a painter exists and reports itself destroyed,
     * which is the same result Full returns after painting.
     */
    public boolean paintChart(Canvas canvas, int width, int height, ChartLookAndFeel lookAndFeel, float fontFactor) {
        return m_painter != null && m_painter.destroyed();
    }

    public boolean showVol() {
        return false;
    }

    public String dbg() {
        return "ChartPaintData[bitmap=" + m_bitmap + "; isLoading=" + m_isLoading + "; errorText=" + m_errorText + "]";
    }

    public String onTouchEvent(MotionEvent event, PointF downPoint) {
        return m_painter.onTouchEvent(event, downPoint);
    }

    public boolean onTouchChartTrader(MotionEvent event, PointF downPoint) {
        return m_painter.onTouchChartTrader(event, downPoint);
    }

    public boolean chartTraderHasFocus(boolean set) {
        return m_painter.chartTraderHasFocus(set);
    }

    public boolean loadMoreBack() {
        return m_painter.loadMoreBack();
    }

    /**
     * Copies the stored navigation data into the settings that Full.paintChart builds, so a
     * repaint keeps the current scroll and zoom state.
     */
    public void applyNavigationData(ChartPaintSettings settings) {
        settings.navigationData(m_navigationData);
    }

    public void setNavigationData(ChartNavigationData navigationData) {
        m_navigationData = navigationData;
    }

    public boolean canPanBack() {
        return m_painter.canPanBack();
    }

    public void setPanBackError() {
        if (m_painter != null) {
            m_painter.setPanBackError();
        }
    }

    public void invalidate() {
    }

    /**
     * The base state is paintable only once a bitmap has been supplied. Full overrides this
     * because it creates its bitmap on demand.
     */
    public boolean canPaint() {
        return m_bitmap != null;
    }

    public String errorText() {
        return m_errorText;
    }

    public Bitmap getBitmap() {
        return m_bitmap;
    }

    public boolean isLoading() {
        return m_isLoading;
    }

    public ChartPainter painter() {
        return m_painter;
    }

    /**
     * The base state never takes over another state's bitmap and reports that by returning false.
     */
    public boolean reuseBitmap(ChartPaintData previousData) {
        return false;
    }

    public void isChartSnapshot(boolean isChartSnapshot) {
        m_isChartSnapshot = isChartSnapshot;
    }

    public boolean isChartSnapshot() {
        return m_isChartSnapshot;
    }

    public static class Full extends ChartPaintData {
        public final boolean m_showVol;
        public final boolean m_drawAnnotations;
        public final boolean m_fullScreen;
        /**
         * True means the bitmap content is stale and must be repainted. It starts true so the
         * first prePaintChart always draws.
         */
        public boolean m_invalidBitmap;
        public final ChartView.Mode m_mode;

        public Full(ChartPainter painter, boolean showVol, boolean fullScreen, boolean drawAnnotations, ChartView.Mode mode) {
            super(null, painter, null);
            m_showVol = showVol;
            m_drawAnnotations = drawAnnotations;
            m_fullScreen = fullScreen;
            m_invalidBitmap = true;
            m_mode = mode;
        }

        @Override
        public boolean paintChart(Canvas canvas, int width, int height, ChartLookAndFeel lookAndFeel, float fontFactor) {
            // Paints only while stale. A valid cache returns false without touching the canvas.
            if (m_invalidBitmap) {
                ChartType chartType = m_painter.chartType();
                // The settings span the whole target area from the origin, with the mode,
                // navigation data and full-screen flag applied before the painter runs.
                ChartPaintSettings paintSettings = new ChartPaintSettings(0, 0, width, height, m_drawAnnotations, chartType);
                paintSettings.chartTraderMode(m_mode);
                applyNavigationData(paintSettings);
                paintSettings.fullScreen(m_fullScreen);
                m_painter.paint(canvas, paintSettings, fontFactor, lookAndFeel, m_showVol);
                return m_painter.destroyed();
            }
            return false;
        }

        @Override
        public boolean reuseBitmap(ChartPaintData previous) {
            m_invalidBitmap = true;
            Bitmap bitmap = previous.m_bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                m_bitmap = bitmap;
            }
            return true;
        }

        @Override
        public void prePaintChart(ChartView view, int width, int height, ChartLookAndFeel lookAndFeel, float fontFactor) {
            if (m_invalidBitmap) {
                Canvas canvas;
                // A new bitmap is needed when none exists, when it was recycled, or when the size
                // changed, for example from 800x600 to 600x800 on rotation. ARGB_8888 keeps alpha
                // for transparent backgrounds; RGB_565 has no alpha channel.
                if (m_bitmap == null || m_bitmap.isRecycled() || m_bitmap.getWidth() != width || m_bitmap.getHeight() != height) {
                    m_bitmap = Bitmap.createBitmap(width, height, lookAndFeel.transparentBg() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    canvas = new Canvas(m_bitmap);
                } else {
                    // The existing bitmap is reused, so its old pixels are wiped first. The CLEAR
                    // transfer mode zeroes every pixel the rectangle covers.
                    Paint p = new Paint();
                    p.setColor(lookAndFeel.transparentBg() ? Color.TRANSPARENT : lookAndFeel.backgroundColor());
                    p.setStyle(Paint.Style.FILL);
                    PorterDuffXfermode pdMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
                    p.setXfermode(pdMode);
                    canvas = new Canvas(m_bitmap);
                    canvas.drawRect(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight(), p);
                }
                // The flag is cleared only after painting and handing the bitmap to the view, so
                // getBitmap never returns a half-drawn image.
                paintChart(canvas, width, height, lookAndFeel, fontFactor);
                view.setImageBitmap(m_bitmap);
                m_invalidBitmap = false;
            }
        }

        @Override
        public boolean onTouchChartTrader(MotionEvent event, PointF downPoint) {
            // A touch may change the chart trader overlay, so a repaint is flagged whatever the
            // painter returns.
            boolean b = super.onTouchChartTrader(event, downPoint);
            m_invalidBitmap = true;
            return b;
        }

        @Override
        public void setNavigationData(ChartNavigationData navigationData) {
            super.setNavigationData(navigationData);
            m_invalidBitmap = true;
        }

        @Override
        public void setPanBackError() {
            super.setPanBackError();
            m_invalidBitmap = true;
        }

        @Override
        public void invalidate() {
            super.invalidate();
            m_invalidBitmap = true;
        }

        @Override
        public boolean canPaint() {
            return true;
        }

        @Override
        public String dbg() {
            return "ChartPaintData.Full[]";
        }

        @Override
        public Bitmap getBitmap() {
            return m_invalidBitmap ? null : m_bitmap;
        }

        @Override
        public boolean showVol() {
            return m_showVol;
        }
    }
}
