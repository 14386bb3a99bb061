/*
 * Fragment counterpart of the table activity: it resolves the table view from listId into a
 * ListView or RecyclerView field and binds the subclass's adapter to it. Lookup happens on demand
 * through the getters or an explicit initList call. bindTable goes through those getters, so it
 * works before any lookup has run. The cached views are dropped when the fragment's view is
 * destroyed, so a recreated view is looked up afresh.
 */
package com.lannelor.ui.table;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter;
import com.lannelor.shared.ui.table.BaseTableAdapter;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;

public abstract class TableListFragment<T extends BaseSubscription> extends BaseFragment<T> {

    private ListView m_list = null;
    private RecyclerView m_recyclerView = null;

    public View initList() {
        // Returns the found view whatever its type, so callers can use it even when it is neither
        // list kind.
        View res = findViewById(listId());
        if (res instanceof ListView) m_list = (ListView) res;
        else if (res instanceof RecyclerView) m_recyclerView = (RecyclerView) res;
        return res;
    }

    @Override
    public void onDestroyViewGuarded() {
        // Clearing both references makes the next getter call look the view up in the new
        // hierarchy.
        m_list = null;
        m_recyclerView = null;
        super.onDestroyViewGuarded();
    }

    public ListView getList() {
        if (m_list == null && m_recyclerView == null) initList();
        return m_list;
    }

    public RecyclerView getRecyclerView()
    {
        if (m_list == null && m_recyclerView == null) initList();
        return m_recyclerView;
    }

    abstract public int listId();

    public void bindTable() {
        ListView list = getList();
        if (list != null) bindTable(list, adapter());
        else {
            RecyclerView rw = getRecyclerView();
            if (rw != null) bindTable(rw, adapter());
        }
    }

    public abstract IBaseTableModelAdapter adapter();

    public void bindTable(ListView list, IBaseTableModelAdapter adapter) {
        list.setAdapter((BaseTableAdapter)adapter);
        adapter.bindModel();
    }

    public void bindTable(RecyclerView list, IBaseTableModelAdapter adapter) {
        list.setAdapter((BaseFixedColumnTableModelAdapter)adapter);
        adapter.bindModel();
    }

    public void unbindTable() {
        // Only the ListView reference is dropped here; a found RecyclerView stays cached, and
        // while it is set the getters do not look the view up again.
        m_list = null;
        unbindTable(adapter());
    }

    public void unbindTable(IBaseTableModelAdapter adapter) {
        adapter.unbindModel();
    }
}
