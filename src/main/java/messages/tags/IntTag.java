/*
 * Carries an Integer tag value; reading offers a primitive form via getInt and a boxed form via
 * getInteger, and MapIntToString decides how an absent tag is handled.
 */
package messages.tags;

import messages.MapIntToString;

public class IntTag extends FixTag {
	public IntTag(FixTags.FixTagDescription tagDescription, 
				  Integer value) {
		super(tagDescription, value);
	}

	@Override public void toStream(StringBuffer buf) {
		addField(buf, (Integer) value());
	}

	public static int intFromStream(final MapIntToString idMap, final int fixId) {
		return idMap.getInt(fixId);
	}

	public static Integer fromStream(final MapIntToString idMap, final int fixId) {
		return idMap.getInteger(fixId);
	}

}
