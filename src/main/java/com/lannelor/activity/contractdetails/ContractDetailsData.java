/*
 * Holds the state a contract details screen builds from its launch extras: the selected contract,
 * the Record chosen for it, its SecType and event-trading flag, and a RecordListener attached
 * later. The constructors chain from Intent to Bundle to the two-argument form. That form picks
 * the record, attaches placeholder contract details when the record has none, and applies chart
 * periods from the extras. The title and symbol come from the record first and fall back to the
 * parcelled ContractInfo. Static helpers answer user and feature questions through the Client and
 * ContractDetailsActivity2.control() accessors.
 */
package com.lannelor.activity.contractdetails;

import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.contractdetails2.BaseContractDetailsSubscription;
import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.handydsa.Client;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.md.IRecordListenableWithFlags;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ContractDetails;
import contract.ContractDetailsOpenLogic;
import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public class ContractDetailsData   {
	/**
	 * Groups the quote, size, range, trade-ability, chart, description, PnL and yield fields into
	 * one FlagsHolder, for requesting a contract's base market data in one set.
	 */
	public static final FlagsHolder BASE_MARKET_DATA_FLAGS = new FlagsHolder(
			  MktDataField.SEC_TYPE
			, MktDataField.LAST_PRICE
			, MktDataField.CHANGE_PRICE
			, MktDataField.CHANGE_PERCENT
			, MktDataField.BID_SIZE
			, MktDataField.BID_PRICE
			, MktDataField.ASK_SIZE
			, MktDataField.ASK_PRICE
			, MktDataField.HIGH
			, MktDataField.LOW
			, MktDataField.MARK_PRICE
			, MktDataField.MID_PRICE
			, MktDataField.CAN_BE_TRADED
			, MktDataField.CAN_CLOSE_POSITION
			, MktDataField.MARKET_DATA_AVAILABILITY
			, MktDataField.LISTING_EXCHANGE
			, MktDataField.SYMBOL
			, MktDataField.AVAILABLE_CHART_PERIODS
			, MktDataField.RESTRICT_CHART
			, MktDataField.WIDE_PRICE_ATTRIBUTES
			, MktDataField.PRICE_RENDIRING_HINT
			, MktDataField.CONTRACT_DESCRIPTION_1
			, MktDataField.CONTRACT_DESCRIPTION_2
			, MktDataField.CONTRACT_DESCRIPTION_4
			, MktDataField.IS_ZERO_COMMISSION_SECURITY
			, MktDataField.ALLOW_IN_CONDITIONAL_ORDERS
			, MktDataField.SWAP_ALLOWED
			, MktDataField.REALIZED_PNL
			, MktDataField.LAST_SIZE
			, MktDataField.DIRECTED_EXCHANGE
			, MktDataField.IS_EVENT_TRADING
			, MktDataField.US_OVERNIGHT_TRADING
			, MktDataField.YIELD_ASK
			, MktDataField.YIELD_BID
			, MktDataField.LAST_YIELD
	);
	// ----------
	public static Client client() {
		return Client.instance();
	}
	public static boolean isFreeUser() {
		return client().isFreeUser();
	}
	public static boolean isBondDataAllowed(final String secType) {
		// True only when bond trading is an allowed feature and the given sec type key matches
		// BOND; if either check fails the result is false.
		return ContractDetailsActivity2.control().allowedFeatures().allowBondTrading() && SecType.BOND.keyEquals(secType);
	}
	// --------------------
	public ContractDetailsData(final Intent intent) {
		this(intent.getExtras());
	}
	// --------------------
	public ContractDetailsData(final Bundle extras) {
		// The choice of record source defaults to ContractDetailsOpenLogic's setting.
		this(extras, ContractDetailsOpenLogic.useNonbackoutPositionContext());
	}
	// --------------------
	public ContractDetailsData(final Bundle extras, final boolean nonbackoutPositionContext) {
		// contractInfo
		m_data = ContractSelectedParcelable.getFromBundle(extras);
		// The ContractInfo is read once from the parcelled selection; later changes to the record
		// do not update it.
		m_contractInfo = m_data.contractInfo();

		// record
		if (nonbackoutPositionContext) {
			// In the non-backout context the record carried by the selection is used; the else
			// branch asks Control for the record keyed by the selection's conid and exchange.
			m_record = m_data.getNonBackoutRecord();
		} else {
			m_record = Control.instance().getRecord(m_data.getConidExch());
		}

		// When the record has no contract details yet, a minimal ContractDetails holding only the
		// symbol, listing exchange and sec type from the ContractInfo is attached. This changes
		// the Record itself, so every other holder of that record sees the placeholder too.
		if (m_record.contractDetails() == null) {
			m_record.contractDetails(new ContractDetails(
					  null
					, m_contractInfo.symbol()
					, null
					, m_contractInfo.listingExchange()
					, m_contractInfo.secType()
					, null
			));
		}

		// openSecType
		m_secType = SecType.get(m_record.secType());

		// chartCapabilities
		String chartCapabilities = extras.getString("com.lannelor.contractdetails.availableChartPeriods");
		// Chart periods from the extras replace the record's only when BaseUtils.isNotNull accepts
		// the string; otherwise the record keeps its own.
		if (BaseUtils.isNotNull(chartCapabilities)) {
			m_record.setChartCapabilities(chartCapabilities);
		}

		// isEventTrading
		m_isEventTrading = m_record.isEventTrading();
	}
	// --------------------
	public boolean canTrade() {
		// Free users can never trade; otherwise the current SecType decides from the record, and
		// the setter may have replaced that SecType.
		return !isFreeUser() && secType().isTradeable(record());
	}
	// --------------------
	public boolean isCombo() {
		return secType().isCombo();
	}
	// --------------------
	public void initRecordListener(
			  final BaseContractDetailsSubscription subscription
			, final IRecordListenableWithFlags flags
	) {
		// Takes effect only on the first call per instance. It adopts the subscription's existing
		// listener, and only when the subscription has none does it create one on the given flags
		// and store it back. A later instance sharing that subscription therefore reuses the
		// listener, and its flags argument has no effect.
		if (m_recordListener == null) {
			m_recordListener = subscription.recordListener();
			if (m_recordListener == null) {
				m_recordListener = new RecordListener();
				m_recordListener.listenableWithFlags(flags);
				subscription.recordListener(m_recordListener);
			}
		}
	}
	// --------------------
	public void updateFromRecord() {
		// Copies the record's current values into the quote item carried by the selection.
		m_data.quoteItem().updateFromRecord(m_record);
	}
	// --------------------
	public CharSequence getTitle() {
		// title
		final String secType = m_record.secType();
		String desc = BaseUIUtil.getDescription(m_record.contractDescription1(), secType);
		// If the record's first description line gives nothing, the ContractInfo's description is
		// used, or an empty string when there is no ContractInfo.
		if (BaseUtils.isNull(desc)) {
			final ContractInfo contractInfo = (m_data != null) ? m_data.contractInfo() : null;
			desc = (contractInfo != null) ? BaseUIUtil.getDescription(contractInfo) : "";
		}

		// The final text combines record fields with getSymbol's result and the description chosen
		// above.
		return ContractInfo.getDescription(
				m_record.conidExchObj(),
				secType,
				getSymbol(),        // symbol
				desc,   // description 1
				m_record.contractDescription2(),
				m_record.contractDescription4(),
				m_record.companyName(),
				m_record.isEventTrading());
	}
	// --------------------
	public String getSymbol() {
		String symbol = null;
		final ContractDetails contractDetails = m_record.contractDetails();
		if (contractDetails != null) {
			symbol = contractDetails.underlying();
		}
		// Missing details or a null underlying fall back to the selected contract's symbol, so the
		// result is null only when that symbol is null too.
		if (symbol == null) {
			symbol = m_data.contractInfo().symbol();
		};
		return symbol;
	}
	// --------------------
	public ContractInfo contractInfo() {
		return m_contractInfo;
	}
	// --------------------
	public ContractSelectedParcelable data() {
		return m_data;
	}
	// --------------------
	public boolean isEventTrading() {
		// Returns the value captured at construction, while getTitle reads the record's flag each
		// time; the two can differ once the record changes.
		return m_isEventTrading;
	}
	// --------------------
	public Record record() {
		return m_record;
	}
	// --------------------
	public SecType secType() {
		return m_secType;
	}
	// --------------------
	public void secType(final SecType secType) {
		// Replaces the type used by canTrade and isCombo; the record's own sec type is left
		// unchanged.
		m_secType = secType;
	}

	// core fields
	public final ContractSelectedParcelable m_data;
	public final ContractInfo m_contractInfo;
	/**
	 * The record reference is fixed at construction, but its contents are changed in place, as the
	 * constructor does for chart periods and contract details.
	 */
	public final Record m_record;
	// types
	public SecType m_secType;
	public boolean m_isEventTrading;
	// recordListener
	public RecordListener m_recordListener;
}
