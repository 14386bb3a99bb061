/*
 * Writes a string tag normalized and passed through EncryptionUtilities.encrypt, with no '$'
 * prefix, unlike EncodedString64Tag.
 */
package messages.tags;

import com.connection.fix.FixUtils;

import utils.EncryptionUtilities;

public class EncodedStringTag extends FixTag {

	public EncodedStringTag(final FixTags.FixTagDescription td, final String value) {
		super(td, value);
	}
	

	@Override public void toStream(final StringBuffer buf) {
		addField( buf, EncryptionUtilities.encrypt( FixUtils.normalizeString((String) value()) )	);
	}

}
