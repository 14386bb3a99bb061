/*
 * Shows the Impact positions list. On view creation it builds an ImpactPortfolioAdapter over the
 * table model of the located subscription, or over a null model after a screen resolution change.
 * It then wires row clicks, scrolling and FAB resizing on the recycler view. Row clicks lead to
 * onPositionItemClick and then onPositionClickAction, which opens a currency conversion sheet for
 * cash positions when the feature allows it. An accessibility listener, registered in
 * onCreateGuarded and removed in onDestroyGuarded, re-runs the info icon tooltip setup, as does
 * each resume.
 */
package com.lannelor.impact.portfolio;

import amc.datamodel.portfolio.CommonPortfolioRow;
import amc.datamodel.portfolio.PortfolioBaseRow;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.TradeLaunchpadActivity;
import com.lannelor.activity.portfolio.BaseRegularPortfolioAdapter;
import com.lannelor.activity.portfolio.BaseRegularPortfolioFragment;
import com.lannelor.activity.portfolio.IBasePortfolioSubscription;
import com.lannelor.activity.portfolio.IBasePortfolioTableContext;
import com.lannelor.activity.portfolio.PortfolioAdapter;
import com.lannelor.activity.portfolio.PortfolioFragmentSubscription;
import com.lannelor.activity.portfolio.PortfolioPages;
import com.lannelor.activity.portfolio.PortfolioTableModel;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.impact.converter.ImpactConversionOptionsBottomSheetDialog;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.AccessibilityUtils;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.lannelor.util.UIUtil;
import com.google.android.material.appbar.AppBarLayout;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import portfolio.Position;

public class ImpactPortfolioFragment extends BaseRegularPortfolioFragment<PortfolioFragmentSubscription> {

    /**
     * Set only by setTableAdapter during onViewCreatedGuarded. The click, viewport and adapter
     * accessors dereference it, so they rely on view creation having run.
     */
    private PortfolioAdapter m_adapter;

    private TextView m_loadingText;

    private ImpactPortfolioListTitle m_listTitle;

    @Override
    public int layoutResId() {
        return R.layout.impact_portfolio_no_chart;
    }

    @Override
    public String loggerName() {
        return "ImpactPortfolioFragment";
    }

    private final BaseFixedColumnTableRowAdapter.RowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.RowClickListener() {
        @Override
        public void onRowClick(int rowPosition, RecyclerView.Adapter tableadapter) {
            // Positions at or past rows().size() are logged and ignored; for example, with 5 rows
            // a click at position 5 does nothing.
            final int itemCount = m_adapter.rows().size();
            if (rowPosition < itemCount) {
                PortfolioBaseRow portfolioRow = (PortfolioBaseRow) m_adapter.getRowItem(rowPosition);
                // Rows that CommonPortfolioRow.restrictClickOnRow rejects are swallowed without
                // any action.
                if (CommonPortfolioRow.restrictClickOnRow(portfolioRow)) return;

                Position position = portfolioRow.position();
                onPositionItemClick(rowPosition, portfolioRow, position);
            } else {
                logger().err("ignored click on row num " + rowPosition + " since out of rows num=" + itemCount);
            }
        }
    };

    /**
     * A single holder serves every resume and accessibility change, so a tooltip it showed earlier
     * can still be cancelled when a screen reader turns on.
     */
    private final TappableTooltipHolder m_tappableTooltipHolder = new TappableTooltipHolder();

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The listener registered here is removed in onDestroyGuarded.
        AccessibilityUtils.addAccessibilityListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public void onViewCreatedGuarded(View rootView, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(rootView, savedInstanceState);

        final AppBarLayout appbarlayout = rootView.findViewById(R.id.appBarLayout);
        if (appbarlayout != null) {
            UIUtil.forceDragAppBar(appbarlayout);
            // A null outline provider removes the app bar's elevation shadow.
            appbarlayout.setOutlineProvider(null);
        } else {
            logger().err("ImpactPortfolioFragment.onViewCreatedGuarded appBarLayout was not found");
        }

        m_loadingText = rootView.findViewById(R.id.loading_text);

        initRecyclerView();

        // The stored longest screen side is compared with the current one, and the current value
        // is then saved so the next view creation compares against it.
        final int prevHeight = Config.INSTANCE.portfolioScreenMaxHeight();
        final int maxHeight = UIUtil.screenLongestSide();
        final boolean resolutionChanged = BaseUIUtil.resolutionChanged(prevHeight, maxHeight);

        Config.INSTANCE.portfolioScreenMaxHeight(maxHeight);

        m_listTitle = new ImpactPortfolioListTitle((ViewStub) rootView.findViewById(R.id.portfolio_list_title));

        final PortfolioFragmentSubscription subscription = locateSubscription();
        // The model is reused from an existing subscription and is null when there is none.
        PortfolioTableModel model = (subscription == null) ? null : (PortfolioTableModel) subscription.model();

        // A changed screen resolution drops the existing subscriptions and starts with a fresh model
        if (resolutionChanged && subscription != null) {
            SubscriptionMgr.cleanupSubscriptions(null);
            model = null;
        }

        // Without contract PnL permission, the PnL columns are removed from the shared portfolio
        // layout before the adapter is built on it.
        if (!Client.instance().allowContractPnl()) {
            BaseLayoutManager.getPortfolioLayout().removePnlColumns();
        }

        setTableAdapter(model);

        final OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            // disable horizontal scrolling
            recyclerView.allowHorizontalScroll(false);

            recyclerView.addOnScrollListener(new ScrollListener());
            recyclerView.setOnRowClickListener(m_listItemClick);

            // On every scroll change, a TradeLaunchpadActivity host shrinks or expands its FAB.
            // Other hosts ignore the scroll.
            recyclerView.setOnScrollChangeListener((View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) -> {
                FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(v);
                }
            });
            AccessibilityUtils.setDummyDelegate(recyclerView);
        } else {
            logger().warning(".onViewCreatedGuarded recyclerView is not initialized");
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Re-evaluated on each resume because the screen reader may have been switched while the
        // fragment was paused.
        setupTappableColumnTooltipForInfoIcon();
    }

    @Override
    public PortfolioFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey subscription, Object... params) {
        // params[0] must be a PortfolioTableModel. Passing no params or a value of another type
        // makes this throw.
        return new PortfolioFragmentSubscription((PortfolioTableModel) params[0], subscription);
    }

    private void setTableAdapter(PortfolioTableModel portfolioTableModel) {
        m_adapter = new ImpactPortfolioFragment.ImpactPortfolioAdapter(this, portfolioTableModel);
        // The loading text acts as the adapter's empty view.
        m_adapter.setEmptyView(m_loadingText);

        getRecyclerView().setAdapter(m_adapter);
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    private void setupTappableColumnTooltipForInfoIcon() {
        m_tappableTooltipHolder.setupTappableColumnTooltipForInfoIcon(m_listTitle.getInfoIcon(), getBaseActivity());
    }

    @Override
    public void onPositionClickAction(Position position) {
        // The conversion sheet opens only when the feature is allowed and the position is cash but
        // not the total cash row. Every other case goes to the base handling.
        if (Control.instance().allowedFeatures().allowBelteVia() && position.isCash() && !position.isTotalCashPosition()) {
            ImpactConversionOptionsBottomSheetDialog.newInstance(position.symbol()).show(getChildFragmentManager(), "");
        } else {
            super.onPositionClickAction(position);
        }
    }

    /**
     * Fires when accessibility is turned on or off, which switches the info icon between a
     * tap-to-show tooltip and no click handler.
     */
    private final AccessibilityManager.AccessibilityStateChangeListener m_accessibilityStateChangeListener = (boolean enabled) -> {
        setupTappableColumnTooltipForInfoIcon();
    };

    @Override
    public void onViewportPositionChanged(int pagerPosition) {
        // Expects the recycler view's layout manager to be a FixedColumnTableLayoutManager, since
        // the cast fails for any other type.
        final FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        final int lastVisibleRow = layoutManager.lastVisibleRow();

        // The overload forwards only pagerPosition, and containSelectedRow is false, to the
        // adapter's model. lastVisibleRow is not used there.
        onViewportPositionChanged(false, pagerPosition, lastVisibleRow);
    }

    private void onViewportPositionChanged(boolean containSelectedRow, final int pagerPosition, int lastVisibleRow) {
        m_adapter.regularPortfolioModel().onViewportPositionChanged(pagerPosition, containSelectedRow);
    }

    @Override
    public IBaseTableModelAdapter adapter() {
        return m_adapter;
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        AccessibilityUtils.removeAccessibilityListener(getContext(), m_accessibilityStateChangeListener);

    }

    @Override
    public BaseRegularPortfolioAdapter regularPortfolioAdapter() {
        return m_adapter;
    }

    public class ImpactPortfolioAdapter extends PortfolioAdapter {
        public ImpactPortfolioAdapter(IBasePortfolioTableContext portfolioScreenContext, PortfolioTableModel portfolioTableModel) {
            super(portfolioScreenContext, portfolioTableModel);
        }

        @Override
        public boolean webWidgetAllowedInFooter() {
            return PortfolioPages.showPortfolioWidget();
        }

        @Override
        public IBasePortfolioSubscription createPortfolioSubscription(PortfolioTableModel portfolioTableModel, BaseSubscription.SubscriptionKey subscription) {
            // The subscription returned to the adapter is also set as the fragment's own
            // subscription.
            final PortfolioFragmentSubscription portfolioFragmentSubscription = getOrCreateSubscription(portfolioTableModel);
            ImpactPortfolioFragment.this.setSubscription(portfolioFragmentSubscription);
            return portfolioFragmentSubscription;
        }

        @Override
        public String fxConvFAQTag() {
            return FAQUtils.fixConvTag();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // view type of the web widget row
            if (viewType == 19) {
                return new WebAppViewHolder(getLayoutInflater().inflate(R.layout.portfolio_web_widget_container, parent, false));
            }
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        public boolean showFooterSections(int position) {
            // Footer sections are shown at every position except 0.
            return position > 0;
        }
    }
}
