/*
 * Defines the top-level notification message types, each with a JSON code and a FIX number, and
 * decodes either form back to its constant. Each constant's constructor registers itself in the
 * two outer lookup maps. The maps are therefore filled only once the enum class has been
 * initialised, and calling decodeType triggers that initialisation itself.
 */
package feature.fyi.lib.communication;

import feature.fyi.lib.FYIFacade;
import feature.fyi.lib.json.IJSONMessageTypeValue;

import java.util.HashMap;
import java.util.Map;

public abstract class FYIMessageType
{
  public final static Map<String, IJSONMessageTypeValue> STRING_MAP = new HashMap<String, IJSONMessageTypeValue>();
  public final static Map<Integer, IJSONMessageTypeValue> INT_MAP = new HashMap<Integer, IJSONMessageTypeValue>();

  public enum FYIMessageTypeEnum implements IJSONMessageTypeValue
  {
    NONE(" ", 0),

    SUBSCRIBE("S", 1),

    NOTIFICATION("N", 3),

    MARK_READ("M", 4),

    UPDATE("U", 5),

    BADGE_NUMBER("BN", 6),

    DISCLAIMER("D", 7),

    GENERIC_ACK("A", 10),
    
    DELIVERY_PREFS("P", 26),

    HTML("H", 12),
    HTMLR("HR", 13),
    
    // === NS TYPES
    SUBSCRIBE_NS("S-NS", 14),
    STOP_NS("T-NS", 15),
    MARK_READ_NS("M-NS", 16),
    DISCLAIMER_NS("D-NS", 17);

    private final String m_jsonTypeVale;
    private final int m_fixTypeValue;

    FYIMessageTypeEnum(String jsonTypeValue, int fixTypeValue)
    {
      m_jsonTypeVale = jsonTypeValue;
      m_fixTypeValue = fixTypeValue;
      
      STRING_MAP.put(jsonTypeValue, this);
      INT_MAP.put(fixTypeValue, this);
    }

	/**
	 * Returns only the first character, so "S-NS" gives 'S', the same as SUBSCRIBE.
	 */
	public char charValue() {
		return m_jsonTypeVale.charAt(0);
	}

	/**
	 * Needs a non-empty string, and for bad numeric input it needs an installed FYIFacade to log
	 * to. A leading digit selects lookup by FIX number: "26" gives DELIVERY_PREFS, while "2x"
	 * fails to parse and returns null after logging. Any other first character selects lookup by
	 * JSON code, so "BN" gives BADGE_NUMBER. Unknown values return null.
	 */
	public static FYIMessageTypeEnum decodeType(String typeVal)	{
		char first = typeVal.charAt(0);
		if (first >= '0' && first <= '9')
		{
			try
			{
				Integer value = Integer.parseInt(typeVal);
				return (FYIMessageTypeEnum) INT_MAP.get(value);
			}
			catch (Exception ex)
			{
				FYIFacade.instance().logger().log(ex);
				return null;
			}
		}
		else
		{
			return (FYIMessageTypeEnum) STRING_MAP.get(typeVal);
		}
	}

    @Override
	public String toString()
    {
    	return name() + "(JSON="+m_jsonTypeVale+", FIX="+m_fixTypeValue+")";
    }

	@Override
	public int fixValue()
	{
		return m_fixTypeValue;
	}

	@Override
	public String jsonValue()
	{
		return m_jsonTypeVale;
	}
  }
}
