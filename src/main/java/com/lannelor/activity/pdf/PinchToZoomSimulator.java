/*
 * Turns a one-finger vertical drag over the chart into a pinch-style zoom and feeds it to the
 * chart view's scale listener. On down it records the start point, on move the vertical distance
 * becomes a temporary multiplier, and on up that multiplier is folded into the base zoom. Each
 * phase passes the clamped zoom and the current x to the listener, then calls begin, scale or end
 * in that order. Cancel resets everything, including the base zoom, to 1. paint draws a debug
 * overlay of the gesture and the zoom values.
 */
package com.lannelor.activity.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import utils.S;

public class PinchToZoomSimulator {
    public final PdfChartView m_pdfChartView;
    public float m_zoomStartX;
    public float m_zoomX;
    public float m_zoomStartY;
    public float m_zoomY;
    /**
     * m_zoom is the base zoom carried across gestures, and m_singleZoom is the multiplier of the
     * drag in progress, which is 1 when no drag is active.
     */
    public float m_zoom;
    public float m_singleZoom = 1;
    public final PdfChartView.ScaleListener m_scaleListener;

    public PinchToZoomSimulator(PdfChartView pdfChartView, float zoom) {
        m_pdfChartView = pdfChartView;
        m_scaleListener = m_pdfChartView.m_scaleListener;
        m_zoom = zoom;
    }

    public void onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();

        Rect chartRect = m_pdfChartView.chartRect();
        if (chartRect == null)
            return;

        // event coordinates are relative to parent. we need them relative to chart content
        eventX -= chartRect.left;
        eventY -= chartRect.top;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            m_zoomStartX = eventX;
            m_zoomX = eventX;
            m_zoomStartY = eventY;
            m_zoomY = eventY;
            m_singleZoom = 1;

            S.debug("ACTION_DOWN zoomStartX=" + m_zoomStartX + "; zoomStartY=" + m_zoomStartY+ "; zoom=" + getZoom());

            // m_singleZoom was just reset to 1, so the gesture begins at the unchanged base zoom.
            m_scaleListener.setScaleData(getZoom(), m_zoomStartX, 0);
            m_scaleListener.onScaleBegin();
        } else
            if (action == MotionEvent.ACTION_MOVE) {
                m_zoomX = eventX;
                m_zoomY = eventY;
                m_singleZoom = getSingleZoom();

                S.debug("ACTION_MOVE zoomX=" + m_zoomX + "; zoomY=" + m_zoomY + "; singleZoom=" + m_singleZoom + ";  zoom=" + getZoom());

                m_scaleListener.setScaleData(getZoom(), m_zoomX, 1);
                m_scaleListener.onScale();
            } else
                if (action == MotionEvent.ACTION_UP) {
                    m_zoomX = eventX;
                    m_zoomY = eventY;
                    m_singleZoom = getSingleZoom();
                    // The zoom is taken once, before the fields are reset, so the listener and the
                    // new base zoom get the same clamped value.
                    float zoom = getZoom();

                    S.debug("ACTION_UP zoomX=" + m_zoomX + "; zoomY=" + m_zoomY + "; singleZoom=" + m_singleZoom + ";  zoom=" + getZoom());

                    m_scaleListener.setScaleData(zoom, m_zoomX, 1);
                    m_scaleListener.onScaleEnd();
                    m_zoomStartX = 0;
                    m_zoomX = 0;
                    m_zoomStartY = 0;
                    m_zoomY = 0;
                    // Folds the drag into the base: a base of 2 with a drag multiplier of 1.5
                    // gives a new base of 3 for the next gesture.
                    m_zoom = zoom;
                    m_singleZoom = 1;
                } else
                    if (action == MotionEvent.ACTION_CANCEL) {
                        m_zoomStartX = 0;
                        m_zoomX = 0;
                        m_zoomStartY = 0;
                        m_zoomY = 0;
                        // Cancel drops the base zoom to 1 instead of keeping the value from the
                        // last gesture.
                        m_zoom = 1;
                        m_singleZoom = 1;

                        S.debug("ACTION_CANCEL zoom=" +  getZoom());

                        m_scaleListener.reset();
                        m_scaleListener.onScaleEnd();
                    }
    }


    /**
     * Computes 1 plus the vertical drag as a fraction of the view height. Dragging down 300 px on
     * a 600 px view gives 1.5, and dragging up gives less than 1.
     */
    public float getSingleZoom() {
        float height = m_pdfChartView.getHeight();
        float scaleFactor = (m_zoomY - m_zoomStartY) / height;
        return 1 + scaleFactor;
    }

    public float getZoom() {
        // Clamps the product to the range 1 to 5, so a base of 4 times 1.5 gives 5, and a base of
        // 1 times 0.5 gives 1.
        return Math.min(Math.max(m_zoom * m_singleZoom, 1f), 5f);
    }

    /**
     * The lines are drawn only when the start x, and then the current x, are not -1. chartOffset
     * is the start x times (1 - zoom): a start of 100 at zoom 2 shows -100.
     */
    public void paint(Canvas canvas, Paint paint, Rect rect) {
        float offsetX = rect.left;

        paint.setColor(PdfChartView.CHART_BLUE);
        float zoomStartX = m_zoomStartX;
        float zoom = getZoom();
        if (zoomStartX != -1) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(offsetX + zoomStartX, 0, offsetX + zoomStartX, rect.bottom, paint);
            if (m_zoomX != -1) {
                canvas.drawLine(offsetX + zoomStartX, rect.bottom / 2, offsetX + m_zoomX, rect.bottom / 2, paint);
                double chartOffsetPx = zoomStartX * (1 - zoom);
                canvas.drawText("chartOffset=" + chartOffsetPx, offsetX + 32, 2 * paint.getTextSize(), paint);
            }
        }
        canvas.drawText("zoom=" + zoom, offsetX + 32, paint.getTextSize(), paint);
    }

    /**
     * Clears only the x positions, leaving the zoom values and y positions unchanged.
     */
    public void reset() {
        m_zoomStartX = 0;
        m_zoomX = 0;
    }
}
