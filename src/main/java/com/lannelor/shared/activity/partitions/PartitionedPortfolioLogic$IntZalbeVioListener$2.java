package com.lannelor.shared.activity.partitions;

import zalbevio.ZalbeVio;

/**
 * Removal event for one position index; the index is fixed at capture time, so it refers to the
 * layout before any later queued changes.
 */
public class PartitionedPortfolioLogic$IntZalbeVioListener$2 implements Runnable {
    public final int index;
    public final PartitionedPortfolioLogic.IntZalbeVioListener listener;
    public final ZalbeVio portfolio;

    public void run() {
        onPositionRemovedInt();
    }

    public PartitionedPortfolioLogic$IntZalbeVioListener$2(PartitionedPortfolioLogic.IntZalbeVioListener listener, int index, ZalbeVio portfolio) {
        this.listener = listener;
        this.index = index;
        this.portfolio = portfolio;
    }

    public final void onPositionRemovedInt() {
        // Queued rather than applied while other work is pending, so the delete cannot overtake
        // earlier updates and hit a shifted index.
        if (PartitionedPortfolioLogic._$$Nest$mcheckForPending(listener.this$0, "processPositionDeleteInUI")) {
            PartitionedPortfolioLogic._$$Nest$maddPending(listener.this$0, new PartitionedPortfolioLogic$IntZalbeVioListener$2$1(this));
            return;
        } else {
            PartitionedPortfolioLogic._$$Nest$mprocessPositionDeleteInUI(listener.this$0, portfolio, index);
            return;
        }
    }

    public String toString() {
        return new StringBuilder().append("PartitionedPortfolioLogic.onPositionRemoved index=").append(index).toString();
    }
}
