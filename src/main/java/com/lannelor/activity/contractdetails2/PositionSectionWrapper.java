/*
 * Builds a contract-details section showing the user's position in the contract, with a row of
 * action buttons. init hides the section and builds two market-data field sets, a full one for the
 * expanded state and a smaller one for the collapsed state; flags() picks between them by
 * expansion state. onInflated creates the inner PositionWrapper. onRecordChangedInUI and destroy
 * both use that wrapper, so it must run first. Each record update stores the record, decides
 * visibility, sets the title text, and, when the section is expanded, lets PositionWrapper refill
 * its numbered button slots.
 */
package com.lannelor.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.contractdetails.BasePositionOnlyWrapper;
import com.lannelor.activity.contractdetails.BasePositionWrapper;
import com.lannelor.activity.contractdetails.CloseSideBottomSheet;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.connection.util.BaseUtils;

import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import portfolio.PositionUtils;

import utils.S;

public class PositionSectionWrapper extends BasePositionSectionWrapper {
	
	public static CdSectionWrapperId ID = CdSectionWrapperId.POSITION;
	
	/**
	 * Fields requested while the section is expanded. init starts a per-instance holder from this
	 * set and then adds the position and feature-dependent fields to it.
	 */
	public static final FlagsHolder FLAGS = new FlagsHolder(
		MktDataField.MARKET_VALUE,
		MktDataField.AVERAGE_PRICE,
		MktDataField.COST_BASIS,
		MktDataField.FORMATTED_UNREALIZED_PNL,
		MktDataField.REALIZED_PNL,
		MktDataField.EXIT_STRATEGY_TOOL_AVAILABILITY,
		MktDataField.CURRENCY,
		MktDataField.EXTERNAL_POSITION_HOLDER,
		MktDataField.CONTRACT_CLARIFICATION_TYPE,
		MktDataField.IS_EVENT_TRADING);
	/**
	 * The collapsed set starts with only the external position holder. init then adds the position
	 * field and the same optional fields as the full set.
	 */
	public static final FlagsHolder COLLAPSED_FLAGS = new FlagsHolder(MktDataField.EXTERNAL_POSITION_HOLDER);

	public BasePositionOnlyWrapper m_positionOnlyWrapper;
	public PositionWrapper         m_positionWrapper;
	public FlagsHolder             m_flags;
	public FlagsHolder             m_collapsedFlags;
	public TextView                m_title;

	@Override
	public FlagsHolder flags() { return isExpanded() ? m_flags : m_collapsedFlags; }

	public PositionSectionWrapper(ViewGroup sectionsLayout, ICdSectionHelper helper, ContractInfo contractInfo, boolean defaultExpanded) {
		super(ID.id(), sectionsLayout, helper, contractInfo, R.layout.contract_details_section_position, L.getString(ID.captionId()), defaultExpanded);
	}
	
	@Override
	public void init(@Nullable Object secTypeObject) {
		// The section stays hidden until updateSectionVisibilityIfNeeded finds a reason to show
		// it.
		View view = sectionRoot();
		view.setVisibility(View.GONE);
		m_positionOnlyWrapper = new BasePositionOnlyWrapper(view);
		// Per-instance holders are built from the static sets, and every addition below goes to
		// these instances.
		m_collapsedFlags = new FlagsHolder(COLLAPSED_FLAGS);
		m_flags = new FlagsHolder(FLAGS);
		// Bonds request FORMATTED_POSITION; every other security type requests POSITION instead.
		if (SecType.isBond(SecType.get(contractInfo().secType()))) {
			m_collapsedFlags.add(MktDataField.FORMATTED_POSITION);
			m_flags.add(MktDataField.FORMATTED_POSITION);
		} else {
			m_collapsedFlags.add(MktDataField.POSITION);
			m_flags.add(MktDataField.POSITION);
		}
	
		// Each optional field is added to both sets, so it keeps arriving while the section is
		// collapsed.
		if (Client.instance().allowContractPnl()) {
			m_collapsedFlags.add(MktDataField.DAILY_PNL);
			m_flags.add(MktDataField.DAILY_PNL);
		}
		if (Control.instance().allowedFeatures().allowPositionContext()) {
			m_collapsedFlags.add(MktDataField.POSITION_CONTEXT);
			m_flags.add(MktDataField.POSITION_CONTEXT);
		}
		if (Control.instance().allowedFeatures().allowShowPositionContext()) {
			m_collapsedFlags.add(MktDataField.SHOW_POSITION_CONTEXT);
			m_flags.add(MktDataField.SHOW_POSITION_CONTEXT);
		}
		if (Control.instance().allowedFeatures().allowPhysicalDelivery()) {
			m_collapsedFlags.add(MktDataField.IS_PHYSICAL_DELIVERY_CONTRACT);
			m_flags.add(MktDataField.IS_PHYSICAL_DELIVERY_CONTRACT);
		}
	}

	@Override
	public View initTitle(String title) {
		View view = super.initTitle(title);
		m_title = view.findViewById(R.id.sectionTitle);
		ViewGroup container = view.findViewById(R.id.sectionTitleExtraContainer);
		// Passing the container as root attaches the inflated position-value layout into the
		// title's extra area.
		LayoutInflater.from(view.getContext()).inflate(R.layout.contract_details_section_position_value, container);
		return view;
	}

	@Override
	public void onInflated() {
		super.onInflated();
		m_positionWrapper = new PositionWrapper(sectionRoot(), helper());
	}

	@Override
	public void onRecordChangedInUI(Record r) {
		record(r);
		// A hidden section returns here, skipping the title and both wrappers.
		if (updateSectionVisibilityIfNeeded(r)) {
			return;
		}
		// showMode is computed once and shared by both wrappers.
		int showMode = BaseUIUtil.getMktDataShowMode(r, r.getExchangeOrListingExchange(), false);
		m_title.setText(r.supportsPhysicalDelivery()
				? R.string.POSITION_DELIVERY
				: R.string.POSITION);
        // Only the expanded section updates the button wrapper. The position-only wrapper below is
        // updated in both states.
        if (isExpanded()) {
			m_positionWrapper.update(r, showMode);
		}

		if (m_positionOnlyWrapper != null) {
            m_positionOnlyWrapper.update(r, showMode);
        }
		updateZigzagTooltip();
	}

	public final boolean updateSectionVisibilityIfNeeded(Record record) {
		final String position = BasePositionOnlyWrapper.getPositionStr(record);
		// The section is visible when the contract is physically deliverable and the section is
		// expandable. It is also visible when the position is non-zero and the record does not
		// support a partitioned portfolio. For example, a position of "0" on a non-deliverable
		// contract gives shouldBeGone true, and the section is hidden.
		boolean visibilityRequired = (physicalDeliverable(record) && expandable()) || (PositionUtils.positionNotZero(position) && !ContractDetailsActivity2.supportPartitionedPortfolio(record));
		boolean shouldBeGone = !visibilityRequired;
		// setVisibility is called only when the state actually changes.
		if (sectionRoot().getVisibility() != (shouldBeGone? View.GONE: View.VISIBLE)) {
			sectionRoot().setVisibility(shouldBeGone ? View.GONE : View.VISIBLE);
		}
		// Returns true when the section is hidden, which tells onRecordChangedInUI to stop.
		return shouldBeGone;
	}
	
	@Override
	public void destroy() {
		// The inner wrapper is torn down before the section's own teardown in super.destroy().
		m_positionWrapper.destroy();
		super.destroy();
	}
	
	/**
	 * Creates the position action buttons and places each one into a numbered slot of
	 * buttonAdapter(). null is passed for a slot when its button should not be offered.
	 */
	public class PositionWrapper extends BasePositionWrapper {

		public Button m_btnClosePosition;
		public Button m_btnCloseSide;

		public CloseSideBottomSheet m_closeSideBottomSheet;

		public Button m_buttonRollPosition;
		public Button m_exerciseBtn;
		public final Button m_deliveryIntentBtn;
		public final Button m_exchangePositionButton;
		public final int m_defaultColor;
		public final int m_buyColor;
		public final int m_sellColor;

		public PositionWrapper(View parentView, ICdSectionHelper helper) {
			super(parentView, helper);
			m_btnClosePosition = createActionButton(helper,
					R.layout.contract_details_section_position_button,
					R.string.CLOSE_POSITION_,
					v -> helper.createOrder('B', true, null)); //close position

			m_btnCloseSide = createActionButton(helper,
					R.layout.contract_details_section_position_button,
					R.string.CLOSE_SIDE,
					v -> {
						// m_closeSideBottomSheet stays non-null while the sheet is showing, so
						// repeated taps do not open a second sheet.
						if (m_closeSideBottomSheet == null) {
							m_closeSideBottomSheet = new CloseSideBottomSheet();
							m_closeSideBottomSheet.show(helper.getSupportFragmentManager(),
									"close_side");                        // bottom sheet can be shown
						} else {
							S.warning("CloseSideBottomSheet show is skipped because it is already shown. Possible FastClicks.");
						}
					});
			// On the dismiss result the field is reset to null, so the next tap can show the sheet
			// again. The listener is tied to the activity's lifecycle, and the cast requires
			// helper to be a BaseActivity.
			helper.getSupportFragmentManager().setFragmentResultListener("CloseSideBottomSheet.DISMISS_REQUEST_ID", (BaseActivity) helper, (s, bundle) -> m_closeSideBottomSheet = null);					// "dismiss" event listener of bottom sheet

			m_buttonRollPosition = createActionButton(helper,
					R.layout.contract_details_section_position_button,
					R.string.ROLL_POSITION,
					v -> PositionSectionWrapper.this.helper().rollPosition()); //roll position

			//exercise / lapse button
			m_exerciseBtn = createActionButton(helper,
					R.layout.contract_details_section_position_button,
					R.string.EXERCISE_LAPSE_SHORT,
					v -> PositionSectionWrapper.this.helper().exerciseOption());
			// Slots 3, 6 and 8 get an initial state from m_record here; setPositionAndColors sets
			// them again on later updates.
			buttonAdapter().addButton(3, PositionUtils.exercisable(m_record) ? m_exerciseBtn : null); //exercise/lapse

			m_deliveryIntentBtn = createActionButton(helper,
					R.layout.contract_details_section_position_button,
					R.string.DELIVERY,
					v -> PositionSectionWrapper.this.helper().onDeliveryIntent());
			buttonAdapter().addButton(6, PositionSectionWrapper.this.physicalDeliverable(m_record) ? m_deliveryIntentBtn : null);
			//Exchange position Button
			m_exchangePositionButton = createActionButton(helper,
					R.layout.contract_details_section_position_button,
					R.string.EXCHANGE_POSITION,
					v -> PositionSectionWrapper.this.helper().onExchangePosition());
			buttonAdapter().addButton(8, PositionUtils.isFundSwapAllowed(m_record) ? m_exchangePositionButton : null);
			m_defaultColor = BaseUIUtil.getColorFromTheme(parentView.getContext(), R.attr.secondary_text);
			m_buyColor = BaseUIUtil.getColorFromTheme(parentView.getContext(), R.attr.buy_blue_100);
			m_sellColor = BaseUIUtil.getColorFromTheme(parentView.getContext(), R.attr.common_red_100);
		}

		public final Button createActionButton(ICdSectionHelper helper,
		                                  int layoutId,
		                                  int textId,
		                                  View.OnClickListener clickListener) {
			// With a null root the button is not attached to any parent; the button adapter places
			// it.
			Button button = (Button) helper.getLayoutInflater().inflate(layoutId, null);
			button.setText(textId);
			button.setOnClickListener(clickListener);
			return button;
		}

		@Override public void onExitStrategy() { PositionSectionWrapper.this.helper().exitStrategy(null); }

		@Override
		public void update(Record record, int showMode) {
			super.update(record, showMode);

			// A non-null partial-close combo position offers Close side in slot 1.
			// setPositionAndColors also writes slot 1, based on canClosePosition.
			boolean comboTrade = BaseUtils.isNotNull(record.partialCloseComboPosition());

			//Close side is offered when a partially closable combo position exists
			buttonAdapter().addButton(1, comboTrade ? m_btnCloseSide : null); //close side
		}

		@Override
		public void setPositionAndColors(String position, boolean isClosingChild) {
			super.setPositionAndColors(position, isClosingChild);

			boolean allowButtons = m_record != null && m_record.canClosePosition();
			// A short position is recognised by a leading "-" in the position string. When closing
			// is not allowed the default color is used. A long position gets the sell color and a
			// short one the buy color; for example "-5" yields m_buyColor.
			boolean shortTrade = position != null && position.startsWith("-");

			// Get appropriate button color, default color when closing isn't allowed
			final int buttonColor;
			if (!allowButtons) {
				buttonColor = m_defaultColor;
			} else if (!shortTrade) {
				buttonColor = m_sellColor;
			} else {
				buttonColor = m_buyColor;
			}

			//Close actions are hidden for contracts in Event Trading
			if (m_record != null && m_record.isEventTrading()) {
				return;
			}

			m_btnClosePosition.setTextColor(buttonColor);
			buttonAdapter().addButton(4, allowButtons ? m_btnClosePosition : null);

			m_btnCloseSide.setTextColor(buttonColor);
			buttonAdapter().addButton(1, allowButtons ? m_btnCloseSide : null);

			m_buttonRollPosition.setTextColor(buttonColor);
			buttonAdapter().addButton(2, ContractDetailsUtils.allowOptionRoll(m_record) ? m_buttonRollPosition : null);

			buttonAdapter().addButton(3, PositionUtils.exercisable(m_record) ? m_exerciseBtn : null); //exercise/lapse
			buttonAdapter().addButton(6, PositionSectionWrapper.this.physicalDeliverable(m_record) ? m_deliveryIntentBtn : null);
			buttonAdapter().addButton(8, PositionUtils.isFundSwapAllowed(m_record) ? m_exchangePositionButton : null);
			//exit strategy button
			if (!Control.instance().isAccountChangePending()) {
				boolean isClosable = m_record.canClosePosition();
				// The exit-strategy button needs the position to be closable and an exit strategy
				// to be available; otherwise slot 5 gets null.
				buttonAdapter().addButton(5, isClosable && PositionUtils.isExitStrategyAvailable(m_record) ? m_exitStrategyBtn : null); //exit strategy
			} else {
				S.warning("onRecordChanged ignored - AccountChangePending");
			}
		}
	}

}
