/*
 * Lists the attach order kinds, each with a stable key and a localized label resolved in the
 * constructor. get matches either the key or the label and returns null for empty or unknown
 * input.
 */
package com.lannelor.shared.activity.orders;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

public enum AttachOrderType
{
	NONE("none",R.string.NONE),
	PROFIT_TAKER("profit_taker",R.string.PROFIT_TAKER),
	STOP_LOSS("stop_loss",R.string.STOP_LOSS),
	BRACKET("bracket",R.string.BRACKET),;

	private AttachOrderType(String key, int stringId)
	{
		m_key = key;
		m_string = L.getString(stringId);
	}

	public static AttachOrderType get(String key)
	{
		if(BaseUtils.isNull(key))
			return null;
		
		for(AttachOrderType value : values())
			if(value.key().equals(key) || value.string().equals(key))
				return value;
		
		return null;
	}

	public String key()
	{
		return m_key;
	}
	
	public String string()
	{
		return m_string;
	}
	
	private String m_key;
	private String m_string;
}
