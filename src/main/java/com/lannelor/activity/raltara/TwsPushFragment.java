package com.lannelor.activity.raltara;

import amc.table.BaseTableRow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.raltara.ui.TwsPushRow;
import com.lannelor.shared.raltara.ui.TwsPushTableModel;
import com.lannelor.shared.raltara.ui.TwsPushTableModelAdapter;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.ui.table.ICriteria;
import com.lannelor.shared.ui.table.ScrollControlListView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ViewPortRestoreLogic;
import com.lannelor.ui.table.TableListFragment;

import java.io.Serializable;

import org.json.JSONException;

import utils.S;

/**
 * Fragment for Ib Push list.
 * <p>
 * Showing a list of content messages, where a message can be expanded, showing more details. Single row can be expanded.
 */
public class TwsPushFragment extends TableListFragment<TwsPushListSubscription> {
    public static final String TWS_PUSH_FRAGMENT_LAST_EXPANDED = "tws.push.fragment.last_expanded";
    private View m_contentView;

    /**
     * Allows to restore combination of scroll & expanded row.
     */
    private ViewPortRestoreLogic m_viewPortRestoreLogic;


    /**
     * The actual list view reference
     */
    private ScrollControlListView m_listView;

    /**
     * Adapter of the push messages table.
     */
    private TwsPushTableModelAdapter m_adapter;
    private boolean m_expandLatestUnreadMessage;
    private Runnable m_postBindTask;

    /**
     * Handling item click
     */
    private AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TwsPushRow row = (TwsPushRow)m_adapter.getSortedRows().get(position);

            if (row != null && !row.auxiliary()) {
                m_adapter.expandRow(position);
            } else {
                S.err("TwsPushFragment: unknown row type" + row);
            }
        }
    };

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        S.log("TwsPushFragment:onCreateGuarded");
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null list view means the view is being recreated, so the old table binding is
        // dropped before a new one is made.
        if (m_listView != null) {
            // view is recreated, unbind the old table
            unbindTable();
        }

        m_contentView = inflater.inflate(R.layout.tws_push_list, container, false);

        Bundle args = getArguments();
        // Missing arguments mean no automatic expansion of the latest unread message.
        m_expandLatestUnreadMessage = args != null && args.getBoolean("com.lannelor.ib_push.expand_latest_unread", false);

        return m_contentView;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // get list view
        m_listView = (ScrollControlListView)getList();

        // restore view port if needed
        m_viewPortRestoreLogic = new ViewPortRestoreLogic(m_listView);
        m_viewPortRestoreLogic.restore(savedInstanceState);

        // bind list view to model
        TwsPushTableModel model = getOrCreateSubscription().model();
        m_adapter = new TwsPushTableModelAdapter(getActivity(), model);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(m_listItemClick);

        BaseUIUtil.bindEmptyView(m_contentView, m_listView, m_adapter);

        // the message that was expanded before recreation
        final Serializable lastExpandedMsg = savedInstanceState != null
                ? savedInstanceState.getSerializable(TWS_PUSH_FRAGMENT_LAST_EXPANDED)
                : null;

        // A restored expanded message takes precedence over expanding the latest unread message.
        if (lastExpandedMsg != null) {
            // expand the restored row again once the table is bound
            m_postBindTask = new Runnable() {
                @Override
                public void run() {
                    // The row is looked up by its message, since its position may have changed
                    // after recreation.
                    int row = m_adapter.indexOf(new ICriteria() {
                        @Override
                        public boolean accept(Object obj) {
                            return accept((TwsPushRow)obj);
                        }
                        public boolean accept(TwsPushRow twsPushRow) {
                            return twsPushRow.pushMessage().equals(lastExpandedMsg);
                        }});

                    // If the last expanded row is gone -- don't expand anything
                    if (row >= 0) {
                        m_adapter.expandRow(row);
                        m_listView.scrollToAfterLayoutIfNeeded(row);
                    }
                }
            };
        } else if (m_expandLatestUnreadMessage) {
            model.expandLatestUnreadMessage(true);
        }
    }

    // The postBindTask is created at onViewCreated and posted on bind of our fragment
    @Override
    public void bindTable() {
        super.bindTable();

        // The task runs once, posted to the list so it executes after the bind, and is cleared so
        // a later bind does not repeat it.
        if (m_postBindTask != null) {
            m_listView.post(m_postBindTask);
            m_postBindTask = null;
        }
    }


    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.save(outState);
            // The view port is also stored in the activity intent, besides the saved state.
            m_viewPortRestoreLogic.save(getActivity().getIntent());
        }

        // find out the last expanded message to re-activate it
        BaseTableRow expandedRow = m_adapter != null ? m_adapter.getExpandedRow() : null;

        // Only a row that is still expanded is saved, so a collapsed row is not expanded again
        // after recreation.
        if ((expandedRow != null) && expandedRow.expanded()) {
            outState.putSerializable(TWS_PUSH_FRAGMENT_LAST_EXPANDED, ((TwsPushRow)expandedRow).pushMessage());
        }
    }


    //--- The fragments own table related API

    @Override
    public TwsPushListSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... data) {
        return new TwsPushListSubscription(key);
    }

    @Override
    public IBaseTableModelAdapter adapter() {
        return m_adapter;
    }

    @Override
    public int listId() {
        return R.id.tws_push_list_view;
    }
}
