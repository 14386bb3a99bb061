/*
 * Holds a numeric tag parsed from text as an Integer when possible and otherwise as a Double, and
 * keeps the original text; writing converts back without exponent notation.
 */
package messages.tags;

import com.connection.util.BaseUtils;

import java.math.BigDecimal;

import messages.MapIntToString;

import utils.S;

public class FractionTag extends FixTag {
	public final String m_originalStr;

	public FractionTag(FixTags.FixTagDescription tagDescription, String value) {
		this(tagDescription, parseValue(value), value);
	}

	public FractionTag(FixTags.FixTagDescription tagDescription, Number value, String strVal) {
		super(tagDescription, value);
		m_originalStr = strVal;
	}

	@Override public void toStream(StringBuffer buf) {
		Number num = (Number) value();
		if (value() != null) {
			// Integral values go through intValue. For example, 3000000000 parsed as Double 3.0E9
			// fails isInteger because intValue saturates, so the double path prints "3000000000".
			BigDecimal big = isInteger(num) 
							? BigDecimal.valueOf(num.intValue()) 
							: BigDecimal.valueOf(num.doubleValue());
			addField(buf, big.toPlainString());
		}
	}

	public static boolean isInteger(final Number num) {
		return num.doubleValue() == num.intValue();
	}

	public static Number fromStream(MapIntToString idMap, int fixId) {
		return parseValue(idMap.getStr(fixId));
	}

	public static Number parseValue(String str) {
		Number num = null;

		if (BaseUtils.isNull(str))
			return null;
		
		try {
			// Integer is tried first, so "12" stays Integer 12, while "12.5" or text out of int
			// range falls through to Double.
			num = Integer.parseInt(str);
		} catch (NumberFormatException e1) {
			;
		}
		
		if (num == null) {
			try {
				num = Double.parseDouble(str);
			} catch (NumberFormatException e) {
				;
			}
		}
		
		if (num == null)
			S.err("FractionTag.parseValue: failed to parse " + str);
		
		return num;
	}

	public String strValue() {
		return m_originalStr;
	}
}
