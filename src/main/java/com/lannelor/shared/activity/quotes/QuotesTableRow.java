/*
 * Presents a quote item as a market-data table row. The constructor binds the row to the record
 * that Control supplies for the quote's contract. Subscribe and unsubscribe attach listeners
 * either to that live record or to its sorting snapshot record. When the row cannot be expanded,
 * its leg records are handled as well, and legs whose call reports true are sent in one additive
 * market-data request. Record changes flow back through onRecordChanged into the quote item and,
 * for auto updates, to the row listener. Sort values come from the sorting record first, with
 * fallbacks across the live and snapshot records.
 */
package com.lannelor.shared.activity.quotes;

import amc.persistent.QuotePersistentItem;
import amc.table.BaseQuotesTableRow;

import android.content.Context;

import com.lannelor.shared.columnchooser.FixFieldDataProviderParams;
import com.lannelor.shared.interfaces.IFixFieldDataProvider;
import com.lannelor.shared.ui.table.ICashPriceSupport;
import com.lannelor.shared.ui.table.IMktDataRow;
import com.lannelor.shared.ui.table.sort.SortingModel;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.AbstractRecord;
import control.Control;
import control.IRecordListener;
import control.Record;

import java.util.List;
import java.util.stream.Collectors;

import ui.table.CtExpanderChartParams;

import utils.S;

public class QuotesTableRow extends BaseQuotesTableRow implements ICashPriceSupport, SortingModel.ISortableRow, IMktDataRow, IFixFieldDataProvider
{
	
	public IQuotesTableRowListener m_listener;

	public CtExpanderChartParams m_chartParams;

	/**
	 * Null means visibility is unknown. getRecordForSorting treats null as visible, so only an
	 * explicit false moves sorting to the snapshot record.
	 */
	public Boolean m_rowVisible;

	public Record getRecord()
	{
		return (Record)record();
	}
	
	@Override
	public Record getRecordForSorting() {
		Record rec = getRecord();
		// A row known to be hidden sorts by its snapshot record, or by null when it has no record.
		// Visible or unknown rows use the live record.
		if (!S.safeUnbox(isRowVisible(), true))
			return rec == null ? null : rec.getSortingSnapshotRecord();
		
		return rec;
	}
	
	public QuotesTableRow(QuotePersistentItem quoteItem)
	{
		super(quoteItem);

		// The fake row passes null here, which leaves the row without a record. Record-dependent
		// methods that may see such a row therefore check getRecord for null.
		if (quoteItem != null)
		{
			Record rec = Control.instance().getRecord(quoteItem.conidEx());
			rec.expiryType(quoteItem.expiryType());
			record(rec);

			// copy these fields to row: flags'n'prop-s, in terms of "cannot be null"
			selected(quoteItem.selected());
		}
	}

	
	public static void logMobileplat_2207(String msg)
	{
		S.log("MB2207:" + msg, true);
	}
	
	public String getFormatFor2207()
	{
		QuotePersistentItem qi = quoteItem();
		return String.format("%s, conid=%s", hashCode(), qi != null ? qi.conidEx() : "null", "");
	}

	@Override
	public String expanderSubscriptionKeyString()
	{
		ConidEx key = expanderSubscriptionKey();
		return key != null ? key.conIdExchange() : null;
	}
	
	@Override
	public ConidEx expanderSubscriptionKey()
	{
		QuotePersistentItem quoteItem = quoteItem();
		return quoteItem != null ? quoteItem.conidEx() : null;
	}

	@Override
	public CtExpanderChartParams chartParams()
	{
		// The params are cached once built. Until the quote item is initialized this returns null,
		// and the build is retried on the next call.
		if (m_chartParams != null)
			return m_chartParams;
		
		QuotePersistentItem quoteItem = quoteItem();
		if (quoteItem != null && quoteItem.isInitialized())
		{
			AbstractRecord rec = getRecord();
			m_chartParams = new CtExpanderChartParams(rec != null ? rec.getChartCapabilities() : null, quoteItem.secType());
		}
		
		return m_chartParams;
	}
	
	public void subscribeVisible(IRecordListener l, boolean forSnapshot)
	{
		subscribe(l, forSnapshot, false);
	}

	public void subscribeInvisible(IRecordListener l, boolean forSnapshot)
	{
		subscribe(l, forSnapshot, true);
	}
	
	public void subscribe(IRecordListener l, boolean forSnapshot)
	{
		subscribe(l, forSnapshot, false);
	}
	
	public final void subscribe(IRecordListener l, boolean forSnapshot, boolean forSorting)
	{
		QuotePersistentItem quoteItem = quoteItem();
		Record rec = getRecord();
		
		// Unlike unsubscribe, this requires both a quote item and a record. The expiry type is
		// copied onto the record again on every subscribe.
		rec.expiryType(quoteItem.expiryType());

		if (forSorting)
		{
		    // Subscribe sorting snapshot record
			Record sortingRecord = rec.getSortingSnapshotRecord();
			// The sorting branch subscribes only the snapshot record; leg records are not touched
			// here.
			sortingRecord.subscribe(l, forSnapshot);

		}
		else
		{
			rec.subscribe(l, forSnapshot);
			
			// Legs are subscribed as snapshots only for rows that cannot be expanded. No request
			// is sent when no leg reports true.
			if (!couldBeExpanded())
			{
				// keep only the leg records for which subscribe reported true
				List<Record> inactiveLegRecs = ((List<Record>) rec.getLegsList()).stream().filter(r -> r.subscribe(l, true)).collect(Collectors.toList()); 
				
				// request market data for those leg records
				if (inactiveLegRecs.size() > 0)
					Control.instance().requestAdditiveMktData(inactiveLegRecs);
			}
		}
		
		logMobileplat_2207(String.format("QTsubscribe:%s; rec=%s", getFormatFor2207(), rec.conidExch()));		
	}

	public void unsubscribeInvisible(IRecordListener l, boolean forSnapshot)
	{
		unsubscribe(l, forSnapshot, true);
	}
	
	public void unsubscribeVisible(IRecordListener l, boolean forSnapshot)
	{
		unsubscribe(l, forSnapshot, false);
	}

	public void unsubscribe(IRecordListener l, boolean forSnapshot, boolean forSorting)
	{
		// record may be null
		Record rec = getRecord();
		if (rec != null)
		{
			if (forSorting)
				rec = rec.getSortingSnapshotRecord();
			
			// In the sorting branch rec is now the snapshot record, so its legs are the ones
			// unsubscribed below. Subscribe's sorting branch never touches legs.
			rec.unsubscribe(l, forSnapshot);
			
			if (!couldBeExpanded())
			{
				// keep only the leg records for which unsubscribe reported true
				List<Record> subsLegRecs = ((List<Record>) rec.getLegsList()).stream().filter(r -> r.unsubscribe(l, true)).collect(Collectors.toList()); 
				
				// update market data request for those leg records
				if (subsLegRecs.size() > 0)
					Control.instance().requestAdditiveMktData(subsLegRecs);
			}
		}
	}

	public void onRecordChanged(Record rec, boolean onAutoUpdate)
	{
		// Updates from records without contract details are dropped entirely: the quote item is
		// not refreshed and the listener is not told.
		if (rec.contractDetails() == null)
		{
			return;
		}
		
		quoteItem().updateFromRecord(rec);
		
		// The quote item is refreshed on every accepted change, but only auto updates reach the
		// listener.
		if (m_listener != null && onAutoUpdate)
			m_listener.onRecordChanged(this);
	}

	@Override
	public int getPriceRenderingHint()
	{
		Record rec = getRecord();
		// Integer.MAX_VALUE is the hint when no record is bound.
		return rec == null ? Integer.MAX_VALUE : rec.priceRenderingHint();
	}

	@Override
	public String toString()
	{
		QuotePersistentItem quoteItem = quoteItem();
		String quote = "quote" + (quoteItem != null ? quoteItem.conidEx() : "null");
		final StringBuilder builder = new StringBuilder();
		builder.append("QuotesTableRow [");
		builder.append("visible=").append(m_rowVisible).append("; ");
		builder.append(quote);
		builder.append("record:").append(getRecord());
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int sortOrder()
	{
		QuotePersistentItem quoteItem = quoteItem();
		// Rows without a quote item report -1, and the setter does nothing for them.
		return quoteItem == null ? -1 : quoteItem.sortOrder();
	}

	@Override
	public void sortOrder(int value)
	{
		QuotePersistentItem quoteItem = quoteItem();
		if (quoteItem != null)
			quoteItem.sortOrder(value);
	}

	public String description4()
	{
		return quoteItem().description4();
	}

	@Override
	public String secType()
	{
		return quoteItem().secType();
	}

	@Override
	public String getSymbolOnlyString()
	{
		// A missing symbol becomes an empty string. Combo rows append a space and description4,
		// for example symbol "ABC" with description "X" gives "ABC X".
		StringBuilder buff = new StringBuilder(BaseUtils.notNull(getSymbolString(false)));

		// show description after symbol for combo
		if (containsComboLegs())
		{
			String description = description4();
			if (!BaseUtils.isNull(description))
			{
				buff.append(" ");
				buff.append(BaseUtils.isNull(description) ? "" : description);
			}
		}

		return buff.toString();
	}

	@Override
	public String exchange()
	{
		return quoteItem().getExchangeOrListingExchange(false);
	}

	@Override
	public CharSequence getExchangeForDisplay(Context context)
	{
		return quoteItem().getExchangeForDisplay(context);
	}

	public String companyName()
	{
		return quoteItem().companyName();
	}

	/**
	 * @param rec
	 *            may be null
	 */
	public static String getFixValue(int fixTag, AbstractRecord rec)
	{
		String val = null;
		if (rec != null)
			val = rec.getValueByFixTag(fixTag);

		return val;
	}

	/**
	 * @param rec
	 *            may be null
	 */
	public static String getSortingFixValue(int fixTag, AbstractRecord rec)
	{
		String val = null;
		if (rec != null)
			val = rec.getSortingValueByFixTag(fixTag);

		return val;
	}

	@Override
	public ConidEx conidEx()
	{
		return quoteItem().conidEx();
	}

	@Override
	public String extPosHolder()
	{
		return quoteItem().extPosHolder();
	}

	@Override
	public String directedExchange()
	{
		return quoteItem().directedExchange();
	}

	@Override
	public String getFixValue(int fixTag, FixFieldDataProviderParams params)
	{
		// The static overload returns null when record() is null.
		return getFixValue(fixTag, record());
	}


	@Override
	public String getFixValueForSort(int fixTag, FixFieldDataProviderParams params)
	{
		// Lookup order is: the tag from the sorting record, then from the other of the live and
		// snapshot pair, then the same two records via the sorting-specific getter. For a hidden
		// row whose snapshot lacks the tag, the live record's value is used. A row with no record
		// yields null.
		final Record rec = getRecordForSorting();
		String val = getFixValue(fixTag, rec);
		if (val == null)
		{
			Record r = getRecord();
			if (r != null)
			{
				// Differing records mean rec is the snapshot of a hidden row, so the live record
				// is tried. Otherwise the row is visible and its snapshot is tried.
				if (r != rec)
					val = getFixValue(fixTag, r);
				else
					val = getFixValue(fixTag, r.getSortingSnapshotRecord());
			}
		}

		if (val == null)
		{
			val = getSortingFixValue(fixTag, rec);
			if (val == null)
			{
				Record r = getRecord();

				if (r != null)
				{
					if (r != rec)
						val = getSortingFixValue(fixTag, r);
					else
						val = getSortingFixValue(fixTag, r.getSortingSnapshotRecord());
				}
			}
		}

		return val;
	}

	public void clearRowListener()
	{
		// After this, onRecordChanged still updates the quote item but notifies no one.
		m_listener = null;
	}
	
	public Boolean isRowVisible()
	{
		return m_rowVisible;
	}

	public void rowVisible(Boolean rowVisible)
	{
		m_rowVisible = rowVisible;
	}

	public void setRowListener(IQuotesTableRowListener listener)
	{
		m_listener = listener;
	}

}
