/*
 * Carries raw bytes written as Base64 text; fromString decodes such text back and gives null when
 * BaseUtils.isNotNull rejects the input.
 */
package messages.tags;

import com.connection.util.BaseUtils;

import utils.Base64;

public class LightBytes64Tag extends FixTag {
	public LightBytes64Tag(FixTags.FixTagDescription tagDescription, final byte[] value) {
		super(tagDescription, value);
	}
	
	@Override public void toStream(final StringBuffer buf) {
		addField(buf, new String( Base64.encode((byte[]) value())) );
	}
	
	public static byte[] fromString(String str) {
		return BaseUtils.isNotNull(str) ? Base64.decode(str.getBytes()) : null;
	}

	/**
	 * Returns the raw bytes decoded with the platform default charset, not the Base64 form that
	 * toStream writes; toString shows the same text.
	 */
	@Override
	public String getStringValue() {
		byte[] bytes = (byte[]) value();
		return bytes != null ? new String(bytes) : null;
	}
	
	@Override public String toString() {
		byte[] bytes = (byte[]) value();
		return "FixTag["	+ tagDescription().tag()
				+ '('	+ tagDescription().fixId()
				+ ")="	+ (bytes != null ? new String((byte[]) value()) : "null") + ']';
	}	
}
