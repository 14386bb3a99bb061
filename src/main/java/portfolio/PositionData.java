/*
 * Wraps one Position together with the security type and ConidEx derived from it, so display code
 * can ask for a symbol or exchange without reparsing tags. The position(Position) setter must run
 * first: it fills all three fields, and the other getters read m_position without a null check.
 * getSymbolStr picks the label shown for a row from symbol, description and record data, falling
 * back on the raw conidex.
 */
package portfolio;

import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractDetails;
import contract.SecType;

import control.AbstractRecord;
import control.Control;
import control.SharedAbstractRecordData;

public class PositionData {
	public ConidEx m_conidEx;
	public Position m_position;
	/**
	 * UNKNOWN until position(Position) is called; after that it holds whatever SecType.get maps
	 * the tag to.
	 */
	public SecType m_secType = SecType.UNKNOWN;
	
	public PositionData() {
	}

	@Override
	public String toString() {
		return "PositionData[conidEx=" + m_conidEx + "; secType=" + m_secType
				+ "; position=" + m_position + "]";
	}
	
	/**
	 * Recomputes secType and ConidEx on every call, so swapping the position keeps the three
	 * fields consistent. A dummy position yields a null ConidEx.
	 */
	public void position(final Position position) {
		m_position = position;
		m_secType = SecType.get(position.secType());
		m_conidEx = m_position.isDummy() ? null : new ConidEx(m_position.conidex());
	}
	
	/**
	 * Null for bills; otherwise the directed exchange if set, else the exchange or listing exchange.
	 */
	public String getExchangeOrListingExchange() {
		// Bills return null. Otherwise a directed exchange wins when set; if not,
		// SharedAbstractRecordData chooses between the parsed exchange and the listing exchange.
		return SecType.BILL == m_secType
		     ? null
		     : BaseUtils.isNull(m_position.directedExchange())
		     ? SharedAbstractRecordData.getExchangeOrListingExchange(m_position.exch(), m_position.listingExchange())
		     : position().directedExchange();
		
	}
	
	public String getSymbolStr() {
		return getSymbolStr(m_position, m_secType);
	}

	public String extPosHolder() {
		return m_position.extPosHolder();
	}
	
	public String directedExchange() {
		return m_position.directedExchange();
	}
	
	/**
	 * Legs use their own symbol, then the underlying from the record's contract details, then the
	 * conidex. Top-level rows use the truncated description for futures without disambiguation,
	 * for cash, or when the symbol is empty; otherwise they use the contract description. With
	 * disambiguation on, a present symbol replaces that description, for example "XYZ" rather than
	 * "XYZ Inc".
	 */
	public static String getSymbolStr(final Position position,final SecType secType) {
		if (position.isLeg()) {
			String symbol = position.symbol();
			if (BaseUtils.isNull(symbol)) {
				final AbstractRecord rec = position.record();
				final ContractDetails details = rec != null ? rec.contractDetails() : null;
				symbol = details != null ? details.underlying() : null;
			}
			return BaseUtils.isNull(symbol) ? position.conidex() : symbol;
		}
		
		String symbol;
		final boolean allowDisambiguation = Control.instance().allowedFeatures().allowFuturesDisambiguation();
		if ((secType == SecType.FUT && !allowDisambiguation)
				|| secType == SecType.CASH || BaseUtils.isNull(position.symbol())) {
			symbol = position.truncatedDescription();

			if (!BaseUtils.isNotNull(symbol)) {
				symbol = position.contractDescription();
			}
		} else {
			symbol = position.contractDescription();

			final String positionSymbol = position.symbol();
			// With disambiguation off, the symbol is used only when the description is empty.
			if (allowDisambiguation ? !BaseUtils.isNull(positionSymbol) : BaseUtils.isNull(symbol)) {
				symbol = positionSymbol;
			}
		}

		// Final fallback shared by both top-level branches, so a row always gets a non-empty label
		// while its conidex is set.
		return BaseUtils.isNull(symbol) ? position.conidex() : symbol;
	}
	
	public ConidEx conidEx() {
		return m_conidEx;
	}
	
	public Position position() {
		return m_position;
	}

	public SecType secType() {
		return m_secType;
	}
}
