/*
 * Carries a Long tag value written via FixTag's Long addField; reading offers a boxed Long from
 * getLongObject and a primitive long from getLong.
 */
package messages.tags;

import messages.MapIntToString;

public class LongTag extends FixTag {
	public LongTag(FixTags.FixTagDescription tagDescription, Long value) {
		super(tagDescription, value);
	}

	@Override public void toStream(StringBuffer buf) {
		addField(buf, (Long) value());
	}

	public static Long fromStream(MapIntToString idMap, int fixId) {
		return idMap.getLongObject(fixId);
	}

	public static long longFromStream(final MapIntToString idMap, final int fixId) {
		return idMap.getLong(fixId);
	}
}
