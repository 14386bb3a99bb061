/*
 * Fixed-column table adapter that turns a quote page's items into QuotesTableRow rows, keeps one
 * shared fake row at the end, and forwards change notices to a row listener once subscribed.
 * loadPage rebuilds the row list from the page, carries each old row's visibility over to the
 * matching new row, then appends the fake row and re-sorts. Lookup helpers scan the same rows()
 * list and skip auxiliary rows where quote identity matters. m_subscribed starts false and is set
 * only by setSubscribed, so notifyChange does not reach the listener until then.
 */
package com.lannelor.shared.activity.quotes;

import amc.persistent.QuotePersistentItem;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.IBaseTableAdapterContext;
import com.lannelor.shared.ui.table.Layout;
import com.connection.util.BaseUtils;

import control.Record;

import java.util.ArrayList;
import java.util.List;

import utils.ICriteria;
import utils.S;

public abstract class BaseQuotesAdapter extends BaseFixedColumnTableRowAdapter implements IQuotesAdapter {

    /**
     * A single instance is reused, so the row list must be cleared before addFakeRow runs again;
     * loadPage does this before re-adding it.
     */
    public final QuotesTableFakeRow m_fakeRow = new QuotesTableFakeRow();
    public final QuotePage m_page;
    public final IQuotesTableRowListener m_rowListener;

    public boolean m_subscribed;

    public BaseQuotesAdapter(
            IBaseFragment fragment,
            QuotePage page,
            IQuotesTableRowListener listener,
            int listViewWidth,
            int listViewHeight,
            int headerRowHeight,
            Layout layout) {
        super(new IBaseTableAdapterContext.FragmentBaseTableAdapterContext(fragment), listViewWidth, listViewHeight, headerRowHeight, layout);
        m_page = page;
        m_rowListener = listener;
    }

    @Override
    public void notifyChange() {
        super.notifyChange();
        if (m_subscribed) {
            m_rowListener.onAdapterChanged();
        }
    }

    /**
     * Updates only existing rows, while m_rowListener stays unchanged, so rows built by the next
     * loadPage get the constructor's listener again.
     */
    public void setRowListener(IQuotesTableRowListener newListener) {
        for (QuotesTableRow r : (List<QuotesTableRow>) (List) rows()) {
            r.setRowListener(newListener);
        }
    }

    public void clearRowListener() {
        for (QuotesTableRow r : (List<QuotesTableRow>) (List) rows()) {
            r.clearRowListener();
        }
    }


    /**
     * Matches by reference identity of the record, not by equals, and returns null when no row
     * holds that exact record.
     */
    public QuotesTableRow findRow(Record record) {
        for (QuotesTableRow row : (List<QuotesTableRow>) (List) rows()) {
            if (row.record() == record) {
                return row;
            }
        }
        return null;
    }

    /**
     * Counts only non-auxiliary rows; for example, three quote rows plus one auxiliary row give 3.
     */
    public int realQuotesCount() {
        int cnt = 0;
        for (QuotesTableRow r : (List<QuotesTableRow>) (List) rows()) {
            if (!r.auxiliary()) {
                cnt++;
            }
        }
        return cnt;
    }

    public void loadPage(QuotePage page) {
        List rows = rows();

        // Snapshot taken before clearing, because the list is cleared and refilled in place below,
        // so the copy is the only source of the previous visibility states.
        final List<QuotesTableRow> oldQuotesTableRows = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        if (!S.isNull(rows)) {
            rows.clear();
        }

        List<QuotePersistentItem> list = itemsToDisplay(page);
        for (QuotePersistentItem item : list) {
            QuotesTableRow row = new QuotesTableRow(item);
            row.setRowListener(m_rowListener);
            // Linear search per new item where the first equal old row wins; an item with no match
            // keeps the new row's default visibility.
            for (QuotesTableRow oldRow : oldQuotesTableRows) {
                if (BaseUtils.equals(item, oldRow.quoteItem())) {
                    // copy 'row visible' state
                    row.rowVisible(oldRow.isRowVisible());
                    break;
                }
            }
            rows.add(row);
        }

        // The fake row is appended after all quote rows, and then updateSortedRows runs over the
        // full list.
        addFakeRow();
        updateSortedRows();
    }

    public List itemsToDisplay(QuotePage page) {
        return page.quoteItems();
    }

    /**
     * Returns the inherited indexOf position of the first non-auxiliary row whose quote item
     * passes the watchlist containment criteria built for item.
     */
    public int indexOfRow(QuotePersistentItem item) {
        final ICriteria containCriteria = WatchlistSyncHelper.createWatchlistContainmentCriteria(item);
        return indexOf(criteria -> {
            QuotesTableRow row = (QuotesTableRow)criteria;
            if (row.auxiliary()) {
                return false;
            }
            return containCriteria.accept(row.quoteItem());
        });
    }

    public void addFakeRow() {
        rows().add(m_fakeRow);
    }

    public QuotesTableFakeRow fakeRow() {
        return m_fakeRow;
    }

    @Override
    public int getScrollableCellContainerId() {
        return R.id.row_scrollable;
    }

    @Override
    public QuotePage page() {
        return m_page;
    }

    public void setSubscribed() {
        m_subscribed = true;
    }

    public boolean subscribed() {
        return m_subscribed;
    }
}
