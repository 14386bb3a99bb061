/*
 * Connects an FYI notification list view to its table model adapter and to paging of older
 * notifications. The constructor builds the adapter through the subclass's
 * createTableModelAdapter, then attaches the expand callback, the row click handler and a
 * scroll/touch listener. A click on the auxiliary row, or a drag past the end of the list detected
 * by ListScrollListenerMoreLoader, calls getMoreFyi. Other clicks scroll to the row and set up its
 * disclaimer. Static helpers take the FYI id to open from the activity's intent extras, falling
 * back to Control, and copy it into a new intent.
 */
package com.lannelor.shared.fyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.lannelor.shared.R;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.table.ScrollControlListView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IBaseCallBack;
import com.connection.util.BaseUtils;

import control.Control;

import feature.fyi.lib.model.FYINotification;

import fyi.FYIManager;

import utils.S;

public abstract class BaseFyiListLogic {
    /**
     * Supplies the list view, activity, content view and subscription that every method here works
     * through.
     */
    public final IFyiListViewProvider m_fyiListProvider;
    public final BaseFyiTableModelAdapter m_adapter;
    public final ListScrollListenerMoreLoader m_listScrollListenerMoreLoader = new ListScrollListenerMoreLoader();
    /**
     * Position n indexes the adapter's sorted rows, so list positions must match sorted order. The
     * auxiliary row loads more notifications instead of opening a disclaimer.
     */
    public AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView adapterView, View view, int n, long l) {
            FyiTableRow row = (FyiTableRow) adapter().getSortedRows().get(n);
            if (row.auxiliary())
                getMoreFyi();
            else {
                m_fyiListProvider.listView().scrollToAfterLayout(n);
                m_fyiListProvider.subscription().setupMandatoryDisclaimer(BaseFyiTableModelAdapter.Origin.ROW_CLICK, row.dataRecord().id());
            }
        }
    };

    /**
     * createTableModelAdapter is abstract and is called from this constructor, so it runs before
     * any field of the subclass is initialized.
     */
    public BaseFyiListLogic(IFyiListViewProvider fyiListProvider) {
        m_fyiListProvider = fyiListProvider;
        FyiListTableModel fyiListTableModel = m_fyiListProvider.subscription().tableModel();
        m_adapter = createTableModelAdapter(m_fyiListProvider.activity(), fyiListTableModel);
        // When the adapter expands a row, the list scrolls it into view.
        m_adapter.expandRowCallback(new Runnable() {
            @Override
            public void run() {
                BaseFyiListLogic.this.scrollToExpandedRow();
            }
        });
        ScrollControlListView scrollControlListView = m_fyiListProvider.listView();
        scrollControlListView.setAdapter(m_adapter);
        scrollControlListView.setOnItemClickListener(m_listItemClick);
        scrollControlListView.setOnScrollListener(m_listScrollListenerMoreLoader);
        scrollControlListView.setOnTouchListener(m_listScrollListenerMoreLoader);
        BaseUIUtil.bindEmptyView(m_fyiListProvider.contentView(), scrollControlListView, m_adapter);
    }

    public FyiListSubscription subscription() {
        return m_fyiListProvider.subscription();
    }

    public static FYIManager fyiManager() {
        return SharedFactory.getClient().fyiManager();
    }

    /**
     * indexOf returns -1 if the expanded row is not among the sorted rows; the row is then only
     * logged and no scroll happens.
     */
    public final void scrollToExpandedRow() {
        FyiTableRow fyiTableRow = (FyiTableRow) m_adapter.expandedRow();
        if (fyiTableRow != null) {
            int n = m_adapter.getSortedRows().indexOf(fyiTableRow);
            S.log(String.format("FyiListLogic scrolling to row# %s, %s", new Object[] { Integer.valueOf(n), fyiTableRow.dataRecord() }));
            if (n >= 0) {
                m_fyiListProvider.listView().scrollToAfterLayoutIfNeeded(n);
            }
        }
    }

    public abstract BaseFyiTableModelAdapter createTableModelAdapter(Activity activity, FyiListTableModel fyiListTableModel);

    /**
     * Puts the LOADING text on the fake row before asking for more. Does nothing when the manager
     * is null or reports no more notifications.
     */
    public final void getMoreFyi() {
        FYIManager fyiManager = fyiManager();
        if (fyiManager != null && fyiManager.hasMoreFyi()) {
            m_fyiListProvider.subscription().tableModel().setFakeRowText(R.string.LOADING);
            fyiManager.getMoreNotifications();
        }
    }

    public void expandRowIfNeeded() {
        String idToExpand = m_fyiListProvider.fyiIdToExpand();
        if (BaseUtils.isNotNull(idToExpand))
            m_fyiListProvider.subscription().setupMandatoryDisclaimer(BaseFyiTableModelAdapter.Origin.ON_RESUME_NOTIFICATION, idToExpand);
    }

    /**
     * Read-only paid users go through the provider's authentication first. Everyone else gets the
     * callback run at once with the activity.
     */
    public void startFullAuthenticationIfReadOnly(IBaseCallBack fullAuthenticationCallback) {
        if (SharedFactory.getClient().isReadOnlyPaidUser())
            m_fyiListProvider.startFullAuthenticationIfNeeded(fullAuthenticationCallback);
        else
            fullAuthenticationCallback.done(m_fyiListProvider.activity());
    }

    /**
     * Toggles the subscription of the notification in the expanded row. Without an expanded row it
     * only logs an error.
     */
    public void subscribeForExpandedFyi() {
        FyiTableRow row = (FyiTableRow) m_adapter.getExpandedRow();
        if (row != null) {
            FYINotification notification = row.dataRecord().notification();
            FYIManager manager = fyiManager();
            if (manager != null)
                manager.toggleFyiSubscription(notification);
        }
        else {
            S.err("FyiListLogic: failed to subscribe for FYI since no expander row in table adapter.");
        }
    }

    /**
     * Null extras, or a missing flag, give false.
     */
    public static boolean isFromSystemNotification(Bundle extras) {
        return (extras != null) && extras.getBoolean("com.lannelor.fyi.from.system_notify", false);
    }

    /**
     * An id in the activity's own intent wins over the one held by Control. Nothing is added when
     * neither has one.
     */
    public static void addFyiToOpenIfNecessary(Activity activity, Intent intent) {
        String fyiIdToOpen = extractFyiIdToOpen(activity);
        if (BaseUtils.isNull(fyiIdToOpen))
            fyiIdToOpen = Control.instance().fyiIdToOpen();
        if (BaseUtils.isNotNull(fyiIdToOpen))
            intent.putExtra("com.lannelor.fyi.log_id", fyiIdToOpen);
    }

    public static String extractFyiIdToOpen(Activity activity) {
        String s;
        Intent intent = activity.getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        s = null;
        if (extras != null)
            s = extras.getString("com.lannelor.fyi.log_id");
        return s;
    }

    /**
     * Uses the same lookup order as addFyiToOpenIfNecessary. Returns null when there is no id, so
     * callers must check before starting it.
     */
    public static Intent createFyiIntentIfNeeded(Activity activity) {
        String s = extractFyiIdToOpen(activity);
        if (BaseUtils.isNull(s)) {
            Control control = Control.instance();
            s = control.fyiIdToOpen();
        }
        Intent intent = null;
        if (s != null) {
            S.log("FyiListLogic: opening FyiActivity to display FYI with ID=" + s, true);
            intent = new Intent(activity, SharedFactory.getClassProvider().getFyiActivity());
            intent.putExtra("com.lannelor.fyi.log_id", s);
        }
        return intent;
    }

    public BaseFyiTableModelAdapter adapter() {
        return m_adapter;
    }

    /**
     * Detects a pull past the list end. onScroll moves NORMAL to LAST_IS_VISIBLE once the last row
     * shows. Lifting the finger or going idle then gives BOTTOM, and a new drag gives
     * BOTTOM_SCROLL. Going idle or lifting the finger in BOTTOM_SCROLL resets to NORMAL and calls
     * getMoreFyi. A fling in BOTTOM or BOTTOM_SCROLL goes back to LAST_IS_VISIBLE.
     */
    public class ListScrollListenerMoreLoader implements AbsListView.OnScrollListener, View.OnTouchListener {
        public ListState state = ListState.NORMAL;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            switch (state) {
                case BOTTOM_SCROLL:
                    // Going idle after a drag at the bottom triggers loading.
                    if (scrollState == SCROLL_STATE_IDLE) {
                        state = ListState.NORMAL;
                        getMoreFyi();
                    } else {
                        if (scrollState == SCROLL_STATE_FLING)
                            state = ListState.LAST_IS_VISIBLE;
                    }
                    break;
                case NORMAL:
                    break;
                case LAST_IS_VISIBLE:
                    if (scrollState == SCROLL_STATE_IDLE)
                        state = ListState.BOTTOM;
                    break;
                case BOTTOM:
                    if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
                        state = ListState.BOTTOM_SCROLL;
                    else if (scrollState == SCROLL_STATE_FLING)
                        state = ListState.LAST_IS_VISIBLE;
                    break;
                default:
                    S.err("Unknown state in ListScrollListenerMoreLoader.");
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int n, int n2, int n3) {
            // True when the last row is on screen: first visible 17, 3 visible and 20 total gives
            // 17 + 3 == 20.
            boolean bl = n + n2 == n3;
            switch (state) {
                case NORMAL:
                    if (bl) {
                        state = ListState.LAST_IS_VISIBLE;
                    }
                    break;
                case LAST_IS_VISIBLE:
                    if (!bl) {
                        state = ListState.NORMAL;
                    }
                    break;
                case BOTTOM:
                    state = bl ? ListState.LAST_IS_VISIBLE : ListState.NORMAL;
                    break;
                // Any onScroll call leaves BOTTOM_SCROLL, so loading fires only if idle or
                // ACTION_UP arrives before another scroll callback.
                case BOTTOM_SCROLL:
                    state = bl ? ListState.LAST_IS_VISIBLE : ListState.NORMAL;
                    break;
                default:
                    S.err("Unknown state in ListScrollListenerMoreLoader.");
                    break;
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (state) {
                    case NORMAL:
                    case BOTTOM:
                        break;
                    case LAST_IS_VISIBLE:
                        state = ListState.BOTTOM;
                        break;
                    case BOTTOM_SCROLL:
                        state = ListState.NORMAL;
                        getMoreFyi();
                        break;
                    default:
                        S.err("Unknown state in ListScrollListenerMoreLoader.");
                        break;
                }
            }
            // Returning false leaves the touch unconsumed, so the list still scrolls and handles
            // clicks normally.
            return false;
        }
    }

    public enum ListState {
        NORMAL,
        LAST_IS_VISIBLE,
        BOTTOM,
        BOTTOM_SCROLL;
    }
}
