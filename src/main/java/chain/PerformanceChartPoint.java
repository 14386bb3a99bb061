package chain;

import utils.PairData;
import utils.S;

/**
 * a point of the performance chart: x and y values
 */
public class PerformanceChartPoint extends PairData<Double, Double> {

    public PerformanceChartPoint(Double x, Double y) {
        super(x, y);
    }

    /**
     * A null value reads as 0 and is then narrowed to float.
     */
    public float first() {
        return (float) S.safeUnbox(m_valOne, 0.);
    }

    public float second() {
        return (float) S.safeUnbox(m_valTwo, 0.);
    }
}
