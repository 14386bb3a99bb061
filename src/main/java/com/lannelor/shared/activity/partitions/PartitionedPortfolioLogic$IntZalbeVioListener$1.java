package com.lannelor.shared.activity.partitions;

import portfolio.Position;

import zalbevio.ZalbeVio;

/**
 * Carries one full portfolio snapshot to the UI side; every field is fixed at construction so a
 * deferred retry replays exactly the same update.
 */
public class PartitionedPortfolioLogic$IntZalbeVioListener$1 implements Runnable {
    public final Position zalbeVioCopy[];
    public final boolean onPartitionTree;
    public final int viewportPosition;
    public final PartitionedPortfolioLogic.IntZalbeVioListener listener;
    public final ZalbeVio portfolio;

    public void run() {
        onPortfolioInt();
    }

    public PartitionedPortfolioLogic$IntZalbeVioListener$1(PartitionedPortfolioLogic.IntZalbeVioListener listener, boolean onPartitionTree, Position zalbeVioCopy[], int viewportPosition, ZalbeVio portfolio) {
        this.listener = listener;
        this.viewportPosition = viewportPosition;
        this.portfolio = portfolio;
        this.onPartitionTree = onPartitionTree;
        this.zalbeVioCopy = zalbeVioCopy;
    }

    /**
     * A partition tree arriving mid-animation clears both animation flags first, otherwise the
     * pending check below could keep deferring this update behind an animation state that is being
     * reset.
     */
    public final void onPortfolioInt() {
        if (onPartitionTree && listener.this$0.isAnimating()) {
            PartitionedPortfolioLogic.LOG.err(new StringBuilder().append("got PartitionTree while animationRunning=").append(listener.this$0.m_animationRunning).append(", pendingPortfolioHolderExpand=").append(listener.this$0.m_pendingPortfolioHolderExpand).append("; rows.size=").append(listener.this$0.m_tableModel.rows()).append(". resetting ").toString());
            listener.this$0.m_animationRunning = false;
            listener.this$0.m_pendingPortfolioHolderExpand = false;
            PartitionedPortfolioLogic.LOG.warning(" set pendingPortfolioHolderExpand to false; animationRunning to false");
        }
        // Drops queued entries of delete type 1 before the check, so a full snapshot supersedes
        // queued per-position add, remove and change retries.
        PartitionedPortfolioLogic._$$Nest$mremoveFromPending(listener.this$0, 1);
        // While the check reports pending work, the snapshot is wrapped and queued instead of
        // applied, keeping UI changes in arrival order.
        if (PartitionedPortfolioLogic._$$Nest$mcheckForPending(listener.this$0, "processPortfolioInUI")) {
            PartitionedPortfolioLogic._$$Nest$maddPending(listener.this$0, new PartitionedPortfolioLogic$IntZalbeVioListener$1$1(this));
            return;
        } else {
            PartitionedPortfolioLogic._$$Nest$mprocessPortfolioInUI(listener.this$0, portfolio, zalbeVioCopy, viewportPosition, onPartitionTree);
            return;
        }
    }

    public String toString() {
        return "PartitionedPortfolioLogic.onPortfolio";
    }
}
