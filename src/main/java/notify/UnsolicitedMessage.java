/*
 * Holds the custom key and value tags read from a server notification's tag map, exposed through
 * read-only accessors and public final fields.
 */
package notify;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

public class UnsolicitedMessage
{
	public UnsolicitedMessage(final MessageProxy msg)
	{
		final MapIntToString map = msg.idMap();
		m_key = FixTags.CUSTOM_STRING_KEY.fromStream(map);
		m_value = FixTags.CUSTOM_STRING_VALUE.fromStream(map);
	}

	public String key()
	{
		return m_key;
	}

	public String value()
	{
		return m_value;
	}

	public final String m_key;
	public final String m_value;
}
