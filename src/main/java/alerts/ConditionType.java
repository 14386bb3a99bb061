/*
 * Catalogue of alert condition types, each with a numeric key, a label, a header text and a
 * supported flag. Labels mostly come from CL at class load, while the two MTA types use fixed
 * English text. Lookups search ALL by key or by label, and SUPPORTED lists the types whose flag is
 * true.
 */
package alerts;

import lang.CL;

public class ConditionType {

	public final int m_key;
	public final String m_displayName;
	public final String m_conditionHeader;
	public final boolean m_supported;

	public ConditionType(int key, String displayName, String conditionHeader,
			boolean supported) {
		m_key = key;
		m_displayName = displayName;
		m_conditionHeader = conditionHeader;
		m_supported = supported;
	}

	/**
	 * First match wins; an unknown key returns null, so callers must check, unlike the trigger
	 * method lookup.
	 */
	public static ConditionType getByKey(int key) {
		for (int i = 0; i < ALL.length; i++)
			if (ALL[i].key() == key)
				return ALL[i];
		return null;
	}

	/**
	 * Compares against labels fixed when the class loaded; a null or unmatched name returns null.
	 */
	public static ConditionType getByDisplayName(String displayName) {
		for (int i = 0; i < ALL.length; i++)
			if (ALL[i].displayName().equals(displayName))
				return ALL[i];
		return null;
	}

	@Override
	public String toString() {
		return displayName();
	}

	public static ConditionType CONDITION_PRICE = new ConditionType(1,
			CL.get(CL.PRICE),
			CL.get(CL.PRICE_ALERT), true);

	public static ConditionType CONDITION_UNKNOWN = new ConditionType(2,
			CL.get(CL.UNKNOWN_CONDITION),
			CL.get(CL.UNKNOWN_CONDITION), false);

	public static ConditionType CONDITION_TIME = new ConditionType(3,
			CL.get(CL.TIME_CONDITION),
			CL.get(CL.TIME_CONDITION), true);

	public static ConditionType CONDITION_MARGIN = new ConditionType(4,
			CL.get(CL.MARGIN_CUSHION),
			CL.get(CL.MARGIN_CUSHION), true);

	public static ConditionType CONDITION_TRADE = new ConditionType(5,
			CL.get(CL.TRADE),
			CL.get(CL.TRADE_ALERT), true);

	public static ConditionType CONDITION_VOLUME = new ConditionType(6,
			CL.get(CL.VOLUME_CONDITION),
			CL.get(CL.VOLUME_CONDITION), false);

	public static ConditionType CONDITION_PERCENT_CHANGE = new ConditionType(7,
			CL.get(CL.PERCENT_CHANGE),
			CL.get(CL.PERCENT_CHANGE), false);

	public static ConditionType MTA_POSITION_NOTIFY = new ConditionType(8, "MTA position",
	        "MTA position", false);

	public static ConditionType MTA_DAILY_PNL_NOTIFY = new ConditionType(9, "MTA account",
	        "MTA Daily PNL", false);

	/**
	 * Every declared type in lookup order; a type must appear here to be found by getByKey or
	 * getByDisplayName.
	 */
	public static ConditionType[] ALL = {
	        CONDITION_PRICE, 
	        CONDITION_UNKNOWN,
			CONDITION_TIME, CONDITION_TRADE, CONDITION_MARGIN,
			CONDITION_VOLUME, MTA_DAILY_PNL_NOTIFY, 
			MTA_POSITION_NOTIFY,
			CONDITION_PERCENT_CHANGE
	};

	/**
	 * Holds exactly the four types built with supported set to true, in a different order; a new
	 * supported type needs both the flag and an entry here.
	 */
	public static ConditionType[] SUPPORTED = {
	        CONDITION_PRICE, 
			CONDITION_TRADE, CONDITION_MARGIN,
			CONDITION_TIME
	};

	public static ConditionType[] getAllSupportedTypes() {
		return SUPPORTED;
	}

	public String conditionHeader() {
		return m_conditionHeader;
	}

	public String displayName() {
		return m_displayName;
	}

	public int key() {
		return m_key;
	}

	public boolean supported() {
		return m_supported;
	}

}
