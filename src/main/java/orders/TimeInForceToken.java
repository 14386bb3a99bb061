/*
 * Defines a fixed set of time-in-force tokens, each with a key, a display name and a supported
 * flag, and resolves strings to them. Lookups scan ALL in order and take the first token whose key
 * matches exactly or whose display name matches ignoring case. getByKey falls back to DAY, or to a
 * new token built from the unmatched string. Tokens are equal when their keys are equal.
 */
package orders;

import com.connection.util.BaseUtils;

import lang.CL;

public class TimeInForceToken
{
	/**
	 * Uses a single space for both key and name, and is the only constant built with supported set
	 * to false.
	 */
	public static final TimeInForceToken INVALID = new TimeInForceToken(" ", " ", false);

	public static final TimeInForceToken DAY = new TimeInForceToken("DAY", CL.get(CL.DAY));

	public static final TimeInForceToken GTC = new TimeInForceToken("GTC", CL.get(CL.GTC));

	public static final TimeInForceToken GTD = new TimeInForceToken("GTD", CL.get(CL.GTD));

	public static final TimeInForceToken OPG = new TimeInForceToken("OPG", CL.get(CL.OPG));

	public static final TimeInForceToken ORTH = new TimeInForceToken("ORTH", "ORTH");

	public static final TimeInForceToken USE_ALGO = new TimeInForceToken("USE_ALGO", "USE_ALGO");

	public static final TimeInForceToken IOC = new TimeInForceToken("IOC", CL.get(CL.IOC));

	public static final TimeInForceToken PAX = new TimeInForceToken("PAX", CL.get(CL.PAX));

	public static final TimeInForceToken DTC = new TimeInForceToken("DTC", CL.get(CL.DTC));

	public static final TimeInForceToken GTX = new TimeInForceToken("GTX", CL.get(CL.GTX));

	public static final TimeInForceToken FOK = new TimeInForceToken("FOK", CL.get(CL.FOK));

	public static final TimeInForceToken AUC = new TimeInForceToken("AUC", CL.get(CL.AUC));

	/**
	 * Sets the lookup order for isKnown and getByKey; since the first match wins, a string
	 * matching several tokens resolves to the earliest one listed.
	 */
	public static final TimeInForceToken[] ALL =
	{ DAY, GTC, GTD, OPG, IOC, DTC, GTX, FOK, AUC, INVALID, ORTH, USE_ALGO, PAX };

	public static final TimeInForceToken[] DEFAULT_TIFS =
	{ DAY, GTC };

	public final String m_key;

	public final String m_displayName;

	public final boolean m_supported;

	public TimeInForceToken(String akey, String aDisplayName)
	{
		this(akey, aDisplayName, true);

	}

	public TimeInForceToken(String aKey, String aDisplayName, boolean supported)
	{
		m_key = aKey;
		m_displayName = aDisplayName;
		m_supported = supported;

	}

	public static boolean isKnown(String aKey)
	{
		for (int i = 0; i < ALL.length; i++)
		{
			TimeInForceToken t = ALL[i];
			// Key comparison is case-sensitive, while display-name comparison ignores case.
			if (t.key().equals(aKey) || t.displayName().equalsIgnoreCase(aKey))
			{
				return true;

			}
		}
		return false;

	}

	public static TimeInForceToken getByKey(String aKey, boolean aAllowUnknown)
	{
		for (int i = 0; i < ALL.length; i++)
		{
			TimeInForceToken t = ALL[i];
			if (t.key().equals(aKey) || t.displayName().equalsIgnoreCase(aKey))
			{
				return t;

			}
		}
		// With aAllowUnknown, returns a new supported token whose key and display name are both
		// aKey; otherwise getByKey("XYZ", false) returns DAY. A null aKey matches nothing and
		// reaches this branch too.
		if (aAllowUnknown)
		{
			return new TimeInForceToken(aKey, aKey);

		}
		else
		{
			return DAY;
		}
	}

	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if ((obj == null) || (getClass() != obj.getClass()))
			return false;

		TimeInForceToken otp = (TimeInForceToken)obj;

		// Display name and supported flag are ignored, so a token created for an unknown key
		// equals a constant with the same key.
		return BaseUtils.equals(key(), otp.key());

	}

	public String toString()
	{
		return m_key + ";supported=" + m_supported;

	}

	public String displayName()
	{
		return m_displayName;

	}

	public String key()
	{
		return m_key;

	}
}
