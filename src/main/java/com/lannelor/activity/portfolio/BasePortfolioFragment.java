/*
 * Base class for the portfolio table screens. It configures the list's recycler view as a table,
 * forwards the first visible row to onViewportPositionChanged, sends row clicks either to row
 * expansion or to contract details, and places a web widget fragment inside one list row. The
 * widget reference is kept in the BasePortfolioFragmentSubscription, so it outlives view rebuilds
 * for as long as that subscription lives. The scroll listener starts blocked. It is unblocked in
 * onViewCreatedGuarded and when window focus returns, and it is blocked again on pause and on
 * state save. initRecyclerView must run before getRecyclerView, scrollTo or resetHorizontalScroll
 * can return or use a view.
 */
package com.lannelor.activity.portfolio;

import account.IAccountListener;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ExpandedRowSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.CtExpanderDataProvider;
import com.lannelor.shared.ui.table.DividerItemDecoration;
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.IScrollable;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.lannelor.ui.table.TableListFragment;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.Collections;

import kotlin.Unit;

import org.json.JSONException;

import portfolio.Position;

import scanner.CodeText;

import utils.S;
import utils.TwsLocalBroadcastObserver;
import ui.table.IExpanderDataProvider;

public abstract class BasePortfolioFragment<BPFS extends BasePortfolioFragmentSubscription>
        extends TableListFragment<BPFS>
        implements IBasePortfolioTableContext,
        ExpandedRowSubscription.IExpandedRowDataReceiver,
        IScrollable,
        IPageConfigurable {

    /**
     * Set only by initRecyclerView and null until then; scrollTo and resetHorizontalScroll use it
     * without a check.
     */
    private OneWayScrollPaceableRecyclerView m_recyclerView;
    private final BasePortfolioFragment<BPFS>.PortfolioScrollListener m_onScrollListener = new PortfolioScrollListener();

    /**
     * On any account change the row widget is dropped. If the page is not visible, the
     * subscription is also flagged as unsubscribed.
     */
    private final IAccountListener m_accountListener = v -> {
        resetWidget();

        if (!states().visible()) {
            unsubscribe();
        }
    };

    /**
     * Set by the scroll-up broadcast even when no recycler view exists yet. Nothing in this class
     * clears it, so whoever reads it must reset it.
     */
    protected boolean m_scrollToTopRequested;

    /**
     * The widget placed by the last attachFragment. It is added through the activity's fragment
     * manager, so it may not be among this fragment's children; onActivityResultGuarded forwards
     * results to it separately.
     */
    private PortfolioWebFragment m_finlensWidget;
    /**
     * Points at the WebAppViewHolder that last attached the widget, so onPauseGuarded can tell it
     * to detach; the holder clears it again in its own onPause.
     */
    private OnPauseListener m_pauseListener = null;
    /**
     * Container view id the widget was last added to. -1 means it is not attached, so the next
     * attachFragment on a visible page adds it again.
     */
    private int m_widgetLastViewItemId = -1;
    /**
     * True after resetWidget and false after saveWidget. While true, attachFragment ignores the
     * visibility and same-view checks and builds a fresh widget.
     */
    private boolean m_resetWidget;

    public SwipeRefreshLayout getSwipeRefresh() {
        return (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
    }

    @Override
    public int listId() {
        return R.id.portfolio_list;
    }

    public abstract void onViewportPositionChanged(int position);

    @Override
    public Activity activity() {
        return getActivity();
    }

    /**
     * When true, every instance uses the single portfolio key from SubscriptionMgr. Overriding to
     * false falls back to the base key built from type, parent key and row index.
     */
    public boolean useStaticSubscriptionKey() {
        return true;
    }

    @Override
    public IBasePortfolioSubscription getBasePortfolioSubscription() {
        return (IBasePortfolioSubscription) getSubscription();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Removed only in onDestroyGuarded, so the listener covers the whole fragment lifetime,
        // not just the view's.
        Control.instance().addAccountListener(m_accountListener);
        m_onScrollListener.blocked(false);

        // The observer is tied to the view lifecycle, so the scroll-up broadcast is handled only
        // while a view exists.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(
                Collections.singletonList("com.lannelor.SCROLL_UP_ACTION"),
                (context, intent) -> {
                    OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
                    m_scrollToTopRequested = true;
                    if (recyclerView != null) {
                        recyclerView.smoothScrollToPosition(-10);
                    }
                    return Unit.INSTANCE;
                }));
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = rootView();

        // Reuses a root view the base class already holds; otherwise it inflates the subclass
        // layout without attaching it to the container.
        return (rootView == null) ? inflater.inflate(layoutResId(), container, false) : rootView;
    }

    @Override
    public void onDestroyGuarded() {
        Control.instance().removeAccountListener(m_accountListener);

        super.onDestroyGuarded();
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        boolean contractDetailsFragmentResultHandled = false;
        // Every IBaseFragment child gets the result. The widget is also served below when it was
        // not one of those children, so it never receives the same result twice.
        for (Fragment childFragment : getChildFragmentManager().getFragments()) {
            if (childFragment instanceof IBaseFragment) {
                ((IBaseFragment) childFragment).onActivityResultGuarded(requestCode, resultCode, data);
                if (childFragment == m_finlensWidget) {
                    contractDetailsFragmentResultHandled = true;
                }
            }
        }

        if (!contractDetailsFragmentResultHandled && m_finlensWidget != null) {
            m_finlensWidget.onActivityResultGuarded(requestCode, resultCode, data);
        }

        // The column-edit check below needs extras, so results without data stop here, after
        // children and the widget have been notified.
        if (data == null) {
            return;
        }

        // Only a column edit for this table's own layout id matters. The expanded row then
        // rebuilds for the new columns and resubscribes market data if needed.
        if (requestCode == ActivityRequestCodes.REQUEST_EDIT_COLUMNS
                && BaseUtils.equals(data.getStringExtra("com.lannelor.layout_id"), getColumnLayout().layoutId())) {
            BasePortfolioFragmentSubscription subscription = (BasePortfolioFragmentSubscription) getSubscription();
            if (subscription != null) {
                ExpandedRowSubscription expandedRowSubscription = subscription.expandedRowSubscription();
                if (expandedRowSubscription != null) {
                    expandedRowSubscription.onColumnLayoutChanged();
                    expandedRowSubscription.resubscribeMktDataIfNeeded();
                }
            }
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String subscrType, BaseSubscription.SubscriptionKey parentKey, int rowIndex) {
        if (useStaticSubscriptionKey()) {
            return SubscriptionMgr.PORTFOLIO.parentKey(parentKey);
        } else {
            return super.createSubscriptionKeyImpl(subscrType, parentKey, rowIndex);
        }
    }

    /**
     * Focus returning lifts the scroll block set on pause or state save.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            onScrollListener().blocked(false);
        }
    }

    @Override
    public void onPauseGuarded() {
        // Blocks scroll reports before the base pause runs, then lets the widget holder detach the
        // widget.
        onScrollListener().blocked(true);

        if (m_pauseListener != null) {
            m_pauseListener.onPause();
        }

        super.onPauseGuarded();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        // Scroll events after the state save are ignored until focus returns or a new view is
        // created.
        m_onScrollListener.blocked(true);
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return true;
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    public OneWayScrollPaceableRecyclerView initRecyclerView() {
        return initRecyclerView(0);
    }

    /**
     * Throws if the base class holds no recycler view. Otherwise it installs a
     * FixedColumnTableLayoutManager, passing it the max_scroll dimension in pixels and
     * stickColumnsCount. The configured view is stored so getRecyclerView returns it.
     */
    public OneWayScrollPaceableRecyclerView initRecyclerView(int stickColumnsCount) {
        m_recyclerView = (OneWayScrollPaceableRecyclerView) super.getRecyclerView();
        if (m_recyclerView == null) {
            throw new IllegalStateException("Recycler view was not found");
        }

        FixedColumnTableLayoutManager layoutManager = new FixedColumnTableLayoutManager(getContext(),
                L.getDimensionPixels(R.dimen.max_scroll), stickColumnsCount);
        m_recyclerView.setLayoutManager(layoutManager);

        // Tells RecyclerView that adapter changes do not alter its own size, so content updates
        // skip a full relayout.
        m_recyclerView.setHasFixedSize(true);

        // With no item animator, frequent row updates redraw in place without change animations.
        m_recyclerView.setItemAnimator(null);

        if (addDividerItemDecoration()) {
            m_recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        }

        return m_recyclerView;
    }

    @Override
    public OneWayScrollPaceableRecyclerView getRecyclerView() {
        return m_recyclerView;
    }

    abstract public Layout getColumnLayout();

    @Override
    public abstract int getViewportRowsCount();

    public abstract int layoutResId();

    public boolean addDividerItemDecoration() {
        return true;
    }

    @Override
    public void showDataAvailabilityDialog(String classOfInstruments, CodeText errorCode) {
    }

    @Override
    public void onPositionItemClick(int itemPosition, BaseTableRow row, Position position) {
        // Null and dummy positions are logged and the click is dropped.
        if (position == null) {
            logger().err(".onPositionItemClick absent position");

            return;
        }

        if (position.isDummy()) {
            logger().err("onPositionItemClick. Dummy position:" + position.tags());

            return;
        }

        // Impact builds always open details. Otherwise, the first click on a collapsed row that
        // can expand expands it, and any other click opens details.
        if (AllowedFeatures.impactBuild()) {
            onPositionClickAction(position);
        } else {
            if (row.couldBeExpanded() && !row.expanded()) {
                adapter().expandRow(itemPosition);
            } else {
                onPositionClickAction(position);
            }
        }
    }

    @Override
    public void onPositionClickAction(Position position) {
        openContractDetails(position);
    }

    public void openContractDetails(Position position) {
        // Assumes a subscription is bound. The lambda is the fallback passed as onFail, which
        // opens the contract details activity straight from the position.
        final BasePortfolioFragmentSubscription subscription = (BasePortfolioFragmentSubscription) getSubscription();

        subscription.openContractDetails(position, () -> ContractDetailsUtils.openContractDetailsActivityFromPosition(getActivity(), position));
    }

    @Override
    public void onExpandedRowDataUpdate(IExpanderDataProvider row) {
        adapter().onExpandedRowDataUpdate((CtExpanderDataProvider) row);
    }

    @Override
    abstract public void viewportSynch(boolean synch);

    public void resetHorizontalScroll() {
        // Scrolls back by the current horizontal offset; an offset of 240 gives scrollBy(-240, 0),
        // which lands at 0.
        m_recyclerView.scrollBy(-m_recyclerView.computeHorizontalScrollOffset(), 0);
    }

    public void unsubscribe() {
        BasePortfolioFragmentSubscription subscription = (BasePortfolioFragmentSubscription) getSubscription();
        // With no subscription there is nothing to flag, and the call does nothing.
        if (subscription != null) {
            subscription.setSubscribed(false);
        }
    }

    public BasePortfolioFragment<BPFS>.PortfolioScrollListener onScrollListener() {
        return m_onScrollListener;
    }

    @Override
    public void scrollTo(int pos) {
        m_recyclerView.scrollToRow(pos);
    }

    public void resetWidget() {
        final BasePortfolioFragmentSubscription subscription = (BasePortfolioFragmentSubscription) getSubscription();
        final PortfolioWebFragment widget = subscription.portfolioWebWidget();
        if (widget != null) {
            // Removing with state loss allowed lets this run from the account listener even after
            // the activity has saved state. The widget is then told it was reset.
            getActivity().getSupportFragmentManager().beginTransaction().remove(widget).commitAllowingStateLoss();
            widget.onReset();
        }

        // Marks the reset and clears the shared reference, so the next attachFragment creates a
        // new widget.
        m_resetWidget = true;
        subscription.portfolioWebWidget(null);
    }

    public void saveWidget(PortfolioWebFragment portfolioWebFragment) {
        final BasePortfolioFragmentSubscription subscription = (BasePortfolioFragmentSubscription) getSubscription();
        subscription.portfolioWebWidget(portfolioWebFragment);

        m_resetWidget = false;
    }

    public interface OnPauseListener {
        void onPause();
    }

    /**
     * A scroll during a fling is not reported; only m_flingBlock is set. When the state returns to
     * idle, the resting first visible row is reported once.
     */
    public class PortfolioScrollListener implements AbsListView.OnScrollListener {
        public int m_lastState;
        public boolean m_flingBlock;
        /**
         * Starts blocked, so nothing reaches onViewportPositionChanged until blocked(false) is
         * called.
         */
        public boolean m_blocked = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            m_lastState = scrollState;

            // a fling blocked earlier is released once scrolling settles
            if (!m_blocked && m_flingBlock && m_lastState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                m_flingBlock = false;
                onScroll(view.getFirstVisiblePosition());
            }
        }

        public final void onScroll(int firstVisibleItem) {
            onViewportPositionChanged(firstVisibleItem);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (m_blocked) {
                return;
            }

            // Tested against the last reported state, so fling frames set the flag instead of
            // reporting each position.
            if (m_lastState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                m_flingBlock = true;
                return;
            }

            m_flingBlock = false;
            onScroll(firstVisibleItem);
        }

        public void blocked(boolean blocked) {
            m_blocked = blocked;
        }
    }

    /**
     * Row view holder that hosts the widget fragment inside its item view.
     */
    public class WebAppViewHolder extends RecyclerView.ViewHolder implements OnPauseListener {
        public WebAppViewHolder(View itemView) {
            super(itemView);

            // Fragment transactions add by container id, so each holder's view gets its own
            // generated id.
            itemView.setId(View.generateViewId());
        }

        public void attachFragment() {
            final BasePortfolioFragmentSubscription subscription = (BasePortfolioFragmentSubscription) getSubscription();
            PortfolioWebFragment finlensWidget = subscription.portfolioWebWidget();

            // Without a pending reset, nothing happens if the page is hidden or the widget already
            // sits in this view. For example, a holder rebound with id 42 while
            // m_widgetLastViewItemId is 42 returns here.
            if (!m_resetWidget && (!isVisible() || m_widgetLastViewItemId == itemView.getId())) {
                return;
            }

            if (m_resetWidget || finlensWidget == null) {
                try {
                    // Created by reflection; on failure the error is logged and nothing is
                    // attached.
                    finlensWidget = PortfolioWebFragment.class.newInstance();
                } catch (Exception e) {
                    S.err("WebAppViewHolder.attachFragment can't instantiate fragment for class: " + PortfolioWebFragment.class);
                    return;
                }
            }

            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            int id = itemView.getId();

            // Removing first detaches the widget from any earlier container, since a fragment
            // cannot be added twice. commitNow makes the removal finish before the add.
            activity.getSupportFragmentManager().beginTransaction().remove(finlensWidget).commitNowAllowingStateLoss();
            activity.getSupportFragmentManager().beginTransaction().add(id, finlensWidget).commitNowAllowingStateLoss();

            // Records the widget, its container and this holder, so results, pause and the next
            // attach all see the current placement.
            m_finlensWidget = finlensWidget;
            saveWidget(finlensWidget);
            m_widgetLastViewItemId = id;
            m_pauseListener = this;
        }

        @Override
        public void onPause() {
            // Detaches the widget but keeps m_finlensWidget. The id is reset to -1, so the next
            // attachFragment on a visible page adds it again.
            m_pauseListener = null;

            if (m_finlensWidget != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(m_finlensWidget).commitAllowingStateLoss();
                m_widgetLastViewItemId = -1;
            }
        }
    }
}
