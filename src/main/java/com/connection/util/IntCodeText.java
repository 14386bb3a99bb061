/*
 * Immutable integer code paired with a text, compared by both fields.
 */
package com.connection.util;

public class IntCodeText
{
	public final int m_code;
	public final String m_text;
	
	public IntCodeText( int code, String text)
	{
		m_code = code;
		m_text = text;
	}

	@Override
	public int hashCode()
	{
		// A null text hashes as 0, matching the null-safe text comparison in equals().
		return m_code ^ (m_text == null ? 0 : m_text.hashCode());
	}

	@Override
	public boolean equals( Object o)
	{
		// The exact class check means a subclass instance never equals a plain IntCodeText with
		// the same code and text.
		if( o == null || this.getClass() != o.getClass()) return false;
		
		IntCodeText ict = (IntCodeText)o;
		return m_code == ict.m_code && BaseUtils.equals( m_text, ict.m_text);
	}
	
	public int code()
	{
		return m_code;
	}

	public String text()
	{
		return m_text;
	}

	@Override
	public String toString()
	{
		return m_text;
	}
}
