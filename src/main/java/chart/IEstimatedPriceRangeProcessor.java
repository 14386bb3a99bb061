/*
 * Callback that gets either a failure reason or an estimated minimum and maximum price pair.
 */
package chart;

public interface IEstimatedPriceRangeProcessor {
    void fail(String reason);
    void onEstimatedPriceRange(String minPrice, String maxPrice);

}
