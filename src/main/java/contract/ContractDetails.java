/*
 * Holds the descriptive fields of one contract, filled from a response message by createFromStream
 * or set through the constructors and setters. Most values are plain strings kept as received. The
 * chart period string is handled separately: the constructor turns it into CapabilityRecords built
 * against the global chart capabilities, and availableChartPeriods() later derives and caches a
 * period list from those records and the security type. The zero-commission flag is stored as a
 * primitive, so it is never null.
 */
package contract;

import chart.CapabilityRecords;

import com.connection.util.BaseUtils;

import control.Control;

import history.TimePeriod;

import messages.MessageProxy;
import messages.tags.FixTags;

public class ContractDetails {
    public String m_description;
    public String m_underlying;
    public String m_companyName;
    public String m_listingExchange;
    public String m_secType;
    /**
     * Cache filled only by availableChartPeriods(); no constructor assigns it, so it stays null
     * until that getter runs.
     */
    public String m_availableChartPeriods;
    /**
     * Null when the constructor got no chart period string; otherwise records built from that
     * string against the shared chart capabilities.
     */
    public CapabilityRecords m_chartCapabilities;
    public String m_industry;
    public String m_category; 
    public String m_cusip;
    public String m_ibcid;
    public String m_coupon;
    public String m_sector;
    public boolean m_zeroCommission;
    
    /**
     * Reads each tag from the message's id map and passes the values to the full constructor in
     * its parameter order, so the SYMBOL tag becomes the underlying. Zero commission is read as a
     * Boolean, and the constructor turns a null into false.
     */
    public static ContractDetails createFromStream( MessageProxy msgProxy){
    	String description = FixTags.TEXT.fromStream(msgProxy.idMap());
    	String symbol = FixTags.SYMBOL.fromStream( msgProxy.idMap() );
    	String companyName = FixTags.COMPANY_NAME.fromStream( msgProxy.idMap() );
    	String listingExchange = FixTags.LISTING_EXCHANGE.fromStream( msgProxy.idMap() );
    	String availableChartPeriods = FixTags.AVAILABLE_CHART_PERIODS.fromStream( msgProxy.idMap() );
    	String secType = FixTags.SEC_TYPE.fromStream( msgProxy.idMap() );
    	String industry = FixTags.INDUSTRY.fromStream(msgProxy.idMap());
    	String category = FixTags.CATEGORY.fromStream(msgProxy.idMap());
    	String cusip = FixTags.CUSIP.fromStream(msgProxy.idMap());
    	String ibcid= FixTags.IBCID.fromStream(msgProxy.idMap());
    	String coupon = FixTags.COUPON_RATE.fromStream(msgProxy.idMap());
    	String sector = FixTags.SECTOR.fromStream(msgProxy.idMap());
    	Boolean zeroCommission = FixTags.ZERO_COMMISSION.fromStream(msgProxy.idMap());
    	
    	return new ContractDetails(description, symbol, companyName, listingExchange, secType, availableChartPeriods,
    			industry, category, cusip, ibcid, coupon, sector, zeroCommission);
    }

	/**
	 * Passes null for the seven extra fields, so they stay null and zeroCommission ends up false.
	 */
	public ContractDetails(final String description, final String underlying, final String companyName,
			final String listingExchange, final String secType, final String availableChartPeriods) {
		this(description, underlying, companyName, listingExchange, secType, availableChartPeriods, null, null, null, null, null, null, null);
	}
	
	public ContractDetails(final String description, final String underlying, final String companyName,
	           final String listingExchange, final String secType, final String availableChartPeriods,
	           final String industry, final String category, final String cusip, final String ibcid, final String coupon,
	           final String sector, final Boolean zeroCommission ) {
        m_description = description;
        m_underlying = underlying;
        m_companyName = companyName;
        m_secType = secType;
        m_listingExchange = listingExchange;
        // Records are built only when a period string is present; with none,
        // availableChartPeriods() falls back to the shared capabilities from Control.
        m_chartCapabilities = BaseUtils.isNull( availableChartPeriods) ? null :
        		new CapabilityRecords( Control.instance().chartCapabilities(), availableChartPeriods );
        m_industry = industry;
        m_category = category;
        m_cusip = cusip;
        m_ibcid = ibcid;
        m_coupon = coupon;
        m_sector = sector;
        // Only Boolean.TRUE gives true; both false and null give false.
        m_zeroCommission = !Boolean.TRUE.equals(zeroCommission) ?  false :  true;
    }
    
	/**
	 * Leaves every field null and the flag false; availableChartPeriods() then returns null until
	 * a security type is set.
	 */
	public ContractDetails() {
	}
    
    public String availableChartPeriods(){
    	// Computes only when nothing is cached and a security type is known. Once a value is
    	// cached, a later secType change does not recompute it.
    	if( BaseUtils.isNull( m_availableChartPeriods) && !BaseUtils.isNull( m_secType)) {
    		// Prefers this contract's own records and otherwise uses the shared ones from Control.
    		final CapabilityRecords spc = m_chartCapabilities != null ? m_chartCapabilities : Control.instance().chartCapabilities();
    		m_availableChartPeriods = spc.getAvailableChartPeriods( m_secType, TimePeriod.DEF_PERIODS );
    	}
    	return m_availableChartPeriods;
    }
    
    public String description(){
    	return m_description;
    }

    public String underlying(){
        return m_underlying;
    }

    public String companyName(){
        return m_companyName;
    }

    public String category() {
        return m_category;
    }

    public String listingExchange() {
        return m_listingExchange;
    }

    public String cusip() {return m_cusip;}

    public String sector() { return m_sector; }

    public String industry() {
        return m_industry;
    }

    public String ibcid() {
        return m_ibcid;
    }

    public String coupon() {
        return m_coupon;
    }

	public void description(String description) {
		this.m_description = description;
	}

	public void underlying(String symbol) {
		this.m_underlying = symbol;
	}

	public void companyName(String companyName) {
		this.m_companyName = companyName;
	}

	public void listingExchange(String listingExchange) {
		this. m_listingExchange = listingExchange;
	}
	
	public void secType(String secType){
		m_secType = secType;
	}
	
    public boolean zeroCommission(){ return m_zeroCommission; }

    @Override
    public String toString() {
        // Prints the cached period field directly, so it shows null until availableChartPeriods()
        // has filled it.
        return "ContractDetails" + '[' +
               "description=" + m_description + ", " +
               "underlying=" + m_underlying + ", " +
               "companyName=" + m_companyName + ", " +
               "listingExchange=" + m_listingExchange + ", " +
               "availableChartPeriods=" + m_availableChartPeriods +
               ']';
    }

   public void zeroCommission(boolean zeroCommission) {
        this.m_zeroCommission = zeroCommission;
    }
}
