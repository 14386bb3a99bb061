/*
 * A pair of strings that counts as having data only when BaseUtils.isNotNull accepts both values;
 * the static hasData also accepts a null pair and returns false for it.
 */
package utils;

import com.connection.util.BaseUtils;

public class StringsPairData extends PairData<String, String>
{
	public StringsPairData(String s1, String s2)
	{
		super(s1, s2);
	}
	
	public boolean hasData()
	{
		return (BaseUtils.isNotNull((CharSequence)m_valOne)) && (BaseUtils.isNotNull((CharSequence)m_valTwo));
	}
	
	public static boolean hasData(StringsPairData s)
	{
		return (s != null) && s.hasData();
	}
}
