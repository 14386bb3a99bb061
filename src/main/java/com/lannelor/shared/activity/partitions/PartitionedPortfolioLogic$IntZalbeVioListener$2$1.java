package com.lannelor.shared.activity.partitions;

/**
 * Deferred retry of a position removal; it calls back into the owner, so the same index and
 * portfolio are used when it finally runs.
 */
public class PartitionedPortfolioLogic$IntZalbeVioListener$2$1 extends PartitionedPortfolioLogic.PendingRunnable {
    public final PartitionedPortfolioLogic$IntZalbeVioListener$2 owner;

    public void run() {
        owner.onPositionRemovedInt();
    }

    public PartitionedPortfolioLogic$IntZalbeVioListener$2$1(PartitionedPortfolioLogic$IntZalbeVioListener$2 owner) {
        super();
        this.owner = owner;
    }

    /**
     * Type 1 marks this retry as discardable when a newer full portfolio snapshot clears the
     * queue.
     */
    public int deleteType() {
        return 1;
    }

    public String toString() {
        return new StringBuilder().append("PartitionedPortfolioLogic.onPositionRemoved pending index=").append(owner.index).toString();
    }
}
