/*
 * Holds one instrument's price display settings and turns them into Price objects in two ways:
 * from numbers, by passing the settings on to each new Price, and from text, through one of three
 * parsers chosen by the settings. Plain decimal text goes to parseRegular, fraction text like "7
 * 3/4" goes to parseDenominated, and quote-style text goes to parseGarban, which reads the digits
 * after the quote using the step size of a formatted Price. Rules come from createDefault, from a
 * display rule code and value in createPriceRule, or from createCopy. The chart interface's format
 * divides a fixed-point number and reuses Price.toString.
 */
package control;

import chart.IPriceFormat;

import com.connection.util.BaseUtils;

import lang.CL;

import utils.CoreSettings;
import utils.NumberUtils;
import utils.S;
import utils.StringUtils;

/**
 * this class is responsible for the rules to parse and format price
 */
public class PriceRule  implements IPriceFormat {
	/**
	 * Zero on a new rule; createDefault and createPriceRule start at 2.
	 */
	public int m_decimals;
	public int m_denominator;
	public boolean m_allowNegativePrice;
	public boolean m_allowZeroPrice = false;
	public int m_digitsInLastPosition; //for example to parse prices like 500'40
	public Integer m_priceDisplayRule ;
	public String m_priceDisplayValue;
	/**
	 * Double.MIN_VALUE, the smallest positive double, marks "none" from parseRegular; EMPTY_VALUE
	 * is the same Double.MAX_VALUE marker that Price treats as unset.
	 */
	public static final Double NONE_VALUE = Double.MIN_VALUE;
	public static final Double EMPTY_VALUE = Double.MAX_VALUE;

	@Override public String toString() {
		return "PriceRule[decimals="
			+ m_decimals  + ", denominator=" + m_denominator 
			+ ", digitsInLastPosition=" + m_digitsInLastPosition  +  "]"; 
	}
	/**
	 * Zero decimals and zero last-position digits are not passed on, so a rule with 0 decimals
	 * produces a Price that keeps its default of 2. The Price gets copies, so later changes to
	 * this rule do not affect it.
	 */
	public Price getPrice( double dval) {
		Price result;
		if ( m_denominator == 0) {
			result = new Price( dval);
		}
		else {
			result = new Price( dval, m_denominator);
		}

		if ( m_decimals != 0) {
			result.decimals( m_decimals);
		}

		if ( m_digitsInLastPosition != 0) {
			result.digitsInLastPosition( m_digitsInLastPosition);
		}
		return result;
	}

	public Price getPrice( Double value) {
		return value == null ? null : getPrice( value.doubleValue());
	}

	public Price getPrice( String value) {
		return getPrice( value, false);
	}

	public Price getPrice( String value, boolean isEditable) {
		// Null or empty text returns null without parsing. Parse failures are caught and give
		// null; they are logged unless the text is a single space or isEditable is set.
		if ( BaseUtils.isNull( value)) {
			return null; // completely empty. if space parse exception
		}
		value = CoreSettings.removeUnicodeFormattingCharacters( value);
		Price result = null;
		try {
			// Last-position digits take precedence over the denominator, which takes precedence
			// over decimals.
			result =  m_digitsInLastPosition == 0
			? m_denominator == 0 ? parseRegular( value, m_decimals ) : parseDenominated( value)
					: parseGarban( value);
		}
		catch ( Exception e) {
			if ( !S.equalsIgnoreCase( " ", value) && !isEditable) {
				S.err( String.format( "Failed to parse '%s'", value), e);
			}
		}
		return result;
	}
	
	/**
	 * parse price no denominator
	 */
	public static Price parseRegular( String value, int decimals) {
		String numeric = StringUtils.removeNonNumericFormatting( value);
		// Text that is "none" in any case, or that leaves nothing after
		// removeNonNumericFormatting, becomes NONE_VALUE.
		Double dVal = value.equalsIgnoreCase("none") || BaseUtils.isNull( numeric)
				? NONE_VALUE
				: NumberUtils.parseDouble( numeric);
		Price result = new Price( dVal.doubleValue());
		result.decimals( decimals);
		return result;
	}
	
	/**
	 * parse denominated 7 3/4
	 */
	public final Price parseDenominated( String value) {
		// The flag is true when the text has no space at all. For "7 3/4" the space is at 1 and
		// the slash at 3, giving whole "7", numerator "3" and denominator 4, so 7.75. "3/4" reads
		// from index 0 and gives 0.75, and "6" has neither a space nor a slash, so it goes to
		// Integer.parseInt.
		boolean startsWithSpace = value.indexOf(' ') == -1;
		int posSpace = startsWithSpace ? 0: value.indexOf(' ');
		int posSlash = value.indexOf( '/', posSpace); // 7 3/4
		if ( !startsWithSpace || posSlash >= 0) {
			int posQuote = posSlash == -1 ? value.length() : posSlash;
			// A parsed denominator only serves this computation; the returned Price always uses
			// the rule's m_denominator. Without a slash, "7 3" reads as 7 + 3/m_denominator.
			int denominator = posSlash == -1 ? m_denominator : Integer.parseInt(value.substring( posSlash + 1)); // 3/4
			// A leading minus is skipped here and applied to the total, so "-7 3/4" gives -7.75
			// rather than -7 + 0.75.
			String flegIndexStr = posSpace == 0 ? null : value.substring(value.startsWith("-")?1:0, posSpace);
			long flegIndex = BaseUtils.isNull( flegIndexStr) ? 0 : Long.parseLong( flegIndexStr);
			long fleg = Long.parseLong( value.substring((posSpace != 0 || value.startsWith("-")) ? posSpace + 1: posSpace, posQuote).trim()); // fleg of 602 4/8 is 4 
			double dval = flegIndex + (double)fleg / denominator;
			return new Price ( value.startsWith("-") ? -1 * dval : dval, m_denominator);
		}
		return new Price( Integer.parseInt(value), m_denominator); // 6
	}
	// 4904'8
	public final Price parseGarban( String value) {
		int posQuote = value.indexOf( '\'');
		int len = value.length();
		// The sign is kept separately because "-0'5" parses to a whole part of 0, which cannot
		// carry it.
		int dirSign = value.startsWith( "-")? -1 : 1;
		// read the first part until quote. 
		int wholePart = 0;
		// A quote at index 0 means no whole part; with no quote, the whole text is the whole part.
		if (posQuote != 0) {
			wholePart = (new Double(Double.parseDouble(value.substring( 0, posQuote == -1 ? len : posQuote)))).intValue();
		}

		double fractional = 0;
		if ( posQuote != -1 && posQuote != len - 1) {
			// The smallest step is one last-position part of one denominator unit, so denominator
			// 32 with 4 parts gives 1/128. The length of its formatted fraction, without the
			// quote, caps how many digits after the quote are read.
			double fractionPart = 1.0 / // digits in last part
					(m_denominator * m_digitsInLastPosition);
			Price price =  getPrice( fractionPart);
			
			String garban = price.getFraction();
			garban = garban.replace( "'","");
			int fractionLength = garban.length();
			int flegValAfterQuote = posQuote + 1;
			int otherLength = Math.min( fractionLength + flegValAfterQuote, len);
			double nominator = Integer.parseInt( value.substring(posQuote + 1,  otherLength));
			nominator /= 10; // for '988 the nominator becomes 98.8
			// With denominator 32 and 4 parts, the digits "085" give nominator 8.5, and 8.5 / 32 =
			// 0.265625 is 34 steps of 1/128, so "4904'085" parses to 4904.265625.
			double fraction = (int) Math.floor( (nominator / m_denominator) / fractionPart + 0.5); // round to nearest
			fractional = fraction * fractionPart;
		}

		double result = (Math.abs( wholePart) + fractional) * dirSign;
		Price resultAsPrice = new Price( result, m_denominator);
		resultAsPrice.digitsInLastPosition( m_digitsInLastPosition);
		return resultAsPrice;
	}
	
	public Price getPriceIncrement( String value) {
		// Text with a slash is read as a fraction even when the rule has no denominator; anything
		// else is parsed with the rule's decimals.
		return value.indexOf('/') == -1 ? parseRegular( value, m_decimals) : parseDenominated( value);
	}
	
	public static PriceRule createDefault() {
		PriceRule result = new PriceRule();
		result.decimals( 2);
		return result;
	}
	@Override
	public String format(long num, long denominator) {
		// num 775 over 100 formats as 7.75 with this rule's settings, including the left-to-right
		// wrapping of Price.toString.
		double value = (double) num / denominator;
		return getPrice(value).toString();
	}

	public boolean isDenominated() {
		// Quote-style rules also set a denominator, so they are excluded here.
		return m_denominator != 0 && !isGarban();
	}
	/**
	 * creates a rule from the price display rule and its value
	 */
    public static PriceRule createPriceRule(Integer priceDisplayRule ,String priceDisplayValue) {
    	PriceRule priceRule = new PriceRule();
    	priceRule.priceDisplayRule( priceDisplayRule);
		priceRule.priceDisplayValue( priceDisplayValue);
		priceRule.decimals( 2);
		// Rule 1 sets decimals, rules 2 and 3 set the denominator, and rule 4 reads
		// "digits,denominator" such as "4,32". A null rule, an empty value or any other code keeps
		// 2 decimals. The value must parse as integers, otherwise the NumberFormatException
		// reaches the caller.
		if(priceDisplayRule != null && !BaseUtils.isNull( priceDisplayValue)) {
			if(priceDisplayRule.intValue() == 1) {
				priceRule.decimals( Integer.parseInt( priceDisplayValue));
			}
			else if(priceDisplayRule.intValue() == 2) {
				priceRule.denominator( Integer.parseInt( priceDisplayValue));
			}
			else if(priceDisplayRule.intValue() == 3) {
				priceRule.denominator( Integer.parseInt( priceDisplayValue));
			}
			else if(priceDisplayRule.intValue() == 4) {
				int posComma = priceDisplayValue.indexOf(',');
				int digitsInLastPosition = Integer.parseInt(priceDisplayValue.substring( 0, posComma));
				int denominator = Integer.parseInt(priceDisplayValue.substring( posComma+ 1));
				priceRule.denominator( denominator);
				priceRule.digitsInLastPosition( digitsInLastPosition);
			}
		}
	return priceRule;
	 
	}
	public static PriceRule createCopy(PriceRule priceRule) {
				PriceRule result = new PriceRule();
		// Every setting, including m_allowZeroPrice, is copied.
		result.priceDisplayRule( priceRule.m_priceDisplayRule);
		result.allowZeroPrice( priceRule.m_allowZeroPrice);
		result.priceDisplayValue( priceRule.m_priceDisplayValue);
		result.decimals( priceRule.m_decimals);
		result.denominator( priceRule.m_denominator);
		result.digitsInLastPosition( priceRule.m_digitsInLastPosition);
		result.allowNegativePrice( priceRule.m_allowNegativePrice);
		return result;
	}
	
	/**
	 * Localized text from CL; isNone compares it exactly and case-sensitively, unlike the literal
	 * "none" that parseRegular accepts in any case.
	 */
	public static final String NONE = CL.get( CL.NONE);

	public static boolean isEmptyValue(Double priceAsDoubleValue)
	{
		// Uses Double.equals on the boxed constant, so null gives false.
		return EMPTY_VALUE.equals( priceAsDoubleValue);
	}
	public static boolean isNoneValue(Double priceAsDoubleValue)
	{
		return NONE_VALUE.equals( priceAsDoubleValue);
	}
	public static boolean isNone( CharSequence sValue)
	{
		return sValue != null && NONE.contentEquals( sValue);
	}
	public double getPriceDoubleOrInvalid(String priceAsString)
	{
		Price price = getPrice( priceAsString);
		// Unparseable or empty text gives the Double.MAX_VALUE unset marker.
		return price != null ? price.valueDouble().doubleValue() : Double.MAX_VALUE;
	}
	public Double getPriceDoubleOrNull(String priceAsString)
	{
		Price price = getPrice( priceAsString);
		return price != null ? price.valueDouble() : null;
	}

	public void allowNegativePrice(boolean allowNegivePrice) {
		m_allowNegativePrice = allowNegivePrice;
	}

	public boolean allowNegativePrice() {
		return m_allowNegativePrice;
	}
	public void allowZeroPrice(boolean allowZerop) {
		m_allowZeroPrice = allowZerop;
	}

	public boolean allowZeroPrice() {
		return m_allowZeroPrice;
	}
	
	public int decimals() {
		return m_decimals;
	}
	
	public void decimals( int decimals) {
		m_decimals = decimals;
	}
	public int denominator() {
		return m_denominator;
	}
	
	public void denominator( int denominator) {
		m_denominator = denominator;
	}
	public void digitsInLastPosition( int digitsInLastPosition) {
		m_digitsInLastPosition = digitsInLastPosition;
	}

	public boolean isGarban() {
		return m_digitsInLastPosition != 0;
	}
	public Integer priceDisplayRule() {
		return m_priceDisplayRule;
	}
	
	public void priceDisplayRule( Integer rule) {
		m_priceDisplayRule = rule;
	}
	public String priceDisplayValue() {
		return m_priceDisplayValue;
	}
	
	public void priceDisplayValue( String value) {
		m_priceDisplayValue = value;
	}
}
