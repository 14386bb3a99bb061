/*
 * Base for typed tags: each holds a tag description and a value, and a subclass's toStream picks
 * the addField overload that appends "id=value" plus the field separator to the buffer. The
 * numeric, Boolean and Character overloads write nothing for a null value, so absent fields leave
 * no trace in the message.
 */
package messages.tags;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import messages.FixConstants;

abstract public class FixTag extends FixConstants {
	public final Object m_value;
	public final FixTags.FixTagDescription m_tagDescription;

	public int fixId() {
		return m_tagDescription.fixId();
	}

	public FixTag(FixTags.FixTagDescription tagDescription, Object value) {
		m_tagDescription = tagDescription;
		m_value = value;
	}

	public Object value() {
		return m_value;
	}

	public FixTags.FixTagDescription tagDescription() {
		return m_tagDescription;
	}

	public abstract void toStream(final StringBuffer buf);

	public String getStringValue() {
		return (m_value != null ? m_value.toString() : null);
	}

	public void addField(final StringBuffer buf, final String str) {
		// Unlike the other overloads, the empty check goes through BaseUtils.isNull and the write
		// goes through the inherited three-argument addField.
		if (BaseUtils.isNull(str))
			return;
		addField(buf, m_tagDescription.fixId(), str);
	}

	public void addField(final StringBuffer buf, final Long num) {
		if (num == null)
			return;
		buf.append(tagDescription().fixId()).append('=').append(num).append(FixUtils.FIELDSEPARATOR);
	}

	public void addField(final StringBuffer buf, final Double num) {
		if (num == null)
			return;
		buf.append(tagDescription().fixId()).append('=').append(num).append(FixUtils.FIELDSEPARATOR);
	}

	public void addField(final StringBuffer buf, final Integer num) {
		if (num == null)
			return;
		buf.append(tagDescription().fixId()).append('=').append(num).append(FixUtils.FIELDSEPARATOR);
	}

	public void addField(final StringBuffer buf, final Boolean flag) {
		if (flag == null)
			return;
		buf.append(tagDescription().fixId()).append('=').append(toFixEncodable(flag)).append(FixUtils.FIELDSEPARATOR);
	}

	public static String toFixEncodable(final Boolean flag) {
		// This is the Boolean wire form: true becomes "1" and false "0". A null flag would throw
		// on unboxing, which addField prevents by returning early.
		return flag.booleanValue() ? "1" : "0";
	}

	public static Boolean fromFixEncodable(final String s) {
		// Only the exact text "1" decodes as true; "0", "true" and null all give FALSE.
		return "1".equals(s)  ? Boolean.TRUE : Boolean.FALSE;
	}

	public void addField(final StringBuffer buf, final Character ch) {
		if (ch == null)
			return;
		buf.append(tagDescription().fixId()).append('=').append(ch).append(FixUtils.FIELDSEPARATOR);
	}

	@Override  public String toString() {
		return "FixTag["	+ tagDescription().tag()
				+ '('	+ tagDescription().fixId()
				+ ")="	+ (m_value != null ? m_value.toString() : "null")
				+ ']';
	}

	/**
	 * Tags serialize only through toStream, so the inherited body encoding is refused.
	 */
	@Override
	public void encodeBody(StringBuffer buf) {
		throw new UnsupportedOperationException();
	}
}
