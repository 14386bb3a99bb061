/*
 * Shows the regular portfolio's positions table. When the view is created, it wires a fixed-column
 * RecyclerView to a PortfolioAdapter. That adapter is built over the model held by any existing
 * subscription, unless the screen resolution has changed. A pull-down adapter is then attached; it
 * supplies the header banner and resubscribes data on refresh. Row clicks lead to position
 * handling, and scroll changes go to the model's viewport logic. The fragment also builds the
 * positions page's config items, including a combo-positions switch, which act on the adapter's
 * model.
 */
package com.lannelor.activity.portfolio;

import amc.datamodel.portfolio.CommonPortfolioRow;
import amc.datamodel.portfolio.PortfolioBaseRow;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.beltevia.ConvertOrCloseCurrencyBottomSheetFragment;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.config.StatusMessageProcessor;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.partitions.PartitionAllocationHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;

import java.util.List;

import notify.ClientSettings;
import notify.StatusMessage;

import org.json.JSONException;

import portfolio.Position;

import zalbevio.ZalbeVioType;

public class PortfolioFragment extends BaseRegularPortfolioFragment<PortfolioFragmentSubscription> {

    /**
     * The model is taken from params[0] only when it is a PortfolioTableModel. With no params, or
     * an object of another type there, the subscription is created with a null model.
     */
    @Override
    public PortfolioFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        final PortfolioTableModel portfolioTableModel = (params != null && params.length > 0 && params[0] instanceof PortfolioTableModel) ? (PortfolioTableModel) params[0] : null;
        return new PortfolioFragmentSubscription(portfolioTableModel, key);
    }

    /**
     * Guards against a click index that no longer maps to a row. A position at or beyond the
     * adapter's current row count is logged and dropped. A row that
     * CommonPortfolioRow.restrictClickOnRow rejects is ignored without logging.
     */
    private final BaseFixedColumnTableRowAdapter.RowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.RowClickListener() {
        @Override
        public void onRowClick(int position, RecyclerView.Adapter adapter) {
            final int count = m_adapter.rows().size();
            if (position < count) {
                final PortfolioBaseRow row = (PortfolioBaseRow) m_adapter.getRowItem(position);
                if (CommonPortfolioRow.restrictClickOnRow(row)) {
                    return;
                }
                final Position mktPosition = row.position();
                onPositionItemClick(position, row, mktPosition);
            } else {
                logger().err(".m_listItemClick.onRowClick ignored click on row num " + position + " since out of rows num=" + count);
            }
        }
    };

    /**
     * Set in setTableAdapter when the view is created and null before that. adapter(),
     * regularPortfolioAdapter() and the config actions all read it.
     */
    private PortfolioAdapter m_adapter;
    /**
     * Created after m_adapter. Its constructor reads m_adapter's snapshot state, and the header
     * view holders call into it.
     */
    private PortfolioPullDownAdapter m_pullDownAdapter;
    /**
     * Handed to the adapter as its empty view.
     */
    private TextView m_loadingText;


    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_loadingText = view.findViewById(R.id.loading_text);

        initRecyclerView();

        // Compares the longest screen side stored last time with the current one, using
        // BaseUIUtil.resolutionChanged.
        final int prevMaxHeight = Config.INSTANCE.portfolioScreenMaxHeight();
        final int maxHeight = UIUtil.screenLongestSide();
        final boolean resChanged = BaseUIUtil.resolutionChanged(prevMaxHeight, maxHeight);

        // Stored on every view creation, whether or not it changed, so the next comparison uses
        // this value.
        Config.INSTANCE.portfolioScreenMaxHeight(maxHeight);

        PortfolioFragmentSubscription subscription = locateSubscription();
        PortfolioTableModel model = subscription == null ? null : (PortfolioTableModel) subscription.model();

        // After a resolution change, all subscriptions are cleaned up and the cached model is
        // discarded, so the adapter below is built with a null model instead of stale data.
        if (resChanged && subscription != null) {
            SubscriptionMgr.cleanupSubscriptions(null);
            model = null;
        }

        // Strips the P&L columns from the shared portfolio layout before the adapter is created on
        // it.
        if( !Client.instance().allowContractPnl()) {
            BaseLayoutManager.getPortfolioLayout().removePnlColumns();
        }
        // Must run before the PortfolioPullDownAdapter is constructed, because that constructor
        // reads m_adapter's snapshot flag.
        setTableAdapter(model);

        final OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new ScrollListener());
            recyclerView.setOnRowClickListener(m_listItemClick);
        } else {
            logger().err(".onViewCreatedGuarded can't init recycler view. View is absent");
        }

        m_pullDownAdapter = new PortfolioPullDownAdapter(recyclerView, getSwipeRefresh());
    }

    /**
     * Replaces m_adapter with an adapter whose subscription comes from getOrCreateSubscription.
     * Its header banner calls go to m_pullDownAdapter, which is only assigned after this method
     * returns in onViewCreatedGuarded. Throws IllegalStateException when there is no recycler
     * view.
     */
    private void setTableAdapter(PortfolioTableModel portfolioModel){
        m_adapter = new PortfolioAdapter(this, portfolioModel) {

            @Override
            public IBasePortfolioSubscription createPortfolioSubscription(PortfolioTableModel portfolioModel, BaseSubscription.SubscriptionKey key) {
                return getOrCreateSubscription(portfolioModel);
            }

            @Override
            public BaseFixedColumnTableRowAdapter.HeaderViewHolder createHeaderRowViewHolder(View headerView, Layout headerLayout, int headerHeight) {
                return new BaseFixedColumnTableRowAdapter.HeaderExViewHolder(headerView, headerLayout, headerHeight) {
                    @Override
                    public boolean showBannerContainer() {
                        return m_pullDownAdapter.showBannerContainer();
                    }

                    @Override
                    public void onCloseHeaderBanner() {
                        m_pullDownAdapter.onCloseHeaderBanner();
                    }

                    @Override
                    public String getBannerText() {
                        return m_pullDownAdapter.getBannerText();
                    }

                    @Override
                    public void headerRowPosition(int headerRowPosition) {
                        m_pullDownAdapter.headerRowPosition(headerRowPosition);
                    }
                };
            }

            // After the base sort handling, tells the pull-down adapter that a snapshot is in
            // place.
            @Override
            public void sortingChanged(boolean isMainThread) {
                super.sortingChanged(isMainThread);
                m_pullDownAdapter.onSnapshot();
            }

            @Override
            public String fxConvFAQTag() {
                return "atws_convert_currency";
            }
        };
        m_adapter.setEmptyView(m_loadingText);
        final RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            recyclerView.setAdapter(m_adapter);
        } else {
            throw new IllegalStateException("Can't set adapter to missed recycler view");
        }
    }

    /**
     * Never forces a recalculation itself. It passes the last visible row from the layout manager,
     * which it casts on the assumption that it is a FixedColumnTableLayoutManager.
     */
    @Override
    public void onViewportPositionChanged(int scrollY) {
        onViewportPositionChanged(false, scrollY, ((FixedColumnTableLayoutManager)getRecyclerView().getLayoutManager()).lastVisibleRow());
    }

    /**
     * Only cash positions that are not the total-cash row go to the convert-or-close currency
     * flow, tagged "cls1pch". Everything else, including total cash, goes to the base handler.
     */
    @Override
    public void onPositionClickAction(Position position) {
        if(position.isCash() && !position.isTotalCashPosition()) {
            ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(getChildFragmentManager(), requireActivity(), "cls1pch", position);
        } else {
            super.onPositionClickAction(position);
        }
    }

    /**
     * Recalculation is forced when the caller asks for it or when a scroll-to-top request is
     * pending. The flag is cleared here, so only the first viewport change after such a request is
     * forced. Nothing happens until m_adapter exists.
     */
    private void onViewportPositionChanged(boolean shouldForceRecalculation, int scrollY, int maxVisibleRow) {
        boolean forced = shouldForceRecalculation;
        if (m_scrollToTopRequested) {
            m_scrollToTopRequested = false;
            forced = true;
        }
        if (m_adapter != null) {
            m_adapter.regularPortfolioModel().onViewportPositionChanged(scrollY, forced);
        }
    }

    /**
     * Adds the switch only when PartitionAllocationHelper allows combo positions. Toggling it
     * flips the stored flag and sends the new value as client setting "c" in a status message. It
     * then runs recalculate, so the caller can rebuild its list.
     */
    public void setupComboPositionsConfigItem(BaseActivity activity, List<PageConfigContext> list, Runnable recalculate) {
        if (PartitionAllocationHelper.allowComboPositions()) {
            Runnable onComboPositionsChange = () -> {
                Config.INSTANCE.comboPositionsEnabled(!Config.INSTANCE.comboPositionsEnabled());

                ClientSettings cs = new ClientSettings();
                cs.setBoolean("c", Config.INSTANCE.comboPositionsEnabled());

                // The processor returns the given activity and makes no GUI update after the
                // message is handled.
                StatusMessageProcessor handler = new StatusMessageProcessor(cs, "setupComboPosEnable") {
                    @Override
                    public Activity activity() {
                        return activity;
                    }

                    @Override
                    public void updateGUIifNeeded() {
                    }
                };
                StatusMessage.createAndSendStatusMessage(cs, handler);
                recalculate.run();
            };
            list.add(new PageConfigContext(
                    L.getString(R.string.GROUP_COMBO_LEGS), PageConfigContext.PageConfigType.SWITCH,
                    onComboPositionsChange, Config.INSTANCE.comboPositionsEnabled(), "DisplayComboPositions"));
        }
    }

    /**
     * When attached to an activity, returns the positions page items. Their resubscribe and
     * portfolio-type actions go to m_adapter's model, and the layout action returns the column
     * layout. When detached, it falls back to the base list.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            return PortfolioPages.POSITIONS.configItemsList(activity, new PortfolioPages.IPortfolioPositionsActions() {
                @Override
                public void resubscribePortfolio() {
                    m_adapter.portfolioModel().resubscribeData();
                }

                @Override
                public Layout getLayout() {
                    return getColumnLayout();
                }

                @Override
                public void changePortfolioType(ZalbeVioType zalbeVioType) {
                    m_adapter.portfolioModel().portfolioTypeChanged(zalbeVioType);
                }
            });
        }
        return super.configItemsList();
    }

    /**
     * Pull-to-refresh is enabled at construction only if the adapter's model has already received
     * a snapshot. With no adapter yet, it starts disabled.
     */
    public class PortfolioPullDownAdapter extends BasePortfolioPullDownAdapter {

        @Override
        public Activity getActivity() {
            return PortfolioFragment.this.getActivity();
        }

        public PortfolioPullDownAdapter(OneWayScrollPaceableRecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {
            super(recyclerView, swipeRefreshLayout);

            boolean gotSnapshot = false;

            if (m_adapter != null) {
                m_gotSnapshot = gotSnapshot = m_adapter.portfolioModel().helper().snapshotReceived();
            }

            setEnabled(gotSnapshot);
        }

        /**
         * After the base pull handling, resubscribes the adapter so the table data is fetched
         * again.
         */
        @Override
        public void onPulledDown() {
            super.onPulledDown();
            m_adapter.resubscribe();
        }
    }

    @Override
    public IBaseTableModelAdapter adapter() {
        return m_adapter;
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    /**
     * Does no setup at creation; view work happens in onViewCreatedGuarded.
     */
    @Override public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override public int layoutResId() { return R.layout.portfolio_new; }

    /**
     * Returns the same adapter as adapter(), typed for the regular-portfolio base class.
     */
    @Override
    public BaseRegularPortfolioAdapter regularPortfolioAdapter() {
        return m_adapter;
    }
}
