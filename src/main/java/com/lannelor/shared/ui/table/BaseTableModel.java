/*
 * Row table model that forwards change notifications to an optional bound adapter and posts tasks
 * to the main thread. Events are dropped when no adapter is set or while
 * m_fireDataChangedEventPaused is true; in the paused case a warning is logged if full logging is
 * on. The adapter also supplies the context, and the application instance is the fallback when no
 * adapter activity is available.
 */
package com.lannelor.shared.ui.table;

import amc.table.AbstractRowsHolder;
import amc.table.BaseRowTableModel;
import amc.table.RowsHolder;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;

import control.Control;

import utils.ArrayList;
import utils.NamedLogger;

public class BaseTableModel extends BaseRowTableModel {
    public static final String LOADING = L.getString(R.string.LOADING);
    public static final NamedLogger LOG = new NamedLogger("PPTM: ");

    /**
     * Null while unbound; each notify method checks it first, so rows can keep changing with no
     * view attached.
     */
    public IBaseTableModelAdapter m_adapter;
    /**
     * While true, both fireDataChangedEvent overloads discard their events rather than queue them.
     */
    public boolean m_fireDataChangedEventPaused;

    /**
     * Handler on the main looper, so posted tasks run on the UI thread whatever thread posts them.
     */
    public final Handler m_handler = new Handler(Looper.getMainLooper());

    public BaseTableModel(final IBaseTableModelAdapter adapter) {
        this(adapter, new RowsHolder());
    }

    public BaseTableModel(final IBaseTableModelAdapter adapter,
            final AbstractRowsHolder rowsHolder) {
        super(rowsHolder);
        m_adapter = adapter;
    }

    @Override
    public void fireDataChangedEvent(final int[] updatedRows) {
        if (m_adapter == null) {
            // no adapter bound: nothing to notify
            return;
        }
        
        if (!m_fireDataChangedEventPaused) {
            m_adapter.notifyChange(updatedRows);
        } else if (Control.logAll()) {
            LOG.warning("fireDataChangedEvent([]) ignored on " + this);
        }
    }

    @Override
    public void fireDataChangedEvent(final int fromIndex, final int toIndex) {
        if (m_adapter == null) {
            return;
        }
        
        if (!m_fireDataChangedEventPaused) {
            // ROWS_CHANGED notifies a change for toIndex, ROWS_ADDED_NO_INVALIDATE a general
            // change, and any other fromIndex a full invalidate.
            if (fromIndex == BaseRowTableModel.ROWS_CHANGED) {
                m_adapter.notifyChange(toIndex);
            } else
            if (fromIndex == BaseRowTableModel.ROWS_ADDED_NO_INVALIDATE) {
                m_adapter.notifyChange();
            } else {
                m_adapter.notifyInvalidate();
            }
        } else if (Control.logAll()) {
            LOG.warning("fireDataChangedEvent(" + fromIndex + ", " + toIndex + ") ignored on "
                    + this);
        }
    }

    public void runInUIThread(final Runnable task) {
        executeTask(task);
    }

    @Override
    public String loggerName() {
        return "BaseTableModel";
    }

    @Override
    public String loadingString() {
        return LOADING;
    }

    // tasks
    public final void executeTask(final Runnable r) {
        // Always posts instead of running directly, so even a call made on the UI thread runs
        // later.
        m_handler.post(r);
    }

    public IBaseTableModelAdapter adapter() {
        return m_adapter;
    }

    public void adapter(final IBaseTableModelAdapter adapter) {
        m_adapter = adapter;
    }

    public void fireScrollTo(final int newIndex) {
        if (m_adapter == null) {
            return;
        }
        m_adapter.notifyScrollTo(newIndex);
    }

    /**
     * Returns false when no adapter is bound, meaning neither the animation nor the callback will
     * run.
     */
    public boolean fireAnimateExpandCollapse(final boolean expand, final int expandedRowIndex,
            final Runnable callback) {
        if (m_adapter == null) {
            return false;
        }
        m_adapter.notifyAnimateExpand(expand, expandedRowIndex, callback);
        return true;
    }

    public Context context() {
        // Prefers the adapter's activity and falls back to the application instance.
        final ContextWrapper activity = (m_adapter != null) ? m_adapter.activity() : null;
        return (activity == null) ? SharedFactory.getTwsApp().instance() : activity;
    }

    @Override
    public String loadingFailedString() {
        return L.getString(R.string.LOADING_DATA_FAILED);
    }

    @Override
    public String noDataString() {
        return L.getString(R.string.NO_DATA);
    }

    public void removeAllWithoutNotify() {
        // Clears the rows without firing any event; the caller is responsible for notifying
        // afterwards.
        rows().removeAllElements();
    }

    public void addAllNoInvalidate(final ArrayList rowsToAdd) {
        rows().addAll(rowsToAdd);
        // ROWS_ADDED_NO_INVALIDATE makes the adapter get a plain change notification rather than
        // an invalidate; the row count passed as toIndex is not used by that branch.
        fireDataChangedEvent(BaseRowTableModel.ROWS_ADDED_NO_INVALIDATE, rows().size());
    }
    
}
