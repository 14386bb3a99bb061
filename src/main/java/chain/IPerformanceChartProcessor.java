/*
 * Receiver for PerformanceChartCommand: a failure text, or chart points, which may contain nulls,
 * and the target expiration.
 */
package chain;

import java.util.List;

public interface IPerformanceChartProcessor {
    public void fail(String txt);
    public void onPerformanceChart(List<PerformanceChartPoint> performanceChart, String targetExpiration);
}
