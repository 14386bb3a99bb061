/*
 * A portfolio table model base that holds back UI work until an adapter is attached and the caller
 * is on the UI thread. runInUIThreadQueued runs a task at once in that case; otherwise it wraps
 * the task, stores the wrapper in the shared m_tasksQueue and hands it to executeTask. Setting a
 * non-null adapter hands every wrapper still in the queue to executeTask again. unsubscribeData
 * empties the queue, so wrappers that run later do nothing. Portfolio events reach the adapter
 * only while one is attached.
 */
package com.lannelor.activity.portfolio;

import amc.datamodel.portfolio.IBasePortfolioTableModel;

import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.ib.utils.IbCommonUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

import zalbevio.ZalbeVioSorting;

public abstract class BasePortfolioTableModel extends BaseTableModel implements IBasePortfolioTableModel {
    /**
     * Holds wrappers, not the callers' tasks. A wrapper runs its task only if it can still remove
     * itself, so a wrapper executed twice (once when queued, once on rebind) runs its task at most
     * once.
     */
    public final ConcurrentLinkedQueue m_tasksQueue = new ConcurrentLinkedQueue();
    public IBasePortfolioSubscription m_subscription;


    public BasePortfolioTableModel(final BasePortfolioAdapter adapter) {
        super(adapter);
    }

    @Override public void adapter(final IBaseTableModelAdapter adapter) {
        super.adapter(adapter);
        if (adapter != null) {
            // Re-submits wrappers whose earlier run found no adapter and therefore stayed in the
            // queue.
            for(final Runnable task : (ConcurrentLinkedQueue<Runnable>)m_tasksQueue) {
                executeTask(task);
            }
        }
    }

    @Override
    public void unsubscribeData() {
        // Emptying the queue makes any wrapper still waiting fail its remove and log instead of
        // running its task.
        m_tasksQueue.clear();
        super.unsubscribeData();
    }

    public abstract boolean sortingTypeChanged(ZalbeVioSorting sorting, boolean uiThread, boolean checkViewport, boolean invalidate);

    @Override
    public void runInUIThreadQueued(final Runnable task) {
        if (adapter() == null || !IbCommonUtils.isUiThread()) {
            final Runnable runnable = new Runnable() {
                @Override public void run() {
                    if (adapter() != null) {
                        // remove returns false when unsubscribeData has cleared the queue or when
                        // another run of this same wrapper has already taken it.
                        if (m_tasksQueue.remove(this)) {
                            task.run();
                        } else {
                            logger().log("Queued task wrapper. Ignored to process task since already destroyed:" + task);
                        }
                    }
                }
            };
            m_tasksQueue.add(runnable);
            executeTask(runnable);
        } else {
            task.run();
        }
    }

    public void fireExpandedKeyDeleted() {
        final IBaseTableModelAdapter adapter = adapter();
        if (adapter != null) {
            adapter.fireExpandedKeyDeleted();
        }
    }

    public void fireRestoreExpandedRow(String key, int lastFirstLineKeyRowIndex) {
        final IBaseTableModelAdapter adapter = adapter();
        if (adapter != null) {
            adapter.fireRestoreExpandedRow(key, lastFirstLineKeyRowIndex);
        }
    }

    @Override public void onPortfolio() {
        final BasePortfolioAdapter adapter = (BasePortfolioAdapter)adapter();
        if (adapter != null) {
            adapter.sortingChanged(false);
            adapter.layout().increaseVersion();
        }
    }

    public void clearLoadingState() {
        if (m_subscription != null) m_subscription.clearLoadingState();
    }

    public void subscription(final IBasePortfolioSubscription subscription) {
        m_subscription = subscription;
    }
}
