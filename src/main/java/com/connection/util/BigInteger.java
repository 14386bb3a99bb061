package com.connection.util;

import java.util.Random;

/**
 * Arbitrary-precision integer of the authentication code: a java.math.BigInteger whose
 * arithmetic returns this type again.
 */
public class BigInteger extends java.math.BigInteger
{
	public static final BigInteger ONE = new BigInteger( java.math.BigInteger.ONE);

	public BigInteger( int signum, byte[] magnitude)
	{
		super( signum, magnitude);
	}

	public BigInteger( String val, int radix)
	{
		super( val, radix);
	}

	public BigInteger( String val)
	{
		super( val);
	}

	/** A random number in the range 0 to 2^numBits - 1. */
	public BigInteger( int numBits, Random rnd)
	{
		super( numBits, rnd);
	}

	/** The value sign * magnitude of val. */
	BigInteger( MutableBigInteger val, int sign)
	{
		this( val.m_value.multiply( java.math.BigInteger.valueOf( sign)));
	}

	private BigInteger( java.math.BigInteger val)
	{
		super( val.toByteArray());
	}

	public static BigInteger valueOf( long val)
	{
		return new BigInteger( java.math.BigInteger.valueOf( val));
	}

	@Override
	public BigInteger add( java.math.BigInteger val)
	{
		return new BigInteger( super.add( val));
	}

	@Override
	public BigInteger subtract( java.math.BigInteger val)
	{
		return new BigInteger( super.subtract( val));
	}

	@Override
	public BigInteger multiply( java.math.BigInteger val)
	{
		return new BigInteger( super.multiply( val));
	}

	@Override
	public BigInteger modPow( java.math.BigInteger exponent, java.math.BigInteger m)
	{
		return new BigInteger( super.modPow( exponent, m));
	}
}
