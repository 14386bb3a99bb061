package com.lannelor.shared.activity.partitions;

import portfolio.Position;

import zalbevio.ZalbeVio;

/**
 * Change event for one position; the stored copy is the value the UI will show, even if the update
 * is deferred and applied later.
 */
public class PartitionedPortfolioLogic$IntZalbeVioListener$4 implements Runnable {
    public final int index;
    public final Position copy;
    public final PartitionedPortfolioLogic.IntZalbeVioListener listener;
    public final ZalbeVio portfolio;

    public void run() {
        onPositionChangedInt(portfolio, copy, index);
    }

    public PartitionedPortfolioLogic$IntZalbeVioListener$4(PartitionedPortfolioLogic.IntZalbeVioListener listener, ZalbeVio portfolio, Position copy, int index) {
        this.listener = listener;
        this.portfolio = portfolio;
        this.copy = copy;
        this.index = index;
    }

    /**
     * Takes its arguments explicitly rather than reading fields, so the queued retry can replay
     * the captured values through the same path.
     */
    public final void onPositionChangedInt(final ZalbeVio portfolio, final Position copy, final int index) {
        // When work is pending, the change is queued behind it; otherwise it would update a row
        // whose index earlier queued adds or removes have yet to shift.
        if (PartitionedPortfolioLogic._$$Nest$mcheckForPending(listener.this$0, "processPositionUpdateInUI")) {
            PartitionedPortfolioLogic._$$Nest$maddPending(listener.this$0, new PartitionedPortfolioLogic$IntZalbeVioListener$4$1(this, portfolio, copy, index));
            return;
        } else {
            PartitionedPortfolioLogic._$$Nest$mprocessPositionUpdateInUI(listener.this$0, portfolio, copy, index);
            return;
        }
    }

    public String toString() {
        return new StringBuilder().append("PartitionedPortfolioLogic.onPositionChanged index").append(index).toString();
    }
}
