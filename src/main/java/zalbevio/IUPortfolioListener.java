/*
 * Callbacks for portfolio events: full position lists, sorting, partition collapse and change,
 * single-position add, change and removal, batched updates, sync, viewport moves, symbol search,
 * failures and visibility. An implementer must supply only onPartitionChanged and
 * onVisibilityChanged. Every other method has an empty default body, so unhandled events are
 * silently ignored.
 */
package zalbevio;

import portfolio.Partition;
import portfolio.Position;

public interface IUPortfolioListener {
    void onPartitionChanged(ZalbeVio zalbevio, Partition partition);
    
    default void onPortfolio(ZalbeVio portfolio, Position[] positions, int viewportSize, boolean fullyLoaded) {}
    default void symbolSearch(ZalbeVio portfolio, Integer position) {}

    default void onPortfolioSort(ZalbeVio portfolio) {}
    default void onPortfolioCollapsed(ZalbeVio zalbevio, Partition partition) {}
    default void fail(String msg, boolean shouldReset) {}
    default void fullSynch() {}
    default void forceViewportMove(boolean bottom) {}
    default void onPositionAdded(ZalbeVio portfolio, Position pos, int index) {} 
    default void onPositionChanged(ZalbeVio portfolio, Position p, int d) {}
    default void onPositionRemoved(ZalbeVio portfolio, int index) {}
    void onVisibilityChanged(ZalbeVio zalbevio, boolean visible);
    default void onPositionsChanged(ZalbeVio zalbevio, ZalbeVioUpdate portUpdate) {}
}
