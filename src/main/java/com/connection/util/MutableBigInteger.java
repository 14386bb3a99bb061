package com.connection.util;

/** The magnitude (unsigned) of a big number that is changed in place. */
public class MutableBigInteger
{
	/** The magnitude, never negative. */
	java.math.BigInteger m_value;

	/** The default constructor: magnitude zero. */
	public MutableBigInteger()
	{
		m_value = java.math.BigInteger.ZERO;
	}

	/** Construct a new MutableBigInteger with a magnitude specified by the int val (read as unsigned). */
	public MutableBigInteger( int val)
	{
		m_value = java.math.BigInteger.valueOf( val & 0xFFFFFFFFL);
	}

	/** Adds the magnitude of addend to this one. */
	void add( MutableBigInteger addend)
	{
		m_value = m_value.add( addend.m_value);
	}

	/**
	 * Subtracts the smaller of this and b from the larger and places the result into this.
	 * Returns the sign of this - b (1, 0 or -1).
	 */
	int subtract( MutableBigInteger b)
	{
		int sign = m_value.compareTo( b.m_value);
		m_value = m_value.subtract( b.m_value).abs();
		return sign;
	}
}
