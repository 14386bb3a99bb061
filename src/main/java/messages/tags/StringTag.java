/*
 * Carries a plain string tag value written unchanged through FixTag's String addField; the
 * three-argument fromStream forwards an int default to getStr.
 */
package messages.tags;

import messages.MapIntToString;

public class StringTag extends FixTag {
	public StringTag(FixTags.FixTagDescription tagDescription, String value) {
		super(tagDescription, value);
	}

	@Override public void toStream(StringBuffer buf) {
		addField(buf, (String) value());
	}

	public static String fromStream(final MapIntToString idMap, final int fixId) {
		return idMap.getStr(fixId);
	}

	public static String fromStream(final MapIntToString idMap, final int fixId, final int defaultVal) {
		return idMap.getStr(fixId, defaultVal);
	}
}
