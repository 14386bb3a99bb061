package feature.fyi.lib.communication;

import feature.fyi.lib.FYIFacade;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;
import feature.fyi.lib.json.IJSONMessageTypeValue;

import java.util.HashMap;
import java.util.Map;

public abstract class FYIMessageSubtype
{	
  /**
   * Filled by the enum constructors. String codes are scoped by parent type, because "R", "D" and
   * others repeat across types.
   */
  public final static Map<IJSONMessageTypeValue, Map<String, IJSONMessageTypeValue>> STRING_MAP = new HashMap<IJSONMessageTypeValue, Map<String, IJSONMessageTypeValue>>();
  /**
   * One global map keyed by FIX number, where a later constant overwrites an earlier one.
   * SET_CONFIGURATION and DELIVERY_PREFS_QUERY both use 26, so here 26 gives DELIVERY_PREFS_QUERY;
   * decodeType picks the constant of the given parent first.
   */
  public final static Map<Integer, IJSONMessageTypeValue> INT_MAP = new HashMap<Integer, IJSONMessageTypeValue>();
   
  public enum FYIMessageSubtypeEnum implements IJSONMessageTypeValue
  {
    NONE(FYIMessageTypeEnum.NONE, " ", 0, 0),

    USER_CONFIGURATION_REQUEST(FYIMessageTypeEnum.SUBSCRIBE, "R", 23, 24),

    USER_TYPE_CONFIGURATION_REQUEST(FYIMessageTypeEnum.SUBSCRIBE, "RT", 29, 30),

    START_SUBSCRIPTION(FYIMessageTypeEnum.SUBSCRIBE, "I", 1, 1),

    GET_MORE_NOTIFICATIONS(FYIMessageTypeEnum.SUBSCRIBE, "M", 11, 11),

    STOP_SUBSCRIPTION(FYIMessageTypeEnum.SUBSCRIBE, "D", 2, 2),

    META_CONFIGURATION(FYIMessageTypeEnum.SUBSCRIBE,"L", 21, 22),

    SET_CONFIGURATION_LIST(FYIMessageTypeEnum.SUBSCRIBE,"SL", 25, 25),

    SET_CONFIGURATION(FYIMessageTypeEnum.SUBSCRIBE,"S", 26, 26),

    /* DISCLAIMER SUBTYPE */
    REQUEST_DISCLAIMER(FYIMessageTypeEnum.DISCLAIMER, "R", 7, 7),

    RESPONSE_DISCLAIMER(FYIMessageTypeEnum.DISCLAIMER, "D", 8, 8),

    MARK_DISCLAIMER_READ(FYIMessageTypeEnum.DISCLAIMER, "M", 9, 9),
      
    /* DELIVERY SUBTYPE */	    
	DELIVERY_PREFS_QUERY(FYIMessageTypeEnum.DELIVERY_PREFS, "Q", 26, 26),

	DELIVERY_PREFS_RESPONSE(FYIMessageTypeEnum.DELIVERY_PREFS, "R", 27, 27),

	DELIVERY_PREFS_UPDATE(FYIMessageTypeEnum.DELIVERY_PREFS, "U", 28, 28),

	DELIVERY_PREFS_REMOVE(FYIMessageTypeEnum.DELIVERY_PREFS, "D", 31, 31),

    // === NS SUBTYPE
    START_SUBSCRIPTION_NS(FYIMessageTypeEnum.SUBSCRIBE_NS, "I", 14, 14),

    STOP_SUBSCRIPTION_NS(FYIMessageTypeEnum.SUBSCRIBE_NS, "D", 15, 15),

    /* DISCLAIMER SUBTYPE */
    REQUEST_DISCLAIMER_NS(FYIMessageTypeEnum.DISCLAIMER_NS, "R", 17, 17);

	private final String m_jsonTypeValue;
    private final int m_fixTypeValue;
    private final IJSONMessageTypeValue m_parentType;

    /**
     * The alternate FIX value is only registered for decoding; fixValue always returns the primary
     * value.
     */
    FYIMessageSubtypeEnum(IJSONMessageTypeValue parentType, String jsonSubtypeValue, int fixSubtypeValue, int altFixSubtypeValue)
    {
      m_jsonTypeValue = jsonSubtypeValue;
      m_parentType = parentType;
      m_fixTypeValue = fixSubtypeValue;
      Map<String, IJSONMessageTypeValue> userEnumMap = STRING_MAP.get(parentType);
      if (userEnumMap == null)
      {
        userEnumMap = new HashMap<String, IJSONMessageTypeValue>();
        STRING_MAP.put(parentType, userEnumMap);
      };
      userEnumMap.put(jsonSubtypeValue, this);
      INT_MAP.put(fixSubtypeValue, this);
      if (fixSubtypeValue != altFixSubtypeValue) 
      {
    	  /* 
    	   * Add alternative fix value for decoding - this will map both fix values to this enum, but encoding is 
    	   * done using the primary fix value.
    	   */
    	  INT_MAP.put(altFixSubtypeValue, this);
      };
    }
    
	/**
	 * Returns null for an unknown number; non-numeric input is logged and also returns null.
	 */
	public static FYIMessageSubtypeEnum decodeFromFixType(String typeVal)
	{
		FYIMessageSubtypeEnum previous = null;
		try
		{
			Integer value = Integer.parseInt(typeVal);
			return (INT_MAP != null) ? (FYIMessageSubtypeEnum) INT_MAP.get(value) : previous;
		}
		catch (Exception ex)
		{
			FYIFacade.instance().logger().log(ex);
			return null;
		}
	}
    
	/**
	 * A leading digit selects lookup by FIX number, within parent first, as numbers repeat across
	 * types too. Any other first character selects lookup by JSON code within parent. An empty
	 * string returns null.
	 */
	public static FYIMessageSubtypeEnum decodeType(IJSONMessageTypeValue parent, String typeVal)
	{
		if (typeVal.isEmpty()) return null;
		
		FYIMessageSubtypeEnum previous = null;

		char first = typeVal.charAt(0);
		if (first >= '0' && first <= '9')
		{
			try
			{
				Integer value = Integer.parseInt(typeVal);
				for (FYIMessageSubtypeEnum subtype : values())
					if (subtype.m_parentType == parent && subtype.m_fixTypeValue == value) return subtype;
				return (INT_MAP != null) ? (FYIMessageSubtypeEnum) INT_MAP.get(value) : previous;
			}
			catch (Exception ex)
			{
				FYIFacade.instance().logger().log(ex);
				return null;
			}
		}
		else
		{
			Map<String, IJSONMessageTypeValue> userEnumMap = STRING_MAP.get(parent);
			return (userEnumMap != null) ? (FYIMessageSubtypeEnum) userEnumMap.get(typeVal) : previous;
		}
	}
    
    @Override
	public String toString()
    {
    	return name() + "(JSON="+m_jsonTypeValue+", FIX="+m_fixTypeValue+")";
    }

	/**
	 * Only the first character is returned, so "RT" and "R" give the same char.
	 */
	public char charValue() {
		return m_jsonTypeValue.charAt(0);
	}

	@Override
	public int fixValue() {
		return m_fixTypeValue;
	}

	@Override
	public String jsonValue() {
		return m_jsonTypeValue;
	}

	public IJSONMessageTypeValue parentType() {
		return m_parentType;
	}
  }
}
