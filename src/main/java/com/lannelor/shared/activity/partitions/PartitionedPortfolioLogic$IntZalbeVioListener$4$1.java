package com.lannelor.shared.activity.partitions;

import portfolio.Position;

import zalbevio.ZalbeVio;

/**
 * Deferred retry of a position change; unlike the other retries it stores its own arguments and
 * passes them back explicitly to the owner's handler.
 */
public class PartitionedPortfolioLogic$IntZalbeVioListener$4$1 extends PartitionedPortfolioLogic.PendingRunnable {
    public final PartitionedPortfolioLogic$IntZalbeVioListener$4 owner;
    public final ZalbeVio portfolio;
    public final Position copy;
    public final int index;

    public void run() {
        owner.onPositionChangedInt(portfolio, copy, index);
    }

    public PartitionedPortfolioLogic$IntZalbeVioListener$4$1(PartitionedPortfolioLogic$IntZalbeVioListener$4 owner, ZalbeVio portfolio, Position copy, int index) {
        super();
        this.owner = owner;
        this.portfolio = portfolio;
        this.copy = copy;
        this.index = index;
    }

    public String toString() {
        return (new StringBuilder()).append("PartitionedPortfolioLogic.onPositionChanged pending index=").append(index).append("; Position:").append(copy).toString();
    }

    /**
     * Type 1 makes this queued change removable once a full portfolio snapshot replaces all
     * per-position state.
     */
    public int deleteType() {
        return 1;
    }
}
