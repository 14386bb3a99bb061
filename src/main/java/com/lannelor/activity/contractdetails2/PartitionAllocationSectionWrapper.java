/*
 * Builds a collapsible contract-details section for one partition allocation of a position, with a
 * colored bullet and the allocation's caption in the title row, and position figures and action
 * buttons in the body. update() is the entry point. It stores the record and tints the bullet,
 * then passes the same record and allocation to the compact PartitionedPositionOnlyWrapper (made
 * in init) and, only while expanded, to the inner PositionWrapper (made in onInflated).
 * PositionWrapper saves the allocation in the outer m_partitionAllocation field. Its click
 * handlers, exit strategy and P&L dialog read that field later, so they act on the allocation
 * shown last. Toggling expansion asks the helper to update partition allocations.
 */
package com.lannelor.activity.contractdetails2;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.activity.contractdetails.BasePositionWrapper;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.util.BaseUIUtil;

import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import portfolio.PartitionAllocation;
import portfolio.PositionUtils;

public class PartitionAllocationSectionWrapper extends BasePositionSectionWrapper {

    /**
     * Market-data fields this section needs; flags() hands back this shared instance.
     */
    public static final FlagsHolder MKT_FLAGS = new FlagsHolder(
            MktDataField.IS_PHYSICAL_DELIVERY_CONTRACT,
            MktDataField.EXTERNAL_POSITION_HOLDER,
            MktDataField.CONTRACT_CLARIFICATION_TYPE
    );

    /**
     * Compact position and daily P&L row. It is created in init(), and update() skips it while it
     * is still null.
     */
    public PartitionedPositionOnlyWrapper m_positionOnlyWrapper;
    /**
     * Detailed position view with action buttons. It is created in onInflated() and refreshed by
     * update() only while the section is expanded.
     */
    public PositionWrapper m_positionWrapper;

    /**
     * Allocation from the most recent PositionWrapper.update(); null before the first one. Click
     * handlers and the P&L dialog read it when they run, not when they are created.
     */
    public PartitionAllocation m_partitionAllocation;

    public View m_bullet;
    public TextView m_title;

    /**
     * Every instance uses the position section layout. The two factories below differ only in the
     * standalone flag they pass here.
     */
    public PartitionAllocationSectionWrapper(String title, ViewGroup parent, ICdSectionHelper helper, ContractInfo ci,
                                              boolean standalone) {
        super(title, parent, helper, ci, R.layout.contract_details_section_position, "", standalone);
    }

    public static PartitionAllocationSectionWrapper createStandalonePartitionAllocationSectionWrapper(String title, ViewGroup parent,
                                                                                                      ICdSectionHelper helper,
                                                                                                      ContractInfo ci
    ) {
        return new PartitionAllocationSectionWrapper(title, parent, helper, ci, true);
    }

    public static PartitionAllocationSectionWrapper createNestedPartitionAllocationSectionWrapper(String title, ViewGroup parent,
                                                                                                  ICdSectionHelper helper,
                                                                                                  ContractInfo ci
    ) {
        return new PartitionAllocationSectionWrapper(title, parent, helper, ci, false);
    }

    @Override
    public void init(Object data) {
        // The data argument is ignored; the compact wrapper binds to views under the section root.
        m_positionOnlyWrapper = new PartitionedPositionOnlyWrapper(sectionRoot());
    }

    @Override
    public View initTitle(String title) {
        final View root = super.initTitle(title);

        // The position-value layout is inflated with the extra container as parent, so it is
        // attached beside the title and the title row can show values too.
        final ViewGroup titleExtraContainer = (ViewGroup) root.findViewById(R.id.sectionTitleExtraContainer);
        final LayoutInflater inflater = LayoutInflater.from(root.getContext());
        inflater.inflate(R.layout.contract_details_section_position_value, titleExtraContainer);

        m_bullet = root.findViewById(R.id.bullet);
        // The bullet is hidden by default in this layout and made visible here; update() tints its
        // background with the allocation color.
        m_bullet.setVisibility(View.VISIBLE);

        m_title = (TextView) root.findViewById(R.id.sectionTitle);
        return root;
    }

    @Override
    public void onInflated() {
        super.onInflated();

        // Built only after inflation because it looks up views under the section root; update()
        // relies on it existing whenever the section is expanded.
        m_positionWrapper = new PositionWrapper(sectionRoot(), helper());
    }

    public void update(Record record, PartitionAllocation part2) {
        record(record);

        // A null color leaves the bullet with whatever tint it had before. A value such as
        // "#FF8800" is parsed by Color.parseColor, which throws for strings it cannot read.
        String positionColor = part2.color();
        if (positionColor != null) {
            Drawable d = m_bullet.getBackground();
            if (d != null) {
                // SRC_ATOP paints the color only over the drawable's existing pixels, so the
                // bullet keeps its shape and takes the new color.
                d.setColorFilter(new PorterDuffColorFilter(Color.parseColor(positionColor), PorterDuff.Mode.SRC_ATOP));
            }
        }
        m_title.setText(part2.caption());

        updateZigzagTooltip();

        // The show mode is computed once and shared by both wrappers, so the compact and detailed
        // views format market data the same way.
        int mktDataShowMode = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false);

        // A collapsed section skips the detailed refresh, so its contents are only current after
        // an update() made while expanded.
        if (isExpanded()) {
            m_positionWrapper.update(record, part2, mktDataShowMode);
        }

        if(m_positionOnlyWrapper != null)
            m_positionOnlyWrapper.update(record, part2, mktDataShowMode);
    }

    @Override
    public void setExpandedInt(boolean expanded) {
        super.setExpandedInt(expanded);

        // Runs after the base class has applied the new expanded state, so the helper's refresh
        // sees that state.
        helper().updatePartitionAllocations();
    }

    @Override
    public FlagsHolder flags() {
        return MKT_FLAGS;
    }

    @Override
    public BaseCDSectionSubscription getSectionSubscription(ICdSectionHelper helper) {
        // This section has no subscription of its own; all data comes in through update().
        return null;
    }

    /**
     * Inner class, so it shares the outer m_partitionAllocation. Its buttons are built once and
     * placed into the button adapter's slots on each update.
     */
    public class PositionWrapper extends BasePositionWrapper {
        public final Button m_btnClosePosition;
        public final Button m_buttonRollPosition;
        public final Button m_exerciseBtn;
        public final Button m_deliveryIntentBtn;
        public final Button m_exchangeButton;

        public final int m_sellColor;
        public final int m_buyColor;

        public PositionWrapper(View root, ICdSectionHelper helper) {
            super(root, helper);

            // Inflated with no parent, so the button is not attached to any layout until the
            // button adapter places it.
            m_btnClosePosition = (Button) helper.getLayoutInflater()
                    .inflate(R.layout.contract_details_section_position_button, null);
            m_btnClosePosition.setText(R.string.CLOSE_POSITION_);
            // The lambda reads m_partitionAllocation when clicked, so the order targets the
            // allocation from the latest update.
            m_btnClosePosition.setOnClickListener(view -> helper.createOrder('B', true, m_partitionAllocation));

            m_buttonRollPosition = (Button) helper.getLayoutInflater()
                    .inflate(R.layout.contract_details_section_position_button, null);
            m_buttonRollPosition.setText(R.string.ROLL_POSITION);
            m_buttonRollPosition.setOnClickListener(view -> helper().rollPosition());

            m_exerciseBtn = (Button) helper.getLayoutInflater()
                    .inflate(R.layout.contract_details_section_position_button, null);
            m_exerciseBtn.setText(R.string.EXERCISE_LAPSE_SHORT);
            m_exerciseBtn.setOnClickListener(view -> helper().exerciseOption());

            m_deliveryIntentBtn = (Button) helper.getLayoutInflater()
                    .inflate(R.layout.contract_details_section_position_button, null);
            m_deliveryIntentBtn.setText(R.string.DELIVERY);
            m_deliveryIntentBtn.setOnClickListener(view -> helper().onDeliveryIntent());

            m_exchangeButton = (Button) helper.getLayoutInflater()
                    .inflate(R.layout.contract_details_section_position_button, null);
            m_exchangeButton.setText(R.string.EXCHANGE_POSITION);
            m_exchangeButton.setOnClickListener(view -> helper().onExchangePosition());

            // Theme colors used for the close and roll button text in setPositionAndColors.
            m_buyColor = BaseUIUtil.getColorFromTheme(root.getContext(), R.attr.buy_blue_100);
            m_sellColor = BaseUIUtil.getColorFromTheme(root.getContext(), R.attr.common_red_100);
        }

        @Override
        public void onExitStrategy() {
            helper().exitStrategy(m_partitionAllocation.id());
        }

        @Override
        public TwsBottomSheetDialogFragment createPnlDialog(String fieldId, String conidExch) {
            // Passes the allocation's account, so the P&L explanation is requested for that
            // account rather than only for the contract.
            return PnLComputationBottomSheetFragment.newInstance(fieldId, conidExch, m_partitionAllocation.account());
        }

        public void update(Record record, PartitionAllocation partitionAllocation, int mktDataShowMode) {
            m_partitionAllocation = partitionAllocation;
            // Bonds show the allocation's formatted position; every other security type shows the
            // raw pos string.
            String pos = SecType.isBond(SecType.get(record.secType())) ?
                    partitionAllocation.formattedPosition() : partitionAllocation.pos();
            String avgCost = partitionAllocation.averagePrice();
            String marketValue = partitionAllocation.mktVal();
            String unrealizedPnL = partitionAllocation.formattedUnrealizedPnl();
            String costBasis = partitionAllocation.costBas();
            String realizedPnL = partitionAllocation.realizedPnl();
            // When contract P&L is not allowed, the daily P&L is passed as an empty string instead
            // of the allocation's value.
            update(record, mktDataShowMode, pos, avgCost, marketValue, Client.instance().allowContractPnl() ? partitionAllocation.dailyPnl() : "", unrealizedPnL, costBasis, realizedPnL);
            boolean hasClosePositionButton = partitionAllocation.closeable();
            // Each update sets every slot used here, to a button or to null, according to this
            // allocation and record; the first argument picks the slot.
            buttonAdapter().addButton(4, hasClosePositionButton ? m_btnClosePosition : null);
            boolean hasRoll = SecType.isOptionOrFOP(SecType.get(record.secType())) && Control.instance().allowedFeatures().allowOptionRoll();
            buttonAdapter().addButton(2, hasRoll ? m_buttonRollPosition : null);
            boolean hasExercise = PositionUtils.exercisable(record);
            buttonAdapter().addButton(3, hasExercise ? m_exerciseBtn : null);
            // The exit-strategy button, inherited from the base wrapper, needs both a closeable
            // allocation and PositionUtils approval for the record.
            buttonAdapter().addButton(5, hasClosePositionButton && PositionUtils.isExitStrategyAvailable(record) ? m_exitStrategyBtn : null);
            buttonAdapter().addButton(6, physicalDeliverable(record) ? m_deliveryIntentBtn : null);
            buttonAdapter().addButton(8, PositionUtils.isFundSwapAllowed(m_record) ? m_exchangeButton : null);
        }

        @Override
        public void setPositionAndColors(String pos, boolean hasPositionContext) {
            super.setPositionAndColors(pos, hasPositionContext);

            // A leading minus marks a short position. "-100" gives the close and roll buttons the
            // buy color, while "100" or a null position gives them the sell color.
            boolean isNegative = pos != null && pos.startsWith("-");
            int rhs = isNegative ? m_buyColor : m_sellColor;
            m_btnClosePosition.setTextColor(rhs);
            m_buttonRollPosition.setTextColor(rhs);
        }
    }
}
