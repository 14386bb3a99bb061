package com.lannelor.activity.quotes;

import amc.persistent.QuotePersistentItem;

import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.connection.util.BaseUtils;

import contract.ContractDetailsOpenLogic;

import control.Control;
import control.IRecordListener;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

/**
 * Receives market data records for the quote rows of one adapter. The outer listener handles the
 * real time subscription. The inner one from getSnapshotListener() handles one-off snapshot
 * requests. Both do nothing while no adapter is attached.
 */
public final class RecordListener implements IRecordListener {

	/** No subscription to real time data for snapshot quotes */
	public static final FlagsHolder SNAPSHOT_MKT_FIELDS;

	static {
		SNAPSHOT_MKT_FIELDS = new FlagsHolder(
				MktDataField.LISTING_EXCHANGE, // for mapping with existing records
				MktDataField.SYMBOL, // for display upon initial load, and for mapping with existing records
				MktDataField.SEC_TYPE, // for sorting
				MktDataField.COMPANY_NAME, // for sorting with Contract Name sort setting
				MktDataField.AVAILABLE_CHART_PERIODS,// chart is started immediately from QD
				MktDataField.CONTRACT_DESCRIPTION_1, // name/type/expire
				MktDataField.CONTRACT_DESCRIPTION_2,
				MktDataField.CONTRACT_DESCRIPTION_4,
				MktDataField.IS_EVENT_TRADING); // is needed for 'Place Order' functionality
	}

	/** Real time data subscription fields */
	public static final FlagsHolder CONSTANT_MKT_FIELDS;

	static {
		CONSTANT_MKT_FIELDS = new FlagsHolder(
				MktDataField.LISTING_EXCHANGE,
				MktDataField.SYMBOL, // for Place Order screen
				MktDataField.COMPANY_NAME, // For trade state circles
				MktDataField.CONTRACT_DESCRIPTION_1, // name/type/expire
				MktDataField.CONTRACT_DESCRIPTION_2,
				MktDataField.AVAILABLE_CHART_PERIODS,// chart is started immediately from QD
				MktDataField.SEC_TYPE, // trade state circles
				MktDataField.LAST_PRICE, // classify static and dynamic data by field id
				MktDataField.WIDE_PRICE_ATTRIBUTES, // order relevant
				MktDataField.PRICE_RENDIRING_HINT, // order relevant
				MktDataField.CONTRACT_DESCRIPTION_4, // total quantity display - not in CDTO
				MktDataField.COMBO_CAPABILITIES, // for combos
				MktDataField.CONTRACT_RESEARCH_CAPABILITY, // for display of Research button
				MktDataField.DIVIDEND_YIELD, // corresponds display of dividend column
				MktDataField.EXTERNAL_POSITION_HOLDER,
				MktDataField.CONTRACT_CLARIFICATION_TYPE,
				MktDataField.CURRENCY,
				MktDataField.DIRECTED_EXCHANGE,
				MktDataField.CAN_BE_TRADED,
				MktDataField.HAS_TRADING_PERMISSION,
				MktDataField.IS_EVENT_TRADING); // event trading
	}

	/**
	 * Backup column flags, filled by backupMktDataFlag(). flags() reads it while m_adapter is
	 * null. It is only ever appended to, so repeated backups can add duplicate entries.
	 */
	public final List m_mktDataFlag = new ArrayList();
	public QuotesAdapter m_adapter;
	public IRecordListener m_snapshotListener;

	public RecordListener(final QuotesAdapter adapter) {
		m_adapter = adapter;

		// The snapshot listener reads m_adapter at call time, not at construction. A later
		// adapter(...) call therefore also redirects snapshot data.
		m_snapshotListener = new IRecordListener() {
			@Override
			public FlagsHolder flags() {
				// Start from a fresh copy so the addAll below never grows the shared static
				// SNAPSHOT_MKT_FIELDS.
				FlagsHolder flagsHolder = new FlagsHolder(SNAPSHOT_MKT_FIELDS); // copy the original field list
				flagsHolder.addAll(m_adapter == null
						// when updating subscription before wiring the model after a page swipe
						// use the backup list of column field
						? m_mktDataFlag
						// effectively returns the list of fields which are necessary to display currently
						// selected columns (both general and this page's position ones)
						: m_adapter.getSuperColumnsSnapshotMktDataField());
				return flagsHolder;
			}

			@Override
			public void onRecordChanged(final Record record) {
				// Read the field into a local once. A concurrent adapter(null) then cannot null it
				// between the check and the use inside the Runnable.
				final QuotesAdapter adapter = m_adapter;
				if (adapter != null) {
					// Record callbacks can arrive off the UI thread. Row and adapter changes are
					// posted to the UI thread.
					adapter.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final Iterable<QuotesTableRow> snapshotCandidates = (List) adapter.rows();

							/*
							 * here there is danger to begin snapshot update into a table row, where a real time update had been
							 * applied just a moment ago. that will cause the so-called "snapshot overwrites real time".
							 * to avoid this, only the first table row with a requested
							 * contract is updated during snapshot update
							 */
							for (QuotesTableRow row : snapshotCandidates) {
								final QuotePersistentItem quotePersistentItem = row.quoteItem();
								if (quotePersistentItem != null) {
									// Rows whose quoteItem() is null are skipped, so they never
									// receive snapshot data.
									if (BaseUtils.equals(record.conidExch(), quotePersistentItem.getConidExch())) {
										// Here false marks a snapshot update, where the real time
										// path below passes true.
										row.onRecordChanged(record, false);
										// found correspondent row - no need to iterate the
										// others
										break;
									}
								}
							}
						}
					});

				}
			}
		};
	}

	/** Backup column list. Used when building a new subscription */
	public void backupMktDataFlag() {
		// With no adapter attached nothing is backed up. The previous backup contents stay in
		// place.
		if (m_adapter != null) {
			m_mktDataFlag.addAll(m_adapter.getColumnsMktDataField());
		}
	}

	@Override
	public void onRecordChanged(final Record record) {
		// Same local capture as in the snapshot listener: the null check and the Runnable use one
		// adapter.
		final QuotesAdapter adapter = m_adapter;
		if (adapter != null) {
			adapter.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final QuotesTableRow row = adapter.findRow(record);
					if (row != null) {
						row.onRecordChanged(record, true);
						// An expired record removes its row. Otherwise only that row is redrawn.
						// Either way notifyOnData() runs afterwards, but only when a matching row
						// was found.
						if (record.expired()) {
							adapter.removeRow(row);
						} else {
							adapter.notifyChange(row);
						}
						adapter.notifyOnData();
					}
				}
			});

		}
	}

	@Override
	public FlagsHolder flags() {
		// Constant fields always have to be requested
		final FlagsHolder flagsHolder = new FlagsHolder(CONSTANT_MKT_FIELDS); // copy the original field list

		flagsHolder.addAll(m_adapter == null
				// when updating subscription before wiring the model after a page swipe
				// use the backup list of column field
				? m_mktDataFlag
				// effectively returns the list of fields which are necessary to display currently
				// selected columns (both general and this page's position ones)
				: m_adapter.getColumnsMktDataField());
		// The base value conversion field is requested only when the feature is enabled. flags()
		// has to be called again to pick up a change.
		if (Control.instance().allowedFeatures().allowShowPositionValuesInBaseCurrency()) {
			flagsHolder.add(MktDataField.BASE_VALUE_CONVERSION);
		}

		// Always appended last, so opening contract details from a quote can use fields already in
		// the record.
		flagsHolder.addAll(ContractDetailsOpenLogic.mandatoryDataFlags());
		return flagsHolder;
	}

	public QuotesAdapter adapter() {
		return m_adapter;
	}

	/**
	 * Passing null detaches the adapter. Both listeners then drop incoming records and flags()
	 * falls back to m_mktDataFlag.
	 */
	public void adapter(QuotesAdapter adapter) {
		m_adapter = adapter;
	}

	public IRecordListener getSnapshotListener() {
		return m_snapshotListener;
	}
}
