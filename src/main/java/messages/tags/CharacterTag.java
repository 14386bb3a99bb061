/*
 * Carries a Character tag value written as id=char; fromStream returns null when the map lacks the
 * tag and otherwise boxes the result of getChar.
 */
package messages.tags;

import messages.MapIntToString;

public class CharacterTag extends FixTag {
	public CharacterTag(FixTags.FixTagDescription tagDescription, Character value) {
		super(tagDescription, value);
	}

	@Override public void toStream(final StringBuffer buf) {
		addField(buf, (Character) value());
	}

	public static Character fromStream(MapIntToString idMap, int fixId) {
		return idMap.getStr(fixId) == null ? null : Character.valueOf(idMap.getChar(fixId));
	}
}
