/*
 * Writes a string tag after normalizing it, passing it through encrypt64 and prefixing '$'; the
 * static encodeValue builds that form without a tag.
 */
package messages.tags;

import com.connection.fix.FixUtils;

import utils.EncryptionUtilities;

public class EncodedString64Tag extends FixTag {

	public EncodedString64Tag(final FixTags.FixTagDescription td, final String value) {
		super(td, value);
	}
	
	

	@Override public void toStream(final StringBuffer buf) {
		addField( buf, encodeValue((String) value()) );
	}
	
	public static String encodeValue(String str) {
		return '$' + EncryptionUtilities.encrypt64(FixUtils.normalizeString(str));
	}
	
}
