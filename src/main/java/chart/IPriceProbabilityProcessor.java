/*
 * Callback that gets either a failure reason or the parsed probability list, which may hold null
 * entries.
 */
package chart;

import java.util.List;

public interface IPriceProbabilityProcessor {
    void fail(String reason);
    void onProbabilities(List<PriceProbabilityData> data);

}
