/*
 * List adapter over a BaseTableModel. While bound it shows the model's live rows; while unbound it
 * shows a snapshot taken at unbind time. bindModel sets the flag, registers this adapter with the
 * model and fires a table change. unbindModel copies the rows into m_cachedRows before detaching.
 * Scroll, expand-animation and expanded-row-deleted notifications are run on the UI thread.
 * Switchable columns can be queried and switched by title.
 */
package com.lannelor.shared.ui.table;

import amc.table.ArTableRow;
import amc.table.BaseTableRow;

import android.app.Activity;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.List;

import utils.S;

@SuppressWarnings({"PublicMethodNotExposedInInterface", "ClassWithoutLogger"})
public class BaseTableModelAdapter extends BaseTableWithEmptyViewAdapter
        implements IBaseTableModelAdapter {
    public final BaseTableModel m_model;
    // IScrollable.NULL when the host cannot scroll; notifyScrollTo then returns without doing
    // anything.
    public final IScrollable m_scrollable;

    // rows kept for display while the model is unbound
    public ArTableRow m_cachedRows = new ArTableRow();

    // Set by bindModel and cleared by unbindModel; on its own it does not mean bound, see bound().
    public boolean m_binded;

    public BaseTableModelAdapter(final Activity activity,
            BaseTableModel tableModel, final int layoutToInflateId, final Layout layout) {
        super(activity, layoutToInflateId, layout);
        m_scrollable = (activity instanceof IScrollable) ? (IScrollable) activity : IScrollable.NULL;
        // A null model makes the adapter create one through the overridable createTableModel. That
        // call happens inside this constructor, before any subclass constructor body has run.
        m_model = (tableModel != null) ? tableModel : createTableModel(this);
        adjustHeaders();
    }

    public BaseTableModelAdapter(final IBaseFragment fragment,
            BaseTableModel tableModel, final int layoutToInflateId, final Layout layout) {
        super(fragment, layoutToInflateId, layout);
        m_scrollable = (fragment instanceof IScrollable) ? (IScrollable) fragment : IScrollable.NULL;
        m_model = (tableModel != null) ? tableModel : createTableModel(this);
        adjustHeaders();
    }

    public BaseTableModelAdapter(final IBaseFragment fragment,
            BaseTableModel tableModel, final int layoutToInflateId, final Column... columns) {
        this(fragment, tableModel, layoutToInflateId, new Layout(Layout.toList(columns)));
    }

    public BaseTableModelAdapter(final Activity activity,
            BaseTableModel tableModel, final int layoutToInflateId, final Column... columns) {
        this(activity, tableModel, layoutToInflateId, new Layout(Layout.toList(columns)));
    }

    public ArTableRow getRowsForDisplay() {
        // A bound adapter reads the live model rows; otherwise it reads the snapshot, which stays
        // empty until the first unbind that happens while bound.
        return bound() ? m_model.rows() : m_cachedRows;
    }

    @Override
    public List getRows() {
        return getRowsForDisplay();
    }

    public boolean bound() {
        // Needs both the flag and the model still pointing here, so a different adapter binding
        // the same model makes this one report unbound.
        return m_binded && m_model.adapter() == this;
    }

    // Subclasses return their own table model here.
    public BaseTableModel createTableModel(final BaseTableModelAdapter adapter) {
        return new BaseTableModel(adapter);
    }

    @Override
    public void notifyChange(final BaseTableRow row) {
        super.notifyChange(row);
    }

    // Keep cached rows here.
    @Override
    public void unbindModel() {
        // A snapshot is taken only while still bound, and before m_binded is cleared, because
        // afterwards getRowsForDisplay would return the cache itself; if not bound, the earlier
        // cache is kept.
        if (bound()) {
            m_cachedRows.clear();
            m_cachedRows.addAll(getRowsForDisplay());
        }

        m_binded = false;

        // Detaches only when the model still points at this adapter, so a different adapter that
        // bound the same model later stays attached.
        if (m_model.adapter() == this) {
            m_model.adapter(null);
        }
        S.log("Table model unbind done", true);
    }

    @Override
    public void onExpandedRowDataUpdate(final CtExpanderDataProvider row) {
        super.onExpandedRowDataUpdate(row);
    }

    @Override
    public void bindModel() {
        m_binded = true;
        m_model.adapter(this);
        // The table change fires after registration so that this adapter receives the refresh.
        m_model.fireTableChanged();

        S.log("Table model bind done", true);
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Checks that the call is made on the UI thread before invalidating.
        BaseUIUtil.checkUiThread();
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyScrollTo(final int newIndex) {
        if (m_scrollable == IScrollable.NULL) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                m_scrollable.scrollTo(newIndex);
            }
        });
    }

    @Override
    public void notifyAnimateExpand(final boolean expand, final int expandedRowIndex,
            final Runnable callback) {
        runOnUiThread(new Runnable() {
            public void run() {
                animateExpand(expand, expandedRowIndex, callback);
            }
        });
    }

    public void animateExpand(final boolean expand, final int expandedRowIndex,
            final Runnable callback) {
        // default impl does nothing
    }

    @Override
    public BaseTableModel tableModel() {
        return m_model;
    }

    // Returns the mode of the last switchable column in column order, or 0 when no column is
    // switchable.
    public int currentColumnMode() {
        int mode = 0;
        for (final Column c : (List<Column>) columns()) {
            if (c.switchable()) {
                mode = c.currentMode();
            }
        }
        return mode;
    }

    // Same scan as currentColumnMode; the result is null when no column is switchable.
    public String currentColumnTitle() {
        String title = null;
        for (final Column c : (List<Column>) columns()) {
            if (c.switchable()) {
                title = c.title();
            }
        }
        return title;
    }

    // Only the first switchable column is switched, and the headers are readjusted afterwards;
    // with no switchable column nothing changes.
    public void swtichToTitle(final String title) {
        for (final Column c : (List<Column>) columns()) {
            if (c.switchable()) {
                c.switchToTitle(title);
                adjustHeaders();
                break;
            }
        }
    }

    @Override
    public String emptyString() {
        return m_model.emptyString();
    }

    public void collapseAll() {
        collapseAll(getRowsForDisplay());
    }

    public BaseTableRow getExpandedRow() {
        return getExpandedRow(getRowsForDisplay());
    }

    @Override
    public void fireExpandedKeyDeleted() {
        // The deletion is handled on the UI thread, against whichever rows are displayed when the
        // task runs.
        if (TableExpandLogic.isNotNull(m_expandLogic)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    m_expandLogic.expandedRowDeleted(getRowsForDisplay());
                }
            });
        }
    }
}
