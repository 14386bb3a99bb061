/*
 * Carries a selected contract between Android screens as a Parcelable. It wraps a
 * QuotePersistentItem together with an optional position context and parent conidex. Only the
 * quote item's encoded string and those two strings are written to the parcel. The ContractInfo is
 * rebuilt lazily from the quote item on first use and then cached. As an IRecordLocator it exposes
 * the conidex, security type and position context, which getNonBackoutRecord uses to look up a
 * record in Control. Static factories build instances from a position, a watchlist record, an
 * intent or a bundle.
 */
package com.lannelor.shared.activity.selectcontract;

import amc.persistent.QuotePersistentItem;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.IRecordLocator;
import control.Record;

import portfolio.Position;

/**
 * Parcelable holding the selected contract.
 */
public class ContractSelectedParcelable implements Parcelable, IRecordLocator {

	public final QuotePersistentItem m_quoteItem;
	/**
	 * May be null when built directly. After unparcelling it holds whatever BaseUtils.notNull
	 * returned for the stored text, so a null written out need not come back as null.
	 */
	public String m_positionContext;
	public String m_parentConidEx;
	/**
	 * Cache for contractInfo(); it is not written to the parcel, so it is rebuilt after
	 * unparcelling.
	 */
	public ContractInfo m_contractInfo;

	public ConidEx conidExchObj() {
		return m_quoteItem.conidEx();
	}

	public ContractSelectedParcelable(QuotePersistentItem quoteItem, String positionContext, String parentConidEx) {
		this.m_quoteItem = quoteItem;
		this.m_positionContext = positionContext;
		this.m_parentConidEx = parentConidEx;
	}

	public ContractSelectedParcelable(QuotePersistentItem quoteItem) {
		this(quoteItem, null);
	}

	public ContractSelectedParcelable(QuotePersistentItem quoteItem, String positionContext) {
		this(quoteItem, positionContext, null);
	}

	public String conidExch() {
		return m_quoteItem.getConidExch();
	}

	public ContractInfo contractInfo() {
		// Built only once, so any later change to the quote item does not reach the cached
		// ContractInfo.
		if (m_contractInfo == null) {
			String underlying = m_quoteItem.symbol();

			// The symbol is preferred; the underlying is used only when BaseUtils.isNotNull
			// rejects the symbol.
			if (!BaseUtils.isNotNull(underlying)) {
				underlying = m_quoteItem.underlying();
			}

			m_contractInfo = new ContractInfo(
					underlying,
					m_quoteItem.description1(),
					m_quoteItem.description2(),
					m_quoteItem.listingExchange(),
					m_quoteItem.directedExchange(),
					m_quoteItem.secType(),
					m_quoteItem.description3(),
					m_quoteItem.description4(),
					m_quoteItem.availableComboTypes(),
					m_quoteItem.conidEx(),
					m_quoteItem.companyName(),
					m_quoteItem.isEventTrading(),
					m_quoteItem.usOvernightTrading());
		}
		return m_contractInfo;
	}

    @Override
    public String toString() {
    	return "ContractSelectedParcelable[" +
            "quoteItem=" + m_quoteItem +
            ']';
    }
    
	@Override
	public ConidEx getConidExch() {
		return conidExchObj();
	}


	@Override
	public String getSecType() {
		// Calling contractInfo() here builds and caches the ContractInfo if it was not built yet.
		return contractInfo().secType();
	}

	@Override
	public String getPositionContext() {
		return positionContext();
	}

    /**
     * @return corresponding record from Control with backout = false
     */
    public Record getNonBackoutRecord() {
    	// The lookup keys on the conidex plus the SecType parsed from the ContractInfo's type
    	// string.
    	return Control.instance().getRecord(getConidExch(), SecType.get(getSecType()), "0");
    }
    
    //----------------------------- Parcelable implementation

	public String parentConidEx() {
		return m_parentConidEx;
	}

	public String positionContext() {
		return m_positionContext;
	}

	public QuotePersistentItem quoteItem() {
		return m_quoteItem;
	}

	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor, which reads the same three strings
        // back in sequence; swapping either side mixes up the fields.
        out.writeString(m_quoteItem.encode());
        out.writeString(BaseUtils.notNull(m_positionContext));
        out.writeString(BaseUtils.notNull(m_parentConidEx));
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<ContractSelectedParcelable> CREATOR
            = new Parcelable.Creator<ContractSelectedParcelable>() {
        
        @Override
        public ContractSelectedParcelable createFromParcel(Parcel in) {
            return new ContractSelectedParcelable(in);
        }

        @Override
        public ContractSelectedParcelable[] newArray(int size) {
            return new ContractSelectedParcelable[size];
        }
    };

    public ContractSelectedParcelable(Parcel in) {
        m_quoteItem = new QuotePersistentItem(in.readString());
        // The null replacement is applied again on read, mirroring writeToParcel.
        m_positionContext = BaseUtils.notNull(in.readString());
        m_parentConidEx = BaseUtils.notNull(in.readString());
    }

	//----------------------------- Static factories

	public static ContractSelectedParcelable getFromIntent(Intent intent) {
		return getFromBundle(intent.getExtras());
	}

	public static ContractSelectedParcelable getFromBundle(Bundle bd) {
		// Returns null when the bundle holds nothing under this key.
		return (ContractSelectedParcelable) bd.getParcelable("com.lannelor.contractdetails.data");
	}
	
	/**
	 * Creates instance from position 
	 */
	public static ContractSelectedParcelable createFromPosition(Position pos) {
		// For a leg, the position context and parent conidex both come from the parent position.
		// Otherwise the position's own context is used and the parent stays null.
		return new ContractSelectedParcelable(
				new QuotePersistentItem.Builder(new ConidEx(pos.conidex()))
						.underlying(pos.symbol())
						.companyName(pos.companyName())
						.secType(pos.secType())
						.chartPeriods(pos.availableChartPeriods())
						.symbol(pos.symbol())
						.description(pos.contractDescription(), pos.contractDescription2(), pos.contractDescription3(), pos.contractDescription4())
						.listingExch(pos.listingExchange())
						.extPosHolder(pos.extPosHolder())
						.availableComboTypes(pos.availableComboTypes())
						.isEventTrading(pos.isEventTrading())
						.build(),
				pos.isLeg() ? pos.parentPosition().positionContext() : pos.positionContext(),
				pos.isLeg() ? pos.parentPosition().conidex() : null);
	}

	/**
	 * Creates instance from record (watchlist item)
	 */
	public static ContractSelectedParcelable createFromRecord(Record watchlistRecord) {
		// Watchlist records give no position context or parent, so both stay null. The record's
		// underlying fills both the underlying and the symbol.
		return new ContractSelectedParcelable( 
				new QuotePersistentItem.Builder(watchlistRecord.conidExchObj())
						.underlying(watchlistRecord.underlying())
						.companyName(watchlistRecord.companyName())
						.secType(watchlistRecord.secType())
						.chartPeriods(watchlistRecord.availChartPeriods())
						.symbol(watchlistRecord.underlying())
						.description(watchlistRecord.contractDescription1(), watchlistRecord.contractDescription2(), watchlistRecord.contractDescription3(), watchlistRecord.contractDescription4())
						.listingExch(watchlistRecord.getExchangeOrListingExchange())
						.extPosHolder(watchlistRecord.extPosHolder())
						.availableComboTypes(watchlistRecord.availComboTypes())
						.isEventTrading(watchlistRecord.isEventTrading())
						.build());
	}
}
