/*
 * Base activity that finds its table view by the id from listId, keeps it as either a ListView or
 * a RecyclerView, and attaches the subclass's adapter to it. The view is looked up lazily, on
 * resume or on the first getList or getRecyclerView call, and only while neither field is set.
 * bindTable sets the adapter on whichever view was found and then calls bindModel. unbindTable
 * only calls unbindModel and leaves the view's adapter in place.
 */
package com.lannelor.ui.table;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter;
import com.lannelor.shared.ui.table.BaseTableAdapter;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;

public abstract class TableListActivity<T extends BaseSubscription, U extends IBaseFragment> extends BaseSingleFragmentActivity<U> {

    private ListView m_list = null;
    private RecyclerView m_recyclerView = null;

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The lookup needs the view hierarchy, so it runs after super's resume; once either field
        // is set, no further lookup happens.
        if (m_list == null && m_recyclerView == null) initList();
    }

    private void initList() {
        View view = findViewById(listId());
        // A view of any other type, or no view at all, leaves both fields null, so later getter
        // calls retry the lookup.
        if (view instanceof ListView) m_list = (ListView) view;
        else if (view instanceof RecyclerView) m_recyclerView = (RecyclerView) view;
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
        // Reads the fields directly, so nothing is bound unless a lookup has already set one; a
        // ListView takes precedence over a RecyclerView.
        ListView list = m_list;
        if (list != null) bindTable(list, adapter());
        else {
            RecyclerView rw = m_recyclerView;
            if (rw != null) bindTable(rw, adapter());
        }
    }

    public abstract IBaseTableModelAdapter adapter();

    public void bindTable(ListView list, IBaseTableModelAdapter adapter) {
        // The adapter must be a BaseTableAdapter here and a BaseFixedColumnTableModelAdapter in
        // the RecyclerView overload, or the cast throws ClassCastException.
        list.setAdapter((BaseTableAdapter)adapter);
        adapter.bindModel();
    }

    public void bindTable(RecyclerView list, IBaseTableModelAdapter adapter) {
        list.setAdapter((BaseFixedColumnTableModelAdapter)adapter);
        adapter.bindModel();
    }

    public void unbindTable() {
        unbindTable(adapter());
    }

    public void unbindTable(IBaseTableModelAdapter adapter) {
        adapter.unbindModel();
    }
}
