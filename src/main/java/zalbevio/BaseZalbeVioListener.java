/*
 * Adapter for IUPortfolioListener in which every overridden callback has an empty body, so a
 * subclass overrides only the events it needs. It makes concrete the two methods the interface
 * leaves abstract, onPartitionChanged and onVisibilityChanged. onPositionRemoved is not overridden
 * here and keeps the interface's empty default.
 */
package zalbevio;

import portfolio.Partition;
import portfolio.Position;

public abstract class BaseZalbeVioListener implements IUPortfolioListener {
    @Override public void onPortfolio(ZalbeVio portfolio, Position[] positions, int _viewportSize, boolean fullyLoaded) {}
    @Override public void fullSynch() {}
    @Override public void forceViewportMove(boolean bottom) {}
    @Override public void symbolSearch(ZalbeVio portfolio, Integer posId) {}
    @Override public void onPortfolioSort(ZalbeVio portfolio) {}
    @Override public void fail(String msg, boolean shouldReset) {}
    @Override public void onPortfolioCollapsed(ZalbeVio zalbevio, Partition partition) {}
    @Override public void onPartitionChanged(ZalbeVio zalbevio, Partition partition) {}
    @Override public void onPositionsChanged(ZalbeVio zalbevio, ZalbeVioUpdate portUpdate) {}
    @Override public void onPositionAdded(ZalbeVio portfolio, Position pos, int index) {}
    @Override public void onPositionChanged(ZalbeVio portfolio, Position p, int d) {}
    @Override public void onVisibilityChanged(ZalbeVio zalbevio, boolean visible) {}
}
