package com.connection.util;

/** A MutableBigInteger with a sign. */
public class SignedMutableBigInteger extends MutableBigInteger
{
	/** The sign of this MutableBigInteger. */
	public int sign = 1;

	// Constructors

	/** The default constructor. */
	public SignedMutableBigInteger()
	{
		super();
	}

	/** Construct a new MutableBigInteger with a magnitude specified by
	 * the int val.
	 */
	public SignedMutableBigInteger( int val)
	{
		super( val);
	}

	// Arithmetic Operations

	/** Signed addition.  Add val to the this object. */
	public void signedAdd( SignedMutableBigInteger val)
	{
		if( sign == val.sign)
			add( val);
		else
			sign *= subtract( val);
	}

	public void signedAdd( MutableBigInteger val)
	{
		if( sign == 1)
			add( val);
		else
			sign *= subtract( val);
	}

	/** Signed subtraction.  Subtract val from the this object. */
	public void signedSubtract( SignedMutableBigInteger val)
	{
		if( sign == val.sign)
		{
			sign *= subtract( val);
		}
		else
			add( val);
	}

	/**
	 * Returns the signed decimal representation of this number.
	 */
	public String toString()
	{
		return new BigInteger( this, sign).toString();
	}
}
