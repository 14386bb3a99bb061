/*
 * Paints one chart frame on its own thread. run reads the target size from the callback and skips
 * the work if a side is not positive or the callback is destroyed. It draws into a new bitmap
 * through ChartPaintData and sends the result back through onBitmapReady. An exception or
 * OutOfMemoryError is reported through showProgress with a failure or low-memory message. The
 * finally block clears the callback, data and paint data, so the thread holds none of them after
 * it finishes. stopPaint can be called from another thread to interrupt painting.
 */
package com.lannelor.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import chart.TimeSeriesKey;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import contract.ConidEx;

import history.TimeSeriesData;

import utils.S;

public class ChartBitmapThread extends Thread{
    public TimeSeriesData m_data;//set - null later
    public IChartPaintCallback m_callback;//set - null later
    public final ConidEx m_conidEx;
    public final float m_chartFont;
    public ChartPaintData m_chartPaintData;//set - null later

    public void stopPaint(){
        // After run has finished m_chartPaintData is null, so there is nothing to stop.
        ChartPaintData chartPaintData = m_chartPaintData;
        if (chartPaintData != null) {
            chartPaintData.stopPaint();
        }
    }

    public ChartBitmapThread(IChartPaintCallback callback,
                      TimeSeriesData data,
                      ConidEx conidEx,
                      ChartPaintData chartPaintData,
                      float chartFont){
        m_callback = callback;
        m_chartPaintData = chartPaintData;
        m_data = data;
        m_conidEx = conidEx;
        m_chartFont = chartFont;
        setName("ChartBitmapThread "+conidEx);
    }

    @Override
    public void run() {
        // The key is read before the try so the error reports and the final log can use it. m_data
        // is cleared in finally, so each instance runs only once.
        TimeSeriesKey key = m_data.key();
        try {
            int width = m_callback.chartBitmapWidthPx();
            int height = m_callback.chartBitmapHeightPx();
            if (width <= 0 || height <= 0 || m_callback.isCallbackDestroyed(m_conidEx))
                return;
            ChartLookAndFeel laf = m_callback.lookAndFeel();
            // The bitmap is ARGB_8888 only when the look and feel needs a transparent background,
            // and RGB_565 otherwise.
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    laf.transparentBg() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // When paintChart returns true, no result is sent.
            if(!m_chartPaintData.paintChart(canvas, width, height, laf, m_chartFont)) {
                ChartPainter painter = m_chartPaintData.painter();
                // The result is a new paint data holding the finished bitmap and the painter.
                m_callback.onBitmapReady(key, new ChartPaintData(bitmap, painter, null));
            }
        } catch (Exception e) {
            S.err("Failed to show chart data", e);
            m_callback.showProgress(ChartAdapter.CHART_GENERIC_FAILURE_MESSAGE, key);
        }catch (OutOfMemoryError e) {
            S.err("Failed to show chart data OutOfMemoryError", e);
            BaseUIUtil.dumpApplicationInfo();
            m_callback.showProgress(L.getString(R.string.CHART_LOW_MEMORY), key);
        }finally{
            m_callback = null;
            m_data = null;
            m_chartPaintData = null;
        }
        // The key was saved before finally cleared m_data, so this log still works.
        S.log("ChartBitmapThread finished: "+key.conidEx());
    }

    public ConidEx conidEx() {
        return m_conidEx;
    }
}
