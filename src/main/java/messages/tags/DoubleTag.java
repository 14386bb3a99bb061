/*
 * Carries a Double tag value written through FixTag's Double addField, which skips null; reading
 * delegates straight to getDoubleObject.
 */
package messages.tags;

import messages.MapIntToString;

public class DoubleTag extends FixTag {
	public DoubleTag(FixTags.FixTagDescription tagDescription, Double value) {
		super(tagDescription, value);
	}

	@Override public void toStream(StringBuffer buf) {
		addField(buf, (Double) value());
	}

	public static Double fromStream(MapIntToString idMap, int fixId) {
		return idMap.getDoubleObject(fixId);
	}
}
