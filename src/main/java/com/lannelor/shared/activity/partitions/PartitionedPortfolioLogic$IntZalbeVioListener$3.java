package com.lannelor.shared.activity.partitions;

import portfolio.Position;

import zalbevio.ZalbeVio;

/**
 * Addition event holding the new position and its target index; both are captured up front so a
 * deferred apply inserts the same row.
 */
public class PartitionedPortfolioLogic$IntZalbeVioListener$3 implements Runnable {
    public final int index;
    public final Position copy;
    public final PartitionedPortfolioLogic.IntZalbeVioListener listener;
    public final ZalbeVio portfolio;

    public void run() {
        onPositionAddedInt();
    }

    public PartitionedPortfolioLogic$IntZalbeVioListener$3(PartitionedPortfolioLogic.IntZalbeVioListener listener, int index, ZalbeVio portfolio, Position copy) {
        this.listener = listener;
        this.index = index;
        this.portfolio = portfolio;
        this.copy = copy;
    }

    public final void onPositionAddedInt() {
        // Deferral keeps inserts in arrival order; applying now while earlier items are still
        // queued would put the row at an index that later items still expect to be free.
        if (PartitionedPortfolioLogic._$$Nest$mcheckForPending(listener.this$0, "processPositionAddInUI")) {
            PartitionedPortfolioLogic._$$Nest$maddPending(listener.this$0, new PartitionedPortfolioLogic$IntZalbeVioListener$3$1(this));
            return;
        } else {
            PartitionedPortfolioLogic._$$Nest$mprocessPositionAddInUI(listener.this$0, portfolio, copy, index);
            return;
        }
    }

    public String toString() {
        return new StringBuilder().append("PartitionedPortfolioLogic.onPositionAdded index").append(index).toString();
    }
}
