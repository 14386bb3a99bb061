/*
 * Holds one tag=value pair split at the first '=', so "55=A=B" gives tag 55 and value "A=B". Input
 * without '=' throws InvalidDataException, and a non-numeric tag throws NumberFormatException from
 * parseInt.
 */
package messages;

import utils.S;

public class FixToken
{
	public final int m_tag;
	public final String m_value;
	public final String m_tagValue;

	/**
	 * Produces a token with tag 0 and an empty value.
	 */
	public static FixToken createNullToken() { try { return new FixToken("0="); } catch (InvalidDataException e) { S.err(e); } return null; }

	public FixToken(String tagValue) throws InvalidDataException
	{
		m_tagValue = tagValue;
		int pos = tagValue.indexOf('=');

		if (pos == -1) throw new InvalidDataException("can't locate '=' in tagValue [" + tagValue + "]");

		m_tag = Integer.parseInt(tagValue.substring(0, pos));
		m_value = tagValue.substring(pos+1);
	}

	public int tag()			{		return m_tag;		}
	public String getString()	{		return m_value; 	}

	public String toString() { return "FixToken[" + m_tagValue + "]"; }
}
