/*
 * Carries a Boolean tag value, written as 1 or 0 through FixTag; reading yields null when the tag
 * is absent from the map.
 */
package messages.tags;

import messages.MapIntToString;

public class BooleanTag extends FixTag {
	public BooleanTag(FixTags.FixTagDescription tagDescription,	Boolean value) {
		super(tagDescription, value);
	}

	@Override public void toStream(StringBuffer buf) {
		addField(buf, (Boolean) value());
	}

	public static Boolean fromStream(MapIntToString idMap, int fixId) {
		return idMap.getStr(fixId) == null ? null : idMap.getBoolean(fixId);
	}
}
