/*
 * Holds the mutable drag, zoom and plot-size state of a chart view, plus two one-shot values that
 * a setter posts and a reader consumes. applyInitDragDx and applyZoomPanFix move the drag offset
 * and record their input, which getAndResetInitDragDx and getAndResetZoomPanFix hand out once and
 * then clear. The min and max drag limits and zoom limits are only stored; nothing here checks
 * them.
 */
package chart;

public class ChartNavigationData {
    public float m_dragOffset;
    public float m_zoomPanFix;
    public float m_scaleFactor;
    public int m_initDataSize;
    public Float m_initDragDx;
    public Float m_initDragRate;
    public int m_anchorBarOffset;
    public int m_plotWidth;
    public float m_minZoom;
    public float m_maxDrag;
    public float m_minDrag;
    public float m_screenBarSize;
    public float m_initialBarWidth;
    public float m_autoScrollDistance;
    public boolean m_showLoadingLabel;

    public ChartNavigationData() {
    }

    /**
     * Sets the offset outright and clears any stored drag rate, so an earlier rate does not carry
     * over. The value stays pending until it is read.
     */
    public void applyInitDragDx(float initDragDx) {
        m_dragOffset = initDragDx;
        m_initDragRate = null;
        m_initDragDx = initDragDx;
    }

    public int anchorBarOffset() {
        return m_anchorBarOffset;
    }

    /**
     * Subtracts rather than sets: offset 10 with fix 3 gives 7, and a further fix of 2 gives 5,
     * while the pending fix becomes 2.
     */
    public void applyZoomPanFix(float fix) {
        m_dragOffset -= fix;
        m_zoomPanFix = fix;
    }

    public float autoScrollDistance() {
        return m_autoScrollDistance;
    }

    public float dragOffset() {
        return m_dragOffset;
    }

    public Float getAndResetInitDragDx() {
        Float result = m_initDragDx;
        m_initDragDx = null;
        return result;
    }

    public float getAndResetZoomPanFix() {
        float result = m_zoomPanFix;
        m_zoomPanFix = 0;
        return result;
    }

    public int initDataSize() {
        return m_initDataSize;
    }

    public Float initDragRate() {
        return m_initDragRate;
    }

    public float initialBarWidth() {
        return m_initialBarWidth;
    }

    public float maxDrag() {
        return m_maxDrag;
    }

    public float minDrag() {
        return m_minDrag;
    }

    public float minZoom() {
        return m_minZoom;
    }

    public int plotWidth() {
        return m_plotWidth;
    }

    public float scaleFactor() {
        return m_scaleFactor;
    }

    public float screenBarSize() {
        return m_screenBarSize;
    }

    public void autoScrollDistance(float autoScrollDistance) {
        m_autoScrollDistance = autoScrollDistance;
    }

    public void initDragRate(Float initDragRate) {
        m_initDragRate = initDragRate;
    }

    public void setDragOffsetLimits(float minDrag, float maxDrag) {
        m_minDrag = minDrag;
        m_maxDrag = maxDrag;
    }

    /**
     * Zero means unset, so only the first nonzero width sticks and later calls are ignored.
     */
    public void setInitialBarWidth(float initialBarWidth) {
        if (m_initialBarWidth == 0) {
            m_initialBarWidth = initialBarWidth;
        }
    }

    public void setNavigationData(float dragOffset, float scaleFactor, int initDataSize, int anchorBarOffset) {
        m_dragOffset = dragOffset;
        m_scaleFactor = scaleFactor;
        m_initDataSize = initDataSize;
        m_anchorBarOffset = anchorBarOffset;
    }

    public void setZoomLimit(float screenBarSize, float minZoom, int plotWidth) {
        m_screenBarSize = screenBarSize;
        m_minZoom = minZoom;
        m_plotWidth = plotWidth;
    }

    public void showLoadingLabel(boolean showLoadingLabel) {
        m_showLoadingLabel = showLoadingLabel;
    }

    public boolean showLoadingLabel() {
        return m_showLoadingLabel;
    }
}
