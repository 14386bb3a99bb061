/*
 * Shows one partition of a portfolio as a table with a single visible row, a header and
 * per-partition details. onCreateGuarded reads the partition id from the arguments.
 * onViewCreatedGuarded then takes the subscription, attaches any existing PartitionLogic,
 * registers for icon downloads and either feeds pre-loaded JSON or starts a load. The adapter maps
 * view types to holders, and IAPartitionRow binds the detail fields from the subscription's
 * PartitionData. While the subscription reports that positions still need loading, the row shows a
 * load button, hides its headers and stays inactive, and IAHeaderHolder collapses to zero height.
 */
package com.lannelor.impact.portfolio.ia;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.AppLog;

import com.lannelor.activity.partitions.BaseSubscription;
import com.lannelor.activity.partitions.BasePartitionedPortfolioFragment;
import com.lannelor.activity.partitions.PartitionRowFactory;
import com.lannelor.activity.partitions.PartitionRowHolder;
import com.lannelor.activity.partitions.PartitionTableAdapter;
import com.lannelor.views.ActivityGuard;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.ActivityDescriptor;
import com.lannelor.shared.activity.partitions.PartitionModel;
import com.lannelor.shared.activity.partitions.PartitionRowContext;
import com.lannelor.shared.activity.partitions.PartitionRowData;
import com.lannelor.shared.activity.partitions.support.PartitionIconCache;
import com.lannelor.shared.activity.partitions.support.PartitionDetails.PartitionData;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.table.CellHolder;
import com.lannelor.shared.ui.table.TableAdapter;
import com.lannelor.shared.util.AppUtils;
import com.google.android.material.appbar.AppBarLayout;

import widgets.table.RowModel;

import imaging.IconLoader.IconCallback;

import org.json.JSONException;

public class IAPartitionFragment extends BasePartitionedPortfolioFragment {

    /**
     * Row layout inflated only for view type 10 in onCreateViewHolder.
     */
    private final static int SUBSECTION_ROW_LAYOUT = R.layout.impact_partition_portfolio_ia_partition_row;
    /**
     * Set in onViewCreatedGuarded. Row and header holders read it during binding, so they rely on
     * the view having been created first.
     */
    private PartitionSubscription m_subscription;
    /**
     * Assigned by IAPartitionItem.createModel each time a factory builds a model, so it holds the
     * most recently created one.
     */
    private PartitionLogic m_logic;
    /**
     * Compared in createRowView against each row's partition id to decide which row is visible.
     */
    private String m_partitionId;

    /**
     * Any finished icon download refreshes the whole adapter, so bound rows ask PartitionIconCache
     * for their logo again. Registered in onViewCreatedGuarded and removed in onDestroyGuarded.
     */
    private IconCallback m_iconDownloadCallback = (url, path) -> { adapter().notifyDataSetChanged(); };

    @Override
    protected int layoutResId() {
        return R.layout.impact_ia_partition;
    }

    @Override
    protected String fxConvFAQTag() {
        return null;
    };

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Requires an arguments bundle; without one getArguments() returns null and this throws.
        m_partitionId = getArguments().getString("com.lannelor.pportfolio.partition.id");
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        AppBarLayout appBarLayout = view.findViewById(R.id.appBarLayout);
        // If the layout has no app bar, the outline step is skipped with a warning and setup
        // continues.
        if (appBarLayout != null) {
            ActivityGuard.disableOutline(appBarLayout);
            appBarLayout.setOutlineProvider(null);
        } else {
            AppLog.warn("IAPartitionFragment.onViewCreatedGuarded appBarLayout was not found");

        }

        // Keeps the table from scrolling sideways.
        getRecyclerView().allowHorizontalScroll(false);

        // The cast depends on createSubscription returning a PartitionSubscription.
        m_subscription = (PartitionSubscription)getSubscription();
        // Attach happens here only when the row factory has already built its model; otherwise
        // m_logic is still null at this point.
        if (null != m_logic) {
            m_logic.attach(m_subscription);
        }

        PartitionIconCache.INSTANCE.register(m_iconDownloadCallback);

        String activityModelId = getArguments().getString("impact.partition.ia.model.id");
        String preLoadedData = getArguments().getString("impact.partition.ia.data");
        // Pre-loaded JSON takes priority over a network load. A parse failure throws
        // JSONException, which this method declares and passes to its caller. Without pre-loaded
        // data, the subscription loads by model id.
        if (AppLog.hasText(preLoadedData)) {
            PartitionData partitionData = PartitionData.parse(preLoadedData);
            m_subscription.setData(activityModelId, partitionData);
        } else {
            m_subscription.load(getContext(), activityModelId);
        }
    }

    /**
     * The adapter may not exist yet, so the refresh is skipped when it is null.
     */
    public void updateUI()   {
        PartitionTableAdapter adapter = adapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected BaseSubscription createSubscription(ActivityDescriptor.Config activityConfig, Object... args) {
        // args[0] must be a PartitionRowFactory. A different type throws ClassCastException, and
        // empty args throw ArrayIndexOutOfBoundsException.
        return new PartitionSubscription((PartitionRowFactory)args[0], activityConfig);
    }

    @Override
    protected boolean addDividerItemDecoration() {
        return false;
    }

    @Override
    protected PartitionedAdapter createPartitionedPortfolioAdapter(PartitionRowFactory rowFactory) {
        return new PartitionedAdapter(this, rowFactory) {

            @Override
            protected PartitionRowFactory createRowFactory(int level, PartitionTableAdapter parentAdapter) {
                // Each level gets an IAPartitionItem, whose createModel stores its PartitionLogic
                // in m_logic.
                return new IAPartitionItem(parentAdapter, level);
            }

            @Override
            public void onRowsReady() {

            }

            @Override
            protected boolean isRefreshEnabled() {
                return false;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                switch (viewType) {
                    case 3: {
                        // Type 3 is built by the base adapter as a TableRowHolder and then wrapped
                        // so it can collapse while positions are unloaded.
                        TableAdapter.TableRowHolder grandTotalView = (TableAdapter.TableRowHolder)super.onCreateViewHolder(parent, viewType);
                        return new IAHeaderHolder(this, grandTotalView);

                    } case 9:
                      case 14:
                      case 15: {
                        // these row types are shown as empty views
                        return new RecyclerView.ViewHolder(new View(parent.getContext())) {};

                    } case 10: {
                        // Type 10 uses this fragment's own row layout; any type not listed falls
                        // through to the base adapter.
                        return inflateRow(parent, viewType, SUBSECTION_ROW_LAYOUT);

                    } default: {
                        return super.onCreateViewHolder(parent, viewType);
                    }
                }
            }

            @Override
            protected int getHeaderCount() {
                return 0;
            }

            @Override
            protected ClickRowHolder createClickRowHolder(View rowView, TableAdapter<PartitionRowData>.RowBinder rowBinder, TableAdapter<PartitionRowData>.ClickHandler clickHandler) {
                return new ClickRowHolder(rowView, clickHandler, rowBinder) {
                    @Override
                    public void onClick(View v) {
                    }
                };
            }

            @Override
            protected CellHolder createRowHolder(View rowView) {
                // Captured here because inside the anonymous IAPartitionRow below, "this" would
                // mean the row, not the adapter.
                PartitionedAdapter pagedAdapter = this;
                return new IAPartitionFragment.IAPartitionRow(rowView) {
                    @Override
                    protected void loadPositions() {
                        super.loadPositions();

                        // After the refresh and row reload, reports this row's position to the
                        // adapter. The position is the one saved by bind(int, RowModel).
                        pagedAdapter.onRowSelected(position);
                    }
                };
            }
        };
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();

        // Matches the register in onViewCreatedGuarded, so the cache no longer calls into this
        // fragment's adapter.
        PartitionIconCache.INSTANCE.unregister(m_iconDownloadCallback);
    }

    @Override
    protected AccountChoicerView setAccountChooser() {
        return null;
    }

    class IAPartitionItem extends PartitionRowFactory {

        IAPartitionItem(PartitionTableAdapter parentAdapter, int level) {
            super(parentAdapter, level, 0);
        }

        @Override
        protected PartitionModel createModel(int level, int weirdType) {
            // Each call replaces m_logic. onViewCreatedGuarded attaches only the instance present
            // at that time.
            m_logic = new PartitionLogic(this, level, weirdType, m_partitionId);
            return m_logic;
        }
    }

    class IAPartitionRow extends PartitionRowHolder {


        private final View positionsContainer;
        private final TextView positionsValue;
        private final View managedByContainer;
        private final TextView managedByValue;
        private final View feeContainer;
        private final TextView feeValue;
        private final View riskScoreContainer;
        private final TextView riskScoreValue;
        private final View lastRebalanceContainer;
        private final TextView lastRebalanceValue;
        private final View dpnlContainer;
        private final View mvContainer;
        private final View upnlContainer;
        private final TextView upnlValue;
        private final View upnlPctContainer;
        private final TextView upnlPctValue;

        /**
         * A Java field initializer runs right after super(rowView) returns and before the rest of
         * the constructor body, so rowView is already available here.
         */
        private ImageView logoImage = rowView.findViewById(R.id.partition_logo);
        private final Button loadPositionsButton;
        private final View scrollableHeaderContainer;
        private final View fixedHeaderContainer;
        /**
         * Set by bind(PartitionInfo). onManageClicked reads its id, so the manage button depends
         * on a prior bind.
         */
        private PartitionRowData.PartitionInfo partitionData;

        public IAPartitionRow(View rowView) {
            super(rowView);
            Button manageButton = rowView.findViewById(R.id.manage);
            manageButton.setOnClickListener(this::onManageClicked);

            loadPositionsButton = rowView.findViewById(R.id.load_positions);
            loadPositionsButton.setOnClickListener(this::onLoadPositionsClicked);

            scrollableHeaderContainer = rowView.findViewById(R.id.scrollable_header_container);
            fixedHeaderContainer = rowView.findViewById(R.id.fixed_header_container);

            positionsContainer = rowView.findViewById(R.id.number_of_positions_container);
            positionsValue = rowView.findViewById(R.id.number_of_positions_value);
            managedByContainer = rowView.findViewById(R.id.managed_by_container);
            managedByValue = rowView.findViewById(R.id.managed_by_value);
            feeContainer = rowView.findViewById(R.id.management_fee_container);
            feeValue = rowView.findViewById(R.id.management_fee_value);
            riskScoreContainer = rowView.findViewById(R.id.risk_score_container);
            riskScoreValue = rowView.findViewById(R.id.risk_score_value);
            lastRebalanceContainer = rowView.findViewById(R.id.last_rebalance_container);
            lastRebalanceValue = rowView.findViewById(R.id.last_rebalance_value);

            dpnlContainer = rowView.findViewById(R.id.dpnl_container);
            mvContainer = rowView.findViewById(R.id.mv_container);
            upnlContainer = rowView.findViewById(R.id.upnl_container);
            upnlValue = rowView.findViewById(R.id.upnl_value);
            upnlPctContainer = rowView.findViewById(R.id.upnl_pct_container);
            upnlPctValue = rowView.findViewById(R.id.upnl_pct_value);
        }

        private void onManageClicked(View view) {
            PartitionActions.manage(partitionData.getPartitionId());
        }
        private void onLoadPositionsClicked(View view) {
            loadPositions();
        }

        protected void loadPositions() {
            // Refreshes the subscription, then asks its row factory to rebuild rows. The factory
            // must be a PartitionRowFactory for the cast to hold.
            m_subscription.refresh();

            ((PartitionRowFactory)m_subscription.getRowFactory()).reloadRows();
        }

        @Override
        protected void bind(PartitionRowData.PartitionInfo info) {
            super.bind(info);

            partitionData = info;

            // Disabled partitions get a disabled row view.
            rowView.setEnabled(!partitionData.isDisabled());

            String upnl = info.getUpnl();
            String upnlPct = info.getUpnlPct();
            String dpnl = info.getDpnl();
            String mv = info.getMarketValue();

            // Detail fields come from the subscription's partition-level data, not from the row
            // info. When that data is null, only the logo, positions and last rebalance are hidden
            // here.
            final PartitionData partition = m_subscription.getPartitionData();
            if (partition != null) {
                // The request is keyed by the image view's hashCode, and the result arrives
                // through setLogoBitmap.
                PartitionIconCache.INSTANCE.load(partition.getLogoUrl(),
                        logoImage.hashCode(), this::setLogoBitmap
                );

                // Each optional detail follows the same rule: with non-empty text the container is
                // shown and filled, otherwise it is GONE. For example, a fee of "" hides
                // feeContainer.
                if (AppLog.hasText(partition.getManagedBy())) {
                    managedByContainer.setVisibility(View.VISIBLE);
                    managedByValue.setText(partition.getManagedBy());
                } else {
                    managedByContainer.setVisibility(View.GONE);
                }
                if (AppLog.hasText(partition.getFee())) {
                    feeContainer.setVisibility(View.VISIBLE);
                    feeValue.setText(partition.getFee());
                } else {
                    feeContainer.setVisibility(View.GONE);
                }
                if (AppLog.hasText(partition.getRiskScore())) {
                    riskScoreContainer.setVisibility(View.VISIBLE);
                    riskScoreValue.setText(partition.getRiskScore());
                } else {
                    riskScoreContainer.setVisibility(View.GONE);
                }
                if (AppLog.hasText(partition.getNumberOfPositions())) {
                    positionsContainer.setVisibility(View.VISIBLE);
                    positionsValue.setText(partition.getNumberOfPositions());
                } else {
                    positionsContainer.setVisibility(View.GONE);
                }
                boolean hasLastRebalance = AppLog.hasText(partition.getLastRebalance());
                ActivityGuard.setVisible(lastRebalanceContainer, hasLastRebalance);
                if (hasLastRebalance) {
                    lastRebalanceValue.setText(partition.getLastRebalance());
                }
            } else {
                logoImage.setVisibility(View.GONE);
                positionsContainer.setVisibility(View.GONE);
                lastRebalanceContainer.setVisibility(View.GONE);
            }

            // Only visibility is decided for these two; this method does not set their text.
            boolean hasDpnl = AppLog.hasText(dpnl);
            ActivityGuard.setVisible(dpnlContainer, hasDpnl);

            boolean hasMv = AppLog.hasText(mv);
            ActivityGuard.setVisible(mvContainer, hasMv);

            boolean hasUpnl = AppLog.hasText(upnl);
            ActivityGuard.setVisible(upnlContainer, hasUpnl);
            if (hasUpnl) {
                upnlValue.setText(upnl);
                // Text color is derived from the value string itself through AppUtils.colorFor and
                // applied only when the value is shown.
                final int nplColor = AppUtils.colorFor(upnl, context());
                upnlValue.setTextColor(nplColor);
            }

            boolean hasUpnlPct = AppLog.hasText(upnlPct);
            ActivityGuard.setVisible(upnlPctContainer, hasUpnlPct);
            if (hasUpnlPct) {
                upnlPctValue.setText(upnlPct);
                final int nplPctColor = AppUtils.colorFor(upnlPct, context());
                upnlPctValue.setTextColor(nplPctColor);
            }

            // A single flag drives three things: the load button is shown, both header containers
            // are hidden, and setActive and IAHeaderHolder use the same check.
            boolean needsPosLoad = m_subscription.needsPositionsLoad();

            AppUtils.setShown(loadPositionsButton, needsPosLoad);

            // if positions need to be loaded - hide headers
            AppUtils.setShown(scrollableHeaderContainer, !needsPosLoad);
            AppUtils.setShown(fixedHeaderContainer, !needsPosLoad);
        }

        private void setLogoBitmap(Bitmap bmp) {
            // A failed or missing bitmap hides the logo rather than leaving a previous image.
            if (bmp != null) {
                logoImage.setImageBitmap(bmp);
                logoImage.setVisibility(View.VISIBLE);
            } else {
                logoImage.setVisibility(View.GONE);
            }
        }

        @Override
        protected void setActive(boolean active) {
            // The row is active only when positions are loaded and activation is requested. For
            // example, needsPositionsLoad true with active true passes false.
            super.setActive(!m_subscription.needsPositionsLoad() && active);
        }

        @Override
        protected View createRowView(PartitionRowData data, PartitionRowContext rowContext) {
            // Rows for other partitions get zero height and no view. For example, row id "A" with
            // m_partitionId "B" gives height 0 and returns null, so only the matching partition
            // takes space.
            boolean shouldShow = AppLog.matches(data.getPartition().getId(), m_partitionId);
            rowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, shouldShow? ViewGroup.LayoutParams.WRAP_CONTENT : 0));

            return shouldShow? super.createRowView(data, rowContext) : null;
        }

        /**
         * Saved on each bind so the adapter's loadPositions override can report which row
         * triggered the load.
         */
        int position;
        @Override
        public void bind(int position, RowModel info) {
            this.position = position;
            super.bind(position, info);
        }
    }

    class IAHeaderHolder extends TableAdapter.TableRowHolder {

        public IAHeaderHolder(PartitionedAdapter adapter, TableAdapter<PartitionRowData>.TableRowHolder rowHolder) {
            // Qualified superclass call, needed because TableRowHolder is an inner class of the
            // adapter and must be bound to that adapter instance.
            adapter.super(rowHolder);
        }

        @Override
        public void bind(RowModel row, int position) {
            super.bind(row, position);

            // if need to load - hide header
            int height = m_subscription.needsPositionsLoad()?
                    0: ViewGroup.LayoutParams.WRAP_CONTENT;
            // The header collapses to zero height while positions need loading and otherwise wraps
            // its content, matching the row's own header hiding.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }
}
