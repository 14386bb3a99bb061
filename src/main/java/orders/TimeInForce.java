/*
 * Parses a serialized time-in-force string of the form key or key/tok,tok into a TimeInForceToken
 * plus extra capabilities and supported order types. The part before the first slash picks the
 * token through TimeInForceToken.getByKey. Each comma-separated token after it is either "o" or
 * "a", kept in m_capability and tested by isRthSupported and isUseAlgoSupported, or an
 * OrderTypeToken key, kept in m_supportedOrderTypes. Ordering uses only the sorting order given at
 * construction, while equality compares only the token.
 */
package orders;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import utils.ArString;
import utils.ICriteria;
import utils.S;

public class TimeInForce implements Comparable
{
	public static final ICriteria OUTSIDE_RTH_CRITERIA = new ICriteria()
	{
		public boolean accept(Object anObject)
		{
			return BaseUtils.equals(anObject, "o");

		}
	};

	public static final ICriteria USE_ALGO__CRITERIA = new ICriteria()
	{
		public boolean accept(Object anObject)
		{
			return BaseUtils.equals(anObject, "a");

		}
	};

	/**
	 * Orders by sortingOrder through compareTo; the Object overload casts, so a non-TimeInForce
	 * element throws ClassCastException.
	 */
	public static final Comparator TIME_IN_FORCE_COMPARATOR = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			return compare((TimeInForce) o1, (TimeInForce) o2);

		}
		public int compare(TimeInForce aExp, TimeInForce aOther)
		{
			return aExp.compareTo(aOther);

		}
	};

	public final TimeInForceToken m_token;

	public final ArString m_capability = new ArString();

	public final List m_supportedOrderTypes = new ArrayList();

	/**
	 * Both constructors overwrite this default; createInvalidTIF passes -1 explicitly.
	 */
	public int m_sortingOrder = -1;


	public int compareTo(Object aOther)
	{
		return compareTo((TimeInForce) aOther);
	}

	public boolean isRthSupported()
	{
		return m_capability.indexOf(OUTSIDE_RTH_CRITERIA) >= 0;

	}


	public boolean isUseAlgoSupported()
	{
		return m_capability.indexOf(USE_ALGO__CRITERIA) >= 0;

	}

	/**
	 * Ascending by sorting order, so a TIF built with 0 sorts before one built with 2; a null
	 * aOther throws NullPointerException.
	 */
	public int compareTo(TimeInForce aOther)
	{
		return Integer.compare(m_sortingOrder, aOther.sortingOrder());
	}


	public TimeInForce(String aSerialized, int aSortingOrder, boolean aDoNotUseDefaultIfKnown)
	{
		StringTokenizer colonTokenizer = null;

		int i = aSerialized.indexOf('/');
		// For "GTC/o,a" the key is "GTC"; with no slash the whole string is the key. An unmatched
		// key becomes DAY unless aDoNotUseDefaultIfKnown is true, which creates a new token
		// instead.
		m_token = TimeInForceToken.getByKey(i == -1 ? aSerialized : aSerialized.substring(0, i), aDoNotUseDefaultIfKnown);

		m_sortingOrder = aSortingOrder;

		if (i != -1)
		{
			// Only the text after the first slash is split on commas, so "GTC/o,a" yields the
			// tokens "o" and "a".
			colonTokenizer = new StringTokenizer(aSerialized.substring(i + 1), ",");
		}

		if (colonTokenizer != null)
		{
			while (colonTokenizer.hasMoreTokens())
			{
				String tok = colonTokenizer.nextToken();
				if (BaseUtils.equals(tok, "o"))
				{
					m_capability.add("o");

				}
				else if (BaseUtils.equals(tok, "a"))
				{
					m_capability.add("a");

				}
				else
				{
					// Any token other than "o" or "a" is looked up as an order type; unknown ones
					// are logged and dropped instead of failing construction.
					OrderTypeToken orderType = OrderTypeToken.getByKey(tok);
					if (!OrderTypeToken.isNull(orderType))
					{
						m_supportedOrderTypes.add(orderType);

					}
					else
					{
						S.err("Unknown TIFs specific capability token '" + tok + "' in " + aSerialized);

					}
				}
			}
		}
	}


	public TimeInForce(String aSerialized, int aSortingOrder)
	{
		this(aSerialized, aSortingOrder, false);

	}

	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if ((obj == null) || (getClass() != obj.getClass()))
			return false;

		TimeInForce tif = (TimeInForce) obj;

		// Two TIFs with different capabilities or sorting orders but the same token are equal.
		return BaseUtils.equals(m_token, tif.token());

	}

	public String toString()
	{
		// Each non-empty list is followed by a comma; empty lists are left out entirely.
		return m_token + ";" + (m_capability.size() > 0 ? "capabilities=" + m_capability.toString() + "," : "") + (m_supportedOrderTypes.size() > 0 ? "order types=" + m_supportedOrderTypes.toString() + "," : "");

	}

	public static TimeInForce createInvalidTIF()
	{
		// INVALID's key is a single space, so no slash is found and getByKey matches INVALID
		// itself.
		return new TimeInForce(TimeInForceToken.INVALID.key(), -1);

	}

	public static boolean isInvalid(TimeInForce aTif)
	{
		// A null argument gives false.
		return aTif != null && BaseUtils.equals(aTif.token(), TimeInForceToken.INVALID);

	}

	public static boolean isKnownTif(String aTif)
	{
		if (!BaseUtils.isNull(aTif))
		{
			// Drops the capability suffix the same way the constructor does, so "DAY/o" counts as
			// known.
			int i = aTif.indexOf('/');
			aTif = i != -1 ? aTif.substring(0, i) : aTif;
			return TimeInForceToken.isKnown(aTif);
		}
		return false;

	}

	public int sortingOrder()
	{
		return m_sortingOrder;
	}

	public List supportedOrderTypes()
	{
		return m_supportedOrderTypes;
	}

	public TimeInForceToken token()
	{
		return m_token;
	}
}
