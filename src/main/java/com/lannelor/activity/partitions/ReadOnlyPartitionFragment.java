/*
 * Shows one partition of a partitioned portfolio in read-only form. The fragment builds a
 * customized adapter whose table model creates an IA logic object bound to the partition id from
 * the arguments. That adapter's subsection holder fills in the partition details and profit
 * figures. Partition data comes either from JSON in the arguments or from the subscription's
 * initPartitionData, and each finished logo download refreshes the whole adapter through a
 * callback registered in onViewCreatedGuarded and removed in onDestroyGuarded. The load-positions
 * button flips a flag on the subscription and fires a table change, after which position rows and
 * headers collapse or expand to match the flag.
 */
package com.lannelor.activity.partitions;

import amc.table.BaseTableRow;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.impact.portfolio.ia.IAPartitionedPortfolioLogic;
import com.lannelor.impact.portfolio.ia.IAPortfolioUtils;
import com.lannelor.impact.portfolio.ia.ROPartitionFragmentSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioLogic;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowType;
import com.lannelor.shared.activity.partitions.ia.IAPartitionDataManager;
import com.lannelor.shared.activity.partitions.ia.IAPartitionLogoLoader;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.appbar.AppBarLayout;

import org.json.JSONException;

import ixrivik.BaseRemoteFileDownloader;

public class ReadOnlyPartitionFragment extends BasePartitionedPortfolioFragment<ROPartitionFragmentSubscription> {

	/**
	 * Assigned by ROPartitionedPortfolioTableModel when it creates its logic, so it stays null
	 * until the table model has done so.
	 */
	private IAPartitionedPortfolioLogic m_logic;
	/**
	 * Read from the arguments in onCreateGuarded; subsection rows whose id differs from it are
	 * collapsed, and it is handed to each IA logic the table model creates.
	 */
	private String m_partitionId;
	/**
	 * Runs when a logo file download finishes; notifying the whole adapter rebinds every
	 * subsection holder, which then finds the new image through getCachedImage.
	 */
	private final BaseRemoteFileDownloader.IRemoteFileDownloadCallback m_iconDownloadCallback = (url, file) -> {
		adapter().notifyDataSetChanged();
	};

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);
		m_partitionId = getArguments().getString("com.lannelor.pportfolio.partition.id");
	}

	@Override
	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
		super.onViewCreatedGuarded(view, savedInstanceState);
		AppBarLayout appBarLayout = view.findViewById(R.id.appBarLayout);

		if (appBarLayout != null) {
			// Removing the outline provider leaves the app bar with no outline, so it draws no
			// elevation shadow.
			UIUtil.forceDragAppBar(appBarLayout);
			appBarLayout.setOutlineProvider(null);
		} else {
			logger().err(".onViewCreatedGuarded appBarLayout was not found");
		}
		// The read-only table is kept from scrolling sideways.
		getRecyclerView().allowHorizontalScroll(false);
		final ROPartitionFragmentSubscription subscription = getSubscription();
		// The logic only exists here if the table model was already built; otherwise it is created
		// later and this hookup is skipped.
		if (m_logic != null) {
			m_logic.subscription(subscription);
		}
		// Partition data is set up only when a model id was passed: JSON given in the arguments is
		// parsed directly, otherwise the subscription loads the data by model id.
		String modelId = getArguments().getString("impact.partition.ia.model.id");
		if (BaseUtils.isNotNull(modelId)) {
			// Registered only on this path, so without a model id no logo refreshes reach the
			// adapter.
			IAPartitionLogoLoader.INSTANCE.registerCallback(m_iconDownloadCallback);
			String partitionModel = getArguments().getString("impact.partition.ia.data");
			if (BaseUtils.isNotNull(partitionModel)) {
				subscription.setPartitionData(modelId, IAPartitionDataManager.IAPartitionData.createFromJSON(partitionModel));
			} else {
				subscription.initPartitionData(getContext(), modelId);
			}
		}
	}

	/**
	 * Null-safe refresh for callers outside the fragment's own lifecycle.
	 */
	public void updateUI() {
		if (adapter() != null) {
			adapter().notifyDataSetChanged();
		}
	}

	@Override
	public boolean addDividerItemDecoration() {
		return true;
	}

	@Override
	public ROPartitionFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... extras) {
		// The first extra must be a PartitionedPortfolioTableModel; any other type fails the cast,
		// and no extras fails the index.
		return new ROPartitionFragmentSubscription((PartitionedPortfolioTableModel) extras[0], subscriptionKey);
	}

	@Override
	public boolean useStaticSubscriptionKey() {
		return false;
	}

	@Override
	public String fxConvFAQTag() {
		return null;
	}

	@Override
	public PartitionedPortfolioFragmentAdapter createPartitionedPortfolioAdapter(PartitionedPortfolioTableModel model) {
		return new PartitionedPortfolioFragmentAdapter(this, model) {
			@Override
			public int getRowStartPadding() {
				// Rows get the same general_gap inset on both sides.
				return L.getDimensionPixels(R.dimen.general_gap);
			}

			@Override
			public int getRowEndPadding() {
				return L.getDimensionPixels(R.dimen.general_gap);
			}

			@Override
			public PartitionedPortfolioTableModel createPartitionedPortfolioTableModel(final int linkId, final PartitionedPortfolioAdapter partitionedPortfolioAdapter) {
				return new ROPartitionedPortfolioTableModel(partitionedPortfolioAdapter, linkId);
			}

			@Override
			public BaseSectionRowViewHolder newBaseSectionRowViewHolder(View rootView, BaseFixedColumnTableRowAdapter.HeaderViewHolder headerViewHolder, BaseFixedColumnTableRowAdapter.FixedColumnViewHolder fixedColumnViewHolder) {
				// Section rows take clicks but do nothing with them.
				return new PartitionedPortfolioAdapter.BaseSectionRowViewHolder(rootView, fixedColumnViewHolder, headerViewHolder) {
					@Override
					public void onClick(View v) {

					}
				};
			}

			@Override
			public ViewHolder createSubSectionViewHolder(View rootView) {
				return new ROPartitionSubSectionViewHolder(rootView) {
					@Override
					public void onLoadPositions() {
						// After the flag is toggled and the table changed, the row at the position
						// saved in update is passed to the row-click handling.
						super.onLoadPositions();
						onRowClick(m_position);
					}
				};
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// position rows get a holder that collapses while positions are hidden, some footer rows become empty views
				if (viewType == 3 || viewType == 4) {
					// Types 3 and 4 reuse the base holder but wrap it so setupView can set the row
					// height from the load-positions flag.
					final BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder fixedColumnRowViewHolder = (BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder) super.onCreateViewHolder(parent, viewType);
					return new ROPartitionPositionRowViewHolder(this, fixedColumnRowViewHolder);
				} else if (viewType == 14 || viewType == 15) {
					// Types 14, 15 and 9 get a bare empty View, so these rows show nothing.
					return new RecyclerView.ViewHolder(new View(parent.getContext())) {
					};
				} else if (viewType == 9) {
					return new RecyclerView.ViewHolder(new View(parent.getContext())) {
					};
				} else if (viewType == 10) {
					// Subsection rows are inflated from the read-only partition row layout rather
					// than the default.
					return createBaseSectionRowViewHolder(parent, viewType, ReadOnlyPartitionFragment.this.subsectionRowLayout());
				} else {
					return super.onCreateViewHolder(parent, viewType);
				}
			}

			@Override
			public int padding() {
				// No extra padding is added beyond the row start and end insets above.
				return 0;
			}

			@Override
			public void updateStickyHeaders() {

			}

			@Override
			public boolean showFooterSections(int linkId) {
				// Footer sections are hidden for every link id.
				return false;
			}
		};
	}

	@Override
	public int layoutResId() {
		return R.layout.impact_ia_partition;
	}

	@Override
	public void onDestroyGuarded() {
		super.onDestroyGuarded();
		// Unregistering here stops later downloads from notifying the adapter of a destroyed view.
		IAPartitionLogoLoader.INSTANCE.unregisterCallback(m_iconDownloadCallback);
	}

	public int subsectionRowLayout() {
		return R.layout.partition_portfolio_ro_partition_row;
	}

	/**
	 * Binds one partition summary row. It holds the current subsection data and position, and it
	 * routes the two buttons to the investment screen and to the positions toggle.
	 */
	public abstract class ROPartitionSubSectionViewHolder extends SubSectionViewHolder {
		public final View m_lastRebalanceContainer;
		public final TextView m_lastRebalanceText;
		public final View m_pnlContainer;
		public final View m_mvContainer;

		public final View m_upnlContainer;
		public final TextView m_upnlText;
		public final View m_upnlPctContainer;
		public final TextView m_upnlPctText;

		public final View m_numberOfPositionsContainer;
		public ImageView m_partitionLogo;
		public final TextView m_numberOfPositionsText;
		public final Button m_loadPositionsButton;
		public final View m_scrollableHeaderContainer;
		public final View m_fixedHeaderContainer;

		public final View m_managedByContainer;
		public final TextView m_managedByText;
		public final View m_managementFeeContainer;
		public final TextView m_managementFeeText;
		public final View m_riskScoreContainer;
		public final TextView m_riskScoreText;
		public final Button m_manageInvestment;
		public final View m_contactAdvisor;

		/**
		 * Set on every updateSubSection call; the manage-investment click reads its model id.
		 */
		public PartitionedPortfolioRow.SubsectionData m_subsectionData;
		/**
		 * Stored on every update call so onLoadPositions overrides can refer to this row.
		 */
		public int m_position;

		public ROPartitionSubSectionViewHolder(View rootView) {
			super(rootView);
			m_partitionLogo = m_view.findViewById(R.id.partition_logo);
			m_lastRebalanceContainer = m_view.findViewById(R.id.last_rebalance_container);
			m_lastRebalanceText = m_view.findViewById(R.id.last_rebalance_value);
			m_pnlContainer = m_view.findViewById(R.id.dpnl_container);
			m_mvContainer = m_view.findViewById(R.id.mv_container);
			m_upnlContainer = m_view.findViewById(R.id.upnl_container);
			m_upnlText = m_view.findViewById(R.id.upnl_value);
			m_upnlPctContainer = m_view.findViewById(R.id.upnl_pct_container);
			m_upnlPctText = m_view.findViewById(R.id.upnl_pct_value);
			m_numberOfPositionsContainer = m_view.findViewById(R.id.number_of_positions_container);
			m_numberOfPositionsText = m_view.findViewById(R.id.number_of_positions_value);
			m_managedByContainer = m_view.findViewById(R.id.managed_by_container);
			m_managedByText = m_view.findViewById(R.id.managed_by_value);
			m_managementFeeContainer = m_view.findViewById(R.id.management_fee_container);
			m_managementFeeText = m_view.findViewById(R.id.management_fee_value);
			m_riskScoreContainer = m_view.findViewById(R.id.risk_score_container);
			m_riskScoreText = m_view.findViewById(R.id.risk_score_value);
			m_manageInvestment = m_view.findViewById(R.id.manage_investment);
			m_manageInvestment.setOnClickListener(v -> {
				// Opens the investment screen for the model id of the currently bound subsection.
				IAPortfolioUtils.openInvest(m_subsectionData.iaModelId());
			});
			m_contactAdvisor = m_view.findViewById(R.id.contact_advisor);
			m_loadPositionsButton = m_view.findViewById(R.id.load_positions);
			m_loadPositionsButton.setOnClickListener((v) -> onLoadPositions());
			m_scrollableHeaderContainer = m_view.findViewById(R.id.scrollable_header_container);
			m_fixedHeaderContainer = m_view.findViewById(R.id.fixed_header_container);
		}

		public void onLoadPositions() {
			// Flipping the flag alone changes nothing on screen; firing the table change rebinds
			// every row so heights, headers and the button label follow the new flag.
			getSubscription().toggleLoadPositions();
			((PartitionedPortfolioTableModel) getSubscription().model()).fireTableChanged();
		}

		@Override
		public void update(int position, BaseTableRow row) {
			// Saved before delegating so the value is in place for anything the base update
			// triggers.
			m_position = position;
			super.update(position, row);
		}

		@Override
		public void updateSubSection(PartitionedPortfolioRow.SubsectionData subsectionData) {
			super.updateSubSection(subsectionData);
			m_subsectionData = subsectionData;
			// The row is disabled while its subsection data is still loading.
			m_view.setEnabled(!subsectionData.isLoading());

			// A non-null model id shows the manage-investment button and hides contact-advisor; a
			// null id does the reverse.
			final boolean partial = BaseUtils.isNotNull(m_subsectionData.iaModelId());
			BaseUIUtil.visibleOrGone(m_manageInvestment, partial);
			BaseUIUtil.visibleOrGone(m_contactAdvisor, !partial);
			String upnl = m_subsectionData.unrealizedPnl();
			String upnlPct = m_subsectionData.unrealizedPnlPct();
			String pnl = m_subsectionData.pnl();
			String mv = m_subsectionData.mktVal();

			IAPartitionDataManager.IAPartitionData partitionData = getSubscription().partitionData();
			if (partitionData != null) {
				// The lookup is keyed by the logo view's hash code; a null bitmap hides the logo
				// until a later download refresh rebinds it.
				IAPartitionLogoLoader.INSTANCE.getCachedImage(partitionData.getIconURL(), m_partitionLogo.hashCode(), cachedBitmap -> {
					if (cachedBitmap == null) {
						m_partitionLogo.setVisibility(View.GONE);
					} else {
						m_partitionLogo.setImageBitmap(cachedBitmap);
						m_partitionLogo.setVisibility(View.VISIBLE);
					}
				});
				setTitle(partitionData.getName());
				// Each detail (manager, fee, risk score, position count, last rebalance) is shown
				// only when its value is non-null, and its container is hidden otherwise.
				if (BaseUtils.isNotNull(partitionData.getManagerName())) {
					m_managedByContainer.setVisibility(View.VISIBLE);
					m_managedByText.setText(partitionData.getManagerName());
				} else {
					m_managedByContainer.setVisibility(View.GONE);
				}
				if (BaseUtils.isNotNull(partitionData.getFee())) {
					m_managementFeeContainer.setVisibility(View.VISIBLE);
					m_managementFeeText.setText(partitionData.getFee());
				} else {
					m_managementFeeContainer.setVisibility(View.GONE);
				}
				if (BaseUtils.isNotNull(partitionData.getRiskScore())) {
					m_riskScoreContainer.setVisibility(View.VISIBLE);
					m_riskScoreText.setText(partitionData.getRiskScore());
				} else {
					m_riskScoreContainer.setVisibility(View.GONE);
				}
				if (BaseUtils.isNotNull(partitionData.getPositionCount())) {
					m_numberOfPositionsContainer.setVisibility(View.VISIBLE);
					m_numberOfPositionsText.setText(partitionData.getPositionCount());
				} else {
					m_numberOfPositionsContainer.setVisibility(View.GONE);
				}
				boolean showLastRebalance = BaseUtils.isNotNull(partitionData.getLastRebalance());
				UIUtil.visibleOrGone(m_lastRebalanceContainer, showLastRebalance);
				if (showLastRebalance) {
					m_lastRebalanceText.setText(partitionData.getLastRebalance());
				} else {
					m_lastRebalanceContainer.setVisibility(View.GONE);
				}
			} else {
				// Without partition data, the logo and all detail containers are hidden.
				m_partitionLogo.setVisibility(View.GONE);
				m_numberOfPositionsContainer.setVisibility(View.GONE);
				m_lastRebalanceContainer.setVisibility(View.GONE);
				m_managedByContainer.setVisibility(View.GONE);
				m_managementFeeContainer.setVisibility(View.GONE);
				m_riskScoreContainer.setVisibility(View.GONE);
			}

			// Profit-and-loss and market-value containers are only toggled by presence here; their
			// text is not set in this method.
			final boolean showPnl = BaseUtils.isNotNull(pnl);
			UIUtil.visibleOrGone(m_pnlContainer, showPnl);

			boolean showMv = BaseUtils.isNotNull(mv);
			UIUtil.visibleOrGone(m_mvContainer, showMv);

			final boolean showUpnl = BaseUtils.isNotNull(upnl);
			UIUtil.visibleOrGone(m_upnlContainer, showUpnl);
			if (showUpnl) {
				m_upnlText.setText(upnl);
				// Text color is derived from the value string itself, so gains and losses are
				// colored by the market color helper.
				int color = BaseUIUtil.getMarketTextColor(upnl, context());
				m_upnlText.setTextColor(color);
			}

			final boolean showUpnlPct = BaseUtils.isNotNull(upnlPct);
			UIUtil.visibleOrGone(m_upnlPctContainer, showUpnlPct);
			if (showUpnlPct) {
				m_upnlPctText.setText(upnlPct);
				int color = BaseUIUtil.getMarketTextColor(upnlPct, context());
				m_upnlPctText.setTextColor(color);
			}

			boolean loadPositionsVisible = getSubscription().isLoadPositionVisible();
			// Flag true gives the show label and hides both headers; flag false gives the hide
			// label and shows them, matching position rows that collapse only while the flag is
			// true.
			m_loadPositionsButton.setText(loadPositionsVisible ? R.string.IMPACT_SHOW_COMPONENT_POSITIONS : R.string.IMPACT_HIDE_COMPONENT_POSITIONS);
			BaseUIUtil.visibleOrGone(m_scrollableHeaderContainer, !loadPositionsVisible);
			BaseUIUtil.visibleOrGone(m_fixedHeaderContainer, !loadPositionsVisible);
		}

		@Override
		public void updateNoData(final boolean noData) {
			// While the flag is true the no-data state is forced off, so collapsed positions never
			// show an empty message.
			final boolean adjustedNoData = getSubscription().isLoadPositionVisible() ? false : noData;
			super.updateNoData(adjustedNoData);
		}

		@Override
		public View updatePartitionedPortfolioRow(final PartitionedPortfolioRow partitionedPortfolioRow, final PartitionedPortfolioRowType partitionedPortfolioRowType) {
			// With a row id of A and a selected id of B the row gets height 0 and null is returned
			// without calling the base method; a matching id wraps content and binds normally.
			boolean isSelectedPartition = BaseUtils.equals(partitionedPortfolioRow.subSectionData().id(), m_partitionId);
			m_view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, isSelectedPartition ? ViewGroup.LayoutParams.WRAP_CONTENT : 0));
			return isSelectedPartition ? super.updatePartitionedPortfolioRow(partitionedPortfolioRow, partitionedPortfolioRowType) : null;
		}

		@Override
		public boolean applyRowBackgroundFromSection() {
			// Subsection rows keep their own background instead of taking the section's.
			return false;
		}
	}

	public class ROPartitionedPortfolioTableModel<A extends PartitionedPortfolioAdapter> extends PartitionedPortfolioTableModel {
		public ROPartitionedPortfolioTableModel(final A adapter, final int linkId) {
			super(adapter, linkId, 0);
		}

		@Override
		public String loggerName() {
			// Logs under the base model's name.
			return "PartitionedPortfolioTableModel";
		}

		@Override
		public PartitionedPortfolioLogic createPartitionedPortfolioLogic(int partitionedPortfolioId, int positionId) {
			// Saved on the fragment so onViewCreatedGuarded can hand its subscription to this
			// logic.
			ReadOnlyPartitionFragment.this.m_logic = new IAPartitionedPortfolioLogic(this, partitionedPortfolioId, positionId, m_partitionId);
			return ReadOnlyPartitionFragment.this.m_logic;
		}
	}

	public class ROPartitionPositionRowViewHolder extends BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder {
		public ROPartitionPositionRowViewHolder(BasePartitionedPortfolioFragment.PartitionedPortfolioFragmentAdapter adapter, BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder fixedColumnRowViewHolder) {
			// The qualified super call is needed because the superclass is an inner class of the
			// adapter and needs an enclosing adapter instance.
			adapter.super(fixedColumnRowViewHolder);
		}

		@Override
		public void setupView(BaseTableRow row, int position) {
			super.setupView(row, position);
			// Flag true gives height 0, hiding the position row; flag false lets it wrap its
			// content.
			int height = getSubscription().isLoadPositionVisible() ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
			itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		}
	}
}
