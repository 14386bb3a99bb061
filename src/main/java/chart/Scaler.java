/*
 * Maps values linearly from a source range onto a target range and back, optionally flipped so the
 * source minimum lands at the target maximum. On top of the fixed linear map, a mutable drag
 * offset shifts results and a scale factor zooms about the target maximum. unscale undoes these
 * steps in reverse order, and updateSrc carries the offset and zoom over into a scaler for a new
 * source range.
 */
package chart;

public class Scaler {
    public final double m_scale;
    public final double m_srcMax;
    public final double m_srcMin;
    public final long m_trgMax;
    public final long m_trgMin;
    public final boolean m_flip;
    public float m_dragOffset;
    public float m_scaleFactor = 1.0f;

    public Scaler(double min, double max, long trgMin, long trgMax) {
        this(min, max, trgMin, trgMax, false);
    }

    public Scaler(double min, double max, long trgMin, long trgMax, boolean flip) {
        m_flip = flip;
        m_srcMin = min; m_srcMax = max;
        m_trgMin = trgMin; m_trgMax = trgMax;
        long trgSize = (trgMax - trgMin);
        // When the source range is a single value, the scale becomes the whole target size instead
        // of a division by zero. Example: source 0..50 onto target 0..200 gives a scale of 4.
        m_scale = max == min? trgSize: trgSize / (max - min);
    }

    public int scale(long src) {
        // Long.MAX_VALUE marks a missing value and maps to Integer.MAX_VALUE. Flipping mirrors the
        // result within the target, so with target 0..200 a result of 50 becomes 150.
        if (src == Long.MAX_VALUE) return Integer.MAX_VALUE; 
        int ret = (int) calcTarget(src);
        return m_flip ? (int) (m_trgMax - ret + m_trgMin) : ret;
    }

    public float scaleF(long src) {
        if (src == Long.MAX_VALUE) return Integer.MAX_VALUE;
        float ret = (float) (calcTarget(src));
        return m_flip ? m_trgMax - ret + m_trgMin : ret;
    }

    public float scaleFtoF(float src) {
        if (src == Long.MAX_VALUE) return Integer.MAX_VALUE;
        float ret = (float) (calcTarget(src));
        return m_flip ? (m_trgMax - ret + m_trgMin) : ret;
    }

    /**
     * Reverses calcTarget by undoing the flip, then the zoom about the target maximum, then the
     * drag offset, and finally the linear map. Example: scale 4, source minimum 0, target 0..200,
     * no offset or zoom: 80 gives 20.
     */
    public long unscale(float src) {
        if (src == Float.MAX_VALUE) return Long.MAX_VALUE;          
        if (m_flip) src = m_trgMax - src + m_trgMin;
        if (m_scaleFactor != 1.0f) {
        	src = ((src - m_trgMax) / m_scaleFactor) + m_trgMax;        	
        }
        return Math.round((src - m_dragOffset - m_trgMin) / m_scale + m_srcMin);
    }

    @Override
    public String toString() {
        return "Scaler[scale=" + m_scale + ", srcMin=" + m_srcMin + ", srcMax=" + m_srcMax +
                    ", trgMin=" + m_trgMin + ", trgMax=" + m_trgMax + ", flip=" + m_flip +
                    ", dragOffset=" + m_dragOffset+ "]";
    }
    
    public double srcMax() {
        return m_srcMax;
    }
    
    public double srcMin() {
        return m_srcMin;
    }
    
    public long trgMax() {
        return m_trgMax;
    }

    public Scaler updateSrc(MinMax minMax) {
        Scaler result = new Scaler(minMax.min(), minMax.max(), m_trgMin, m_trgMax, m_flip);
        result.m_dragOffset = m_dragOffset;
        result.m_scaleFactor = m_scaleFactor;
        return result;
    }

    public void applyNavigationData(ChartNavigationData navData) {
        m_dragOffset = navData.dragOffset();
        m_scaleFactor =  navData.scaleFactor();
    }

    public void applyOffset(float offset) {
        m_dragOffset += offset;
    }

    public float calcOneBarWidth() {
        return (float) (m_scale*m_scaleFactor);
    }
    
    /**
     * Zoom is applied after the offset and pivots on trgMax, which stays fixed. With factor 2 and
     * trgMax 200, 150 becomes 100.
     */
    public final double calcTarget(float src) {
        double ret = ((src - m_srcMin) * m_scale + m_trgMin + m_dragOffset);
        if (m_scaleFactor != 1.0f) {
        	ret = (ret - m_trgMax) * m_scaleFactor + m_trgMax;
        }
        return ret;
    }

    public float scaleFactor() {
        return m_scaleFactor;
    }

    public void setOffset(float offset) {
        m_dragOffset = offset;
    }
}
