/*
 * Describes which trades a request asks for: day flags, an optional symbol inherited from
 * SymbolFilter, an optional conIdEx and an order id. Static factories build the common cases.
 * Equality and hashing cover day flags, symbol and conIdEx but not the order id.
 */
package amc.datamodel.trades;

import amc.datamodel.orders.SymbolFilter;

import com.connection.util.BaseUtils;

public class TradesFilter extends SymbolFilter {
	public int m_tradesDayFlags;
	public String m_conIdEx;
	public long m_orderId = Long.MAX_VALUE; 
	
	public String conIdEx() { return m_conIdEx; }

	public long orderId() { return m_orderId; }
	
	public TradesFilter orderId(long orderId) {m_orderId = orderId; return this; }

	public int tradesDayFlags() {return m_tradesDayFlags;}

	public static TradesFilter getTodayTrades() {
		return new TradesFilter();
	}

	public static TradesFilter getFilterByDays(int days) {
		return new TradesFilter(days, null, null);
	}	

	public static TradesFilter getFilterByConIdEx(String conIdEx) {
		// The conIdEx is trimmed and upper-cased, so input that differs only in case or spacing
		// gives equal filters.
		return new TradesFilter(127, null, BaseUtils.notNull(conIdEx).trim().toUpperCase());
	}	

	public static TradesFilter getFilterBySymbol(String symbol) {
		return new TradesFilter(127, BaseUtils.notNull(symbol).trim(), null);
	}	

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof TradesFilter)) {
			return false;
		}
		TradesFilter filter = (TradesFilter)o;
		return m_tradesDayFlags == filter.m_tradesDayFlags &&  
			BaseUtils.equals(m_symbol, filter.m_symbol) &&
			BaseUtils.equals(m_conIdEx, filter.m_conIdEx);
	}

	@Override
	public int hashCode() {
		return m_tradesDayFlags * 37 + BaseUtils.notNull(m_symbol).hashCode() * 17 +  BaseUtils.notNull(m_conIdEx).hashCode() * 7;
	}

	/**
	 * The default filter uses day flags 1 and has no symbol or conIdEx.
	 */
	public TradesFilter() {
		this(1, null, null);
	}
	
	public TradesFilter(int tradesDayFlags, String symbol, String conIdEx) {
		super(symbol);
		m_tradesDayFlags = tradesDayFlags;
		m_conIdEx = conIdEx;
	}
	
	public static boolean isOnlyDaysFilter(TradesFilter flt) {
		// A null filter counts as days-only. Otherwise both symbol and conIdEx must be empty and
		// the day flags positive.
		return flt == null || (BaseUtils.isNull(flt.m_conIdEx) && BaseUtils.isNull(flt.m_symbol) && flt.m_tradesDayFlags > 0);  
	} 
}
