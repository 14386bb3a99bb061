package com.lannelor.shared.activity.partitions;

/**
 * Deferred retry of a position addition; it replays through the owner, re-checking pending work
 * before applying.
 */
public class PartitionedPortfolioLogic$IntZalbeVioListener$3$1 extends PartitionedPortfolioLogic.PendingRunnable {
    public final PartitionedPortfolioLogic$IntZalbeVioListener$3 owner;

    public void run() {
        owner.onPositionAddedInt();
    }

    public PartitionedPortfolioLogic$IntZalbeVioListener$3$1(PartitionedPortfolioLogic$IntZalbeVioListener$3 owner) {
        super();
        this.owner = owner;
    }

    /**
     * Type 1 lets a later full portfolio snapshot discard this queued add, since the snapshot
     * already contains the position.
     */
    public int deleteType() {
        return 1;
    }

    public String toString() {
        return new StringBuilder().append("PartitionedPortfolioLogic.onPositionAdded pending index").append(owner.index).toString();
    }
}
