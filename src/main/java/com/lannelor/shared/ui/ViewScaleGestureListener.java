/*
 * Tracks a cumulative pinch scale clamped to a range and the last focus point, then calls the
 * subclass hooks once that state is updated; allowScale can block a gesture.
 */
package com.lannelor.shared.ui;

import android.view.ScaleGestureDetector;

public abstract class ViewScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
    
    public final float m_minimumScale, m_maximumScale;
    public float m_scale = 1;
    /**
     * -1 marks that no focus has been read yet.
     */
    public float m_scaleFocusX = -1;
    public float m_scaleFocusY = -1;
    
    public ViewScaleGestureListener(float minimumScale, float maximumScale) {
        this.m_minimumScale = minimumScale;
        this.m_maximumScale = maximumScale;
    }
    
    public final void readScaleData(ScaleGestureDetector detector, boolean scale) {
        if (scale) {
            // Each event multiplies the running scale, then the result is clamped: 1.8 times 1.2
            // with a maximum of 2 gives 2.
            m_scale *= detector.getScaleFactor();
            m_scale = Math.max(m_minimumScale, Math.min(m_scale, m_maximumScale));
        }
        m_scaleFocusX = detector.getFocusX();
        m_scaleFocusY = detector.getFocusY();
    }
    
    /**
     * Values are stored without clamping.
     */
    public void setScaleData(float scale, float scaleFocusX, float scaleFocusY) {
        this.m_scale = scale;
        this.m_scaleFocusX = scaleFocusX;
        this.m_scaleFocusY = scaleFocusY;
    }
    
    public float scale() {
        return m_scale;
    }

    public float scaleFocusX() {
        return m_scaleFocusX;
    }

    public float scaleFocusY() {
        return m_scaleFocusY;
    }
    
    public boolean allowScale() {
        return true;
    }
    
    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        if (allowScale()) {
            readScaleData(scaleGestureDetector, true);
            onScale();
        }
        // Returning true makes the detector treat the factor as consumed and measure the next one
        // from here.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        if (allowScale()) {
            readScaleData(scaleGestureDetector, false);
            onScaleBegin();
            return true;
        }
        // Returning false stops the detector from starting this gesture.
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        if (allowScale()) {
            onScaleEnd();
        }
    }
    
    public abstract void onScale();
    public abstract void onScaleBegin();
    public abstract void onScaleEnd();
    
    /**
     * Restores the defaults the fields start with.
     */
    public void reset() {
        m_scale = 1;
        m_scaleFocusX = -1;
        m_scaleFocusY = -1;
    }

}
