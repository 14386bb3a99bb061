/*
 * Holds a double price and renders it as text in one of three forms: decimal with m_decimals
 * digits after a point, a whole part with a fraction over m_denominator such as "7 3/4", or a
 * quote-separated form when m_digitsInLastPosition is set. convertToString picks the form, builds
 * the text from getMainInt and getFraction, and caches it. The decimals() and
 * digitsInLastPosition() setters clear that cache. Double.MAX_VALUE marks an unset price, both
 * here and in the static helpers, which derive limit, stop, trigger and trailing reference prices
 * from a 'B' or 'S' side.
 */
package control;

import com.connection.util.BaseUtils;

import java.math.BigDecimal;

import utils.CoreSettings;
import utils.NumberUtils;
import utils.S;
import utils.StringUtils;

public class Price {
	/**
	 * Zero selects decimal output, and any other value shows the fraction in units of
	 * 1/m_denominator. It is public, so assigning it directly leaves a cached
	 * m_stringRepresentation unchanged.
	 */
	public int m_denominator;
	/**
	 * Defaults to 2 and also scales the rounding in getMainInt, even for denominated prices.
	 */
	public int m_decimals = 2;
	public int m_digitsInLastPosition; // used only with denominators, to display a number like 4901'8
	@Override
	public String toString() {
		return convertToString(true);
	}

	public String toServerString() {
		return convertToString(false);
	}

	/**
	 * The text is computed once and cached unformatted in m_stringRepresentation; format only adds
	 * CoreSettings.forceLTRTextDirection on each call. The unset marker gives an empty string, and
	 * zero decimals with no denominator falls back to Double.toString, so 5 becomes "5.0".
	 */
	public final String convertToString(boolean format) {
		String result = m_stringRepresentation;
		if (BaseUtils.isNull(result)) {
			if (m_value == Double.MAX_VALUE) {
				result = "";
			}
			else if (m_denominator == 0) {
				if (m_decimals == 0) {
					result = Double.toString( m_value);

				} else {
					result = toDecimal();
				}
			} else {
				result = toDenominated();
			}
			m_stringRepresentation = result;
		}
		return format ? CoreSettings.forceLTRTextDirection( result).toString() : result;
	}
	
	/**
	 * The sign comes from getMainIntWithSign rather than the integer part, because -0.25 at 2
	 * decimals has integer part 0: the result is "-0" + "." + "25".
	 */
	public final String toDecimal() {
		return new StringBuffer().append( getMainIntWithSign())
				.append( '.').append( getFraction()).toString();
	}

	public String getMainIntWithSign() {
		String flegResult = Integer.toString( getMainInt());
		// Integer.toString(0) has no minus sign, so for values between -1 and 0 the sign is taken
		// from m_value.
		if ( m_value < 0 && !flegResult.startsWith( "-")) {
			flegResult = "-" + flegResult;
		}
		return flegResult;
	}
	/**
	 * For 7.75 with denominator 4, getMainInt gives 7 and getFraction gives "3/4", joined by a
	 * space into "7 3/4".
	 */
	public final String toDenominated() {
		String fraction = getFraction();
		int intPart = getMainInt();
		// With no whole part, quote-style output keeps a leading "0" before the quote, other
		// nonzero values return the fraction alone, and an exact zero gives "0".
		if ( intPart == 0) {
			if ( m_digitsInLastPosition != 0) {
				return m_value < 0 ? "-0" + fraction : "0" + fraction;
			}
			if ( m_value < 0) {
				return "-" + fraction;
			}
			return m_value > 0 ? fraction : "0"; 
		}
		// getFraction returns "" when the fraction is zero in units of the denominator, so whole
		// numbers print without a separator.
		if ( BaseUtils.isNull( fraction)) {
			return Integer.toString( intPart);
		}

		String sep = getSeparator();
		return new StringBuffer( Integer.toString( intPart)).append( sep).append( fraction).toString();
	}

	/**
	 * @return fraction of price as string, after the decimal/denominator point
	 */
	public String getFraction()
	{
		if ( m_value == Double.MAX_VALUE) {
			return "0";
		}
		// Only the part after the point is used, always non-negative, so the sign is left to the
		// integer part.
		double fraction = Math.abs( m_value - (int) m_value );
		String result;
		if ( m_denominator == 0 ) {
			long denominator = 1;
			int decimals = m_decimals;
			while ( decimals > 0) {
				denominator *= 10;
				decimals--;
			}
			
			// If rounding yields a full unit, the modulo wraps it to 0: 0.999 at 2 decimals scales
			// to 99.9 and, if NumberUtils.round takes that to 100, gives "00".
			long fractionLong = Math.abs( (int) NumberUtils.round( fraction * denominator)) % denominator;
			result = NumberUtils.leftFilled( (int)fractionLong,  m_decimals);
		}
		else {
			// Scaled to units of the denominator and truncated: 0.75 with denominator 4 gives 3,
			// shown as "3/4".
			fraction *= m_denominator;
			int intFraction = (int) (m_value <= -1 ? Math.abs( fraction) : fraction);
			if ( m_digitsInLastPosition == 0) { // not garban
				result = intFraction == 0 ? ""
						:StringUtils.concatAll( Integer.toString( intFraction),
						"/", Integer.toString( m_denominator));
			} else {
				// Quote style: the whole units are padded by NumberUtils.leftFilled to the width
				// of the denominator (2 digits for 32), and the leftover part of a unit adds one
				// more digit. For 0.265625 with denominator 32, the 8.5 units give 8 and a
				// remainder of 0.5.
				result = StringUtils.concatAll(
						"'",
						NumberUtils.leftFilled( intFraction, Integer.toString( m_denominator).length()),
						getGarbanLastPosition( fraction - intFraction));
			}

		}
		return result;
	}
	
	
	/**
	 * the last position - what is right of '
	 */
	public final String getGarbanLastPosition( double sub) {
		return getGarbanLastPosition( sub, m_digitsInLastPosition);
	}
	
	public static String getGarbanLastPosition( double sub, int digitsInLastPosition) {
		return Long.toString( getGarbanLastPositionInt( sub, digitsInLastPosition));
	}
	/**
	 * The remainder of a unit is rounded to a multiple of 1/digitsInLastPosition, then multiplied
	 * by 10 and truncated to one digit: with 4 steps, 0.5 gives 5 and 0.75 gives 7 (7.5
	 * truncated).
	 */
	public static int getGarbanLastPositionInt(double sub, int digitsInLastPosition) {
		sub = NumberUtils.round( sub * digitsInLastPosition) / (double) digitsInLastPosition;
		return (int)(sub * 10);
	}

	/**
	 * Scales by 10^m_decimals and rounds with NumberUtils.round, then integer division truncates
	 * toward zero, so the decimal digits are rounded before the whole part is taken.
	 * Double.MAX_VALUE counts as 0.
	 */
	public int getMainInt() {
		long denominator = 1;
		int decimals = m_decimals;
		while ( decimals > 0) {
			denominator *= 10;
			decimals--;
		}
		double val = m_value != Double.MAX_VALUE ? m_value * denominator : 0;
		int multiplied = (int) NumberUtils.round( val);
		return (int) (multiplied / denominator);
	}

	/**
	 * Fixed at construction; equality and hashing use only this field.
	 */
	public final double m_value;
	/**
	 * Cache filled by convertToString and cleared by decimals() and digitsInLastPosition().
	 */
	public String m_stringRepresentation;
	
	public Price( double value) {
		this.m_value = value;
	}

	public Price( double value, int denominator) {
		this.m_value = value;
		m_denominator = denominator;
	}
	
	@Override public boolean equals( Object obj) {
		if ( this == obj) {
			return true;
		}
		if ( obj == null || getClass() != obj.getClass()) {
			return false;
		}

		Price another = (Price)obj;
		// Equality looks only at the value, not at decimals or denominator; hashCode is
		// based on the same value.
		return BaseUtils.equals( Double.valueOf( m_value), Double.valueOf( another.m_value));
	}

	@Override public int hashCode() {
		return Double.valueOf( m_value).hashCode();
	}

    public static double calcLmtPrice(char direction, double baseLmtPrice,double lmtPriceOffset)
    {
		// Either input at Double.MAX_VALUE means unset and comes back as Double.MAX_VALUE.
		// BigDecimal.valueOf goes through each double's decimal text, so 1.1 + 0.2 yields 1.3
		// without binary rounding noise. 'B' adds the offset and any other side subtracts it.
		if (lmtPriceOffset != Double.MAX_VALUE && baseLmtPrice!= Double.MAX_VALUE) {
	        BigDecimal bid = BigDecimal.valueOf( baseLmtPrice);
	        BigDecimal ask = BigDecimal.valueOf( lmtPriceOffset);
	        BigDecimal result = direction == 'B' ? bid.add( ask) : bid.subtract( ask);
	        return result.doubleValue();
		}
		else { 
			return Double.MAX_VALUE;
		}
	}

    /**
     * calculate invert of calcLmtPrice
     */
    public static double calcLmtPriceOffset(char direction, double baseLmtPrice,double lmtPriceOffset)
    {
		// Here the third argument carries the limit price. For 'B', a limit of 10.5 against base
		// 10 gives 0.5; for other sides, base 10 and 9.5 also give 0.5, so calcLmtPrice with that
		// offset returns the limit again.
		if (lmtPriceOffset != Double.MAX_VALUE && baseLmtPrice!= Double.MAX_VALUE) {
	        BigDecimal base = BigDecimal.valueOf( baseLmtPrice);
	        BigDecimal offset = BigDecimal.valueOf( lmtPriceOffset);
	        BigDecimal result = direction == 'B' ? offset.subtract( base) : base.subtract( offset);
	        return result.doubleValue();
		}
		else { 
			return Double.MAX_VALUE;
		}
	}

	/**
	 * @return default stop price calculated by side and price of appointment, 1 above/below, not below 0
	 */
	public static double calcDefaultStopPrice(char side,Double appointmentPrice) {
		// Example: side 'S' at 0.4 gives max(0, -0.6) = 0, and 'B' at 10 gives 11.
		return isNull( appointmentPrice) ? Double.MAX_VALUE : Math.max( 0, appointmentPrice.doubleValue() + (side == 'B' ? 1 : -1));
	}
	/**
	 * @return default trigger price calculated by side and price of appointment, 1 below/above, not below 0; a null price counts as 0
	 */
	public static double calcDefaultTriggerPrice(char side,Double appointmentPrice) {
		// Only MAX_VALUE is treated as unset here, and 'B' goes 1 below, so 'B' with a null price
		// gives max(0, -1) = 0.
		if ( appointmentPrice != null && appointmentPrice.doubleValue() == Double.MAX_VALUE) {
			return Double.MAX_VALUE;
		}
		double price = appointmentPrice != null ? appointmentPrice.doubleValue() : 0;
		return Math.max( 0, price + (side == 'B' ? -1 : 1));
	}

	public static boolean isNewTrailingAmtGreaterThanCurrent(double currentAmtLast ,double oldTrailAmt ,double newTrailAmt,String trailingAmtType ,
			String oldTrailingAmtType) {
		// Any input at Double.MAX_VALUE gives false.
		if(oldTrailAmt != Double.MAX_VALUE && newTrailAmt != Double.MAX_VALUE && currentAmtLast != Double.MAX_VALUE) {
			// A type other than "amt" is read as a percentage of currentAmtLast: with
			// currentAmtLast 200, an amount of 5 becomes 10.
			double newTrailAmtAtOldType = BaseUtils.equals( oldTrailingAmtType, "amt") ? newTrailAmt : newTrailAmt * currentAmtLast / 100.0;
			double oldTrailAmtAtOldType = BaseUtils.equals( trailingAmtType, "amt") ? oldTrailAmt : oldTrailAmt * currentAmtLast / 100.0;
			return newTrailAmtAtOldType > oldTrailAmtAtOldType;
		}
		else {
			return false;
		}
	}

	/**
	 * calculate reference price for trailing order from latest mark price
	 */
	public static final double calcRefMarkPriceForTrailingOrder(double trailAmtNewAmount,double markAmtLast
			, String trailingAmtType, boolean isOrderTypeStopForBuy, boolean isOrderTypeStopForSell, char side) {
		if ( S.isNull( trailAmtNewAmount)) {
			return Double.MAX_VALUE;
		}
		else {
			// Percent as a fraction: 10 becomes 0.1.
			double trailingAmountInPerc = trailAmtNewAmount * 1 / 100;
			// This inverts calcStopPrice: a buy-like stop with 10 percent and mark 110 gives 110 /
			// 1.1 = 100, and calcStopPrice(100, 10) returns 110 again. Combinations matching
			// neither likeBuyStop nor likeSellStop fall through to Double.MAX_VALUE.
			if ( likeBuyStop( isOrderTypeStopForBuy, isOrderTypeStopForSell, side)) {
				return BaseUtils.equals( trailingAmtType, "amt")
								? markAmtLast - trailAmtNewAmount
								: markAmtLast / ( trailingAmountInPerc + 1);
			}
			else if ( likeSellStop( isOrderTypeStopForBuy, isOrderTypeStopForSell, side)) {
				return BaseUtils.equals( trailingAmtType, "amt")
						? markAmtLast + trailAmtNewAmount
						: markAmtLast / ( 1 - trailingAmountInPerc);
			}
		}
		return Double.MAX_VALUE;
	}
	
	public static double calcStopPrice( double markAmt, double offsetValue,	String trailingAmtType,
			boolean isOrderTypeStopForBuy, boolean isOrderTypeStopForSell, char side) {
		if ( S.isNull( markAmt) || S.isNull( offsetValue)) {
			return Double.MAX_VALUE;
		}
		
		// calculate stop price
		double offsetValuePerc = offsetValue * 1 / 100;
		// Buy-like stops sit above the mark and sell-like stops below it: mark 100 with 2 percent
		// gives 102 or 98, and an "amt" offset of 2 also gives 102 or 98.
		if (likeBuyStop( isOrderTypeStopForBuy, isOrderTypeStopForSell, side)) {
			return BaseUtils.equals( trailingAmtType, "amt") ? markAmt + offsetValue
					: markAmt * ( offsetValuePerc + 1);
		}
		else if ( likeSellStop( isOrderTypeStopForBuy, isOrderTypeStopForSell, side)) {
			return BaseUtils.equals( trailingAmtType, "amt") ? markAmt - offsetValue
					: markAmt * ( 1 - offsetValuePerc);
		}
		else {
			return Double.MAX_VALUE;
		}
	}
	public static boolean isNull( Double value)
	{
		// Null and the Double.MAX_VALUE marker both count as no price.
		return value == null || value.doubleValue() == Double.MAX_VALUE;
	}
	public double value() {
		return m_value;
	}
	public Double valueDouble() {
		// A new wrapper object on every call.
		return new Double(m_value);
	}
	public void decimals( int decimals) {
		// Clears the cached text so the next convertToString uses the new setting.
		m_stringRepresentation = null;
		m_decimals = decimals;
	}
	
	public void digitsInLastPosition( int digitsInLastPosition) {
		m_stringRepresentation = null;
		m_digitsInLastPosition = digitsInLastPosition;
	}

	public String getSeparator() {
		// Quote-style fractions already start with "'", so the separator is empty; denominated
		// prices use a space and decimal prices use a point.
		return m_digitsInLastPosition == 0 ? m_denominator == 0 ?"." :" " :"";
	}
    /**
     * check if buy side with stop-for-buy type, or sell side with stop-for-sell type
     */
	public static boolean likeBuyStop(boolean isOrderTypeStopForBuy, boolean isOrderTypeStopForSell, char side) {
		return side == 'B' && isOrderTypeStopForBuy || 'S' == side && isOrderTypeStopForSell;
	}
    /**
     * check if sell side with stop-for-buy type, or buy side with stop-for-sell type
     */
	public static boolean likeSellStop(boolean isOrderTypeStopForBuy, boolean isOrderTypeStopForSell, char side) {
		return 'S' == side && isOrderTypeStopForBuy || side == 'B' && isOrderTypeStopForSell;
	}
}
