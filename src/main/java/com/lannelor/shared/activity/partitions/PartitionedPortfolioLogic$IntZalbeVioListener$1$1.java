package com.lannelor.shared.activity.partitions;

import control.Control;

/**
 * Deferred form of the portfolio update, queued while the owner reports pending work; running it
 * re-enters the same check, so it may queue itself again.
 */
public class PartitionedPortfolioLogic$IntZalbeVioListener$1$1 extends PartitionedPortfolioLogic.PendingRunnable {
    public final PartitionedPortfolioLogic$IntZalbeVioListener$1 owner;

    public PartitionedPortfolioLogic$IntZalbeVioListener$1$1(PartitionedPortfolioLogic$IntZalbeVioListener$1 owner) {
        super();
        this.owner = owner;
    }

    public void run() {
        if (Control.logAll())
            PartitionedPortfolioLogic.LOG.warning(new StringBuilder().append("IntZalbeVioListener.onPortfolio().delayed positions.len=").append(owner.zalbeVioCopy.length).append("; viewportPosition=").append(owner.viewportPosition).append("; onPartitionTree=").append(owner.onPartitionTree).toString());
        // Reuses the captured snapshot, not a fresh read, so the deferred pass shows the positions
        // as they were when the update arrived.
        owner.onPortfolioInt();
    }

    public String toString() {
        return "PartitionedPortfolioLogic.onPortfolio pending";
    }
}
