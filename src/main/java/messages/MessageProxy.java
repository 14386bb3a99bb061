/*
 * Wraps one message string and reads its tag values, scanning the text until idMap() parses it
 * once into a map, after which tagValue(int) reads the map instead.
 */
package messages;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import feature.fyi.lib.FyiUtils;

import messages.tags.FixTags;

import notify.ClientSettings;

import utils.S;
import utils.StringUtils;

/**
 * 
 * A holder for a message and its lazily parsed fields
 * 
 * 
 */
public class MessageProxy {
	/**
	 * The separator followed by the JSON payload tag id, so it matches that payload anywhere
	 * except at the very start of the message.
	 */
	public	static final String				JSON_PAYLOAD_ID	= FixUtils.FIELDSEPARATOR + FixTags.JSON_PAYLOAD.fixId();
	public final String						m_msg;
	public final String						m_msgOrig;
	public boolean							m_decrypted;
	public MapIntToString					m_idMap;

	public MessageProxy(final String msg) {
		this(msg, false);
	}

	public MessageProxy(String msg, final boolean decrypted) {
		// Kept before any unescaping so that origMessage() returns the text as received.
		m_msgOrig = msg;
		
		// Unescaping runs only under this setting; otherwise m_msg equals m_msgOrig.
		if (ClientSettings.s_sendLocale) {
			if (msg.contains(JSON_PAYLOAD_ID))
				msg = FyiUtils.unescapeUnicode(msg);
			
			if (msg.indexOf(27) >= 0)
				msg = StringUtils.unescapeUnicode(msg);
		}		

		m_msg = msg;
		m_decrypted = decrypted;
	}

	public String logFoPiiMsg() {
		
		// The summary keeps tag 35 and, when present, the sub-message type and request id, then
		// "..." in place of the remaining fields.
		StringBuilder strb = new StringBuilder();		
		strb.append(35).append('=').append(tagValue(35)).append(FixUtils.FIELDSEPARATOR);
		
		String subMsgType = tagValue(FixTags.SUBMSG_TYPE.fixId());
		
		if (BaseUtils.isNotNull(subMsgType) )
			strb.append(FixTags.SUBMSG_TYPE.fixId()).append('=').append(subMsgType).append(FixUtils.FIELDSEPARATOR);
		String requestId = tagValue(FixTags.REQUEST_ID.fixId());
		
		if (BaseUtils.isNotNull(requestId)) 
			strb.append(FixTags.REQUEST_ID.fixId()).append('=').append(requestId);
		strb.append("...");
		return strb.toString();
	}
	
	// the value will be start <tag><=><value> or finish (<FIELDSEPARATOR><tag><=><value>)
	public static String tagValue(String str, int tag) {
		String res = null;
		try {
			String prefix = tag + "=";
			int index = str.indexOf(prefix);
			
			if (index >= 0) {
				// A hit that is neither at the start nor after a separator lies inside a longer
				// tag, so the search is repeated with the separator included. Writing | for the
				// separator, tag 35 in "135=x|35=D" first hits index 1, then "|35=" hits index 5,
				// giving "D".
				if ((index > 0) && str.charAt(index - 1) != FixUtils.FIELDSEPARATOR_CHAR) {
					String prefix2 = FixUtils.FIELDSEPARATOR + prefix;
					index = str.indexOf(prefix2);
					prefix = prefix2;
				}
	
				if (index >= 0) {
					int endIndex = str.indexOf(FixUtils.FIELDSEPARATOR, index + 1);
					res = endIndex > 0
							? str.substring(index + prefix.length(), endIndex)
							: str.substring(index + prefix.length());
				}
			}
		} catch (Exception e) {
			S.err(e);
		}		
		
		return res;		
	}

	public String tagValue(int tag) {
		// Map lookups apply only after idMap() has parsed the message; until then each call
		// rescans m_msg.
		return m_idMap != null 
			? m_idMap.getStr(tag) 
			: tagValue(m_msg, tag);
	}
	
	public MapIntToString idMap() {
		if (m_idMap == null)
			m_idMap = MapIntToString.parse(m_msg);
		return m_idMap;
	}
	
	@Override public String toString() {
		return "MessageProxy[" + m_msg + "]";
	}

	public boolean decrypted() {
		return m_decrypted;
	}
	
	public String message() {
		return m_msg;
	}
	
	public String origMessage() {
		return m_msgOrig;
	}

}
