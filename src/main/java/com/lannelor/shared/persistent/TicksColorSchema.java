/*
 * Two tick color schemas, each with a fixed code name for storage and a localized display name
 * supplied by its own displayName body. byCodeName maps a stored code back to its constant by
 * exact, case-sensitive comparison and returns null for an unknown or null code.
 */
package com.lannelor.shared.persistent;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

/**
 * Ticks coloring schema
 */
public enum TicksColorSchema
{
	REGULAR("Regular") //green is up, red is down
	{

                public String displayName()
                {
                    return L.getString(R.string.REGULAR_TICK_COLORS_SCHEMA);
                }
            },
	INVERSE("Inverse")
	{

                public String displayName()
                {
                    return L.getString(R.string.REVERSE_TICK_COLORS_SCHEMA);
                }
            };
	
	private final String m_codeName;
	
	public static TicksColorSchema byCodeName(String codeName)
	{
		final TicksColorSchema values[] = TicksColorSchema.values();
		for (TicksColorSchema s : values)
		{
			if (s.codeName().equals(codeName))
			{
				return s;
			}
		}
		// Reached for "regular" in lower case or for a null code, since equals is case-sensitive
		// and false for null.
		return null;
	}
	
	TicksColorSchema(String codeName)
	{
		m_codeName = codeName;
	}
	
	public String codeName()
	{
		return m_codeName;
	}
	
	public abstract String displayName();
}
