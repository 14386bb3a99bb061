/*
 * Adapter over its own row list, m_rows, rather than a model. Every notifyChange sets
 * m_requestLayout before notifying. It can also collect the market-data fields its columns need.
 */
package com.lannelor.shared.ui.table;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTableRowAdapter extends BaseTableWithEmptyViewAdapter {
    /**
     * getRows returns this list itself, not a copy; its initial capacity is 12.
     */
    public final ArrayList m_rows = new ArrayList(12);
    /**
     * Starts true and is set again on every notifyChange().
     */
    public boolean m_requestLayout = true;

    public BaseTableRowAdapter(final IBaseFragment fragment,
            final int layoutToInflateId, final Layout layout) {
        this(new IBaseTableAdapterContext.FragmentBaseTableAdapterContext(fragment), layoutToInflateId, layout);
    }

    public BaseTableRowAdapter(final IBaseTableAdapterContext context,
            final int layoutToInflateId, final Layout layout) {
        super(context, layoutToInflateId, layout);
    }

    @Override
    public void notifyDataSetInvalidated() {
        BaseUIUtil.checkUiThread();
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyChange() {
        m_requestLayout = true;
        super.notifyChange();
    }

    @Override
    public List getRows() {
        return m_rows;
    }

    /**
     * Gathers fields from each IMktDataColumn in column order and skips Integer.MAX_VALUE entries.
     * Duplicates across columns are kept, so two columns asking for the same field add it twice.
     */
    public List getColumnsMktDataField() {
        final List mktDataFields = new ArrayList();

        for (final Column col : (List<Column>) columns()) {
            if (col instanceof IMktDataColumn) {
                for (final Integer f : ((IMktDataColumn) col).getMktDataField()) {
                    if (f.intValue() != Integer.MAX_VALUE) {
                        mktDataFields.add(f);
                    }
                }
            }
        }

        return mktDataFields;
    }
}
