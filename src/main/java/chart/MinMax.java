/*
 * A mutable long range that starts empty, with min at Long.MAX_VALUE and max at Long.MIN_VALUE,
 * and widens as values come in through updateMinMax.
 */
package chart;

/** mutable min-max holder */
public class MinMax implements IMinMax {
    public long m_min;
    public long m_max;

    public MinMax() {
        this(Long.MAX_VALUE, Long.MIN_VALUE);
    }

    public MinMax(long min, long max) {
        m_min = min;
        m_max = max;
    }

    @Override
    public String toString() {
        return "MinMax{" +
                "min=" + m_min +
                ", max=" + m_max +
                '}';
    }

    @Override
    public long max() {
        return m_max;
    }

    @Override
    public void max(long max) {
        m_max = max;
    }

    @Override
    public long min() {
        return m_min;
    }

    @Override
    public void min(long min) {
        m_min = min;
    }

    /**
     * This method only widens the range, and Long.MAX_VALUE in either argument counts as "no
     * value" and is ignored. Example: range 5..10 with updateMinMax(3, Long.MAX_VALUE) becomes
     * 3..10.
     */
    public void updateMinMax(long min, long max) {
        if (min != Long.MAX_VALUE && min < m_min) m_min = min;
        if (max != Long.MAX_VALUE && max > m_max) m_max = max;
    }
}
