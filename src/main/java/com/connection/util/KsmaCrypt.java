package com.connection.util;

import java.util.Random;

/** Class to encrypt and decrypt String using symmetric key. */
public abstract class KsmaCrypt
{
	public static final Random RANDOM = new Random();

	public static byte[] encrypt( final String data, final byte[] secret)
	{
		byte prev = secret[7];
		byte[] source = new byte[ data.length()];
		
		for (int i = 0; i < data.length(); i++)
		{
			source[i] = (byte)data.charAt( i);
		}
		source = add4Bytes( source);
		byte[] encoded = new byte[ source.length];
		for (int i = 0; i < encoded.length; i++)
		{
			encoded[i] = (byte) ((source[i] - prev) ^ secret[i % 8]);
			prev = encoded[i];
		}
		return encoded;
	}

	public static String decrypt( final byte[] data, final byte[] secret)
	{
		int len = data.length;
		StringBuffer source = new StringBuffer( len*2);
		byte data1 = secret[7];
		byte data2;
	    for( int i = 0; i < len; ++i)
	    {
	        data2 = data[i];
	        source.append( (char)(((data[i] ^ secret[i % 8]) + data1) & 0xff));
	        data1 = data2;
	    }
	    source.delete( 0, 4);
		return source.toString();
	}

	public static byte[] add4Bytes( final byte[] data)
	{
		byte[] add = new byte[4];
		nextBytes( add);
		byte[] ret = new byte[ data.length + 4];
		System.arraycopy( add, 0, ret, 0, 4);
		System.arraycopy( data, 0, ret, 4, data.length);
		return ret;
	}
	
	/**
	 * Fills the passed array with random bytes, taking up to 4 bytes from each random int.
	 *
	 * @param bytes
	 */
	public static void nextBytes( final byte[] bytes)
	{
		final int sz = bytes.length;
		int iVal = 0;
		
		for( int i = 0; i < sz; )
		{
			for( int rand = RANDOM.nextInt(), n = Math.min(sz - i, 4); n-- > 0; rand >>= 8)
			{
				iVal = rand;
				bytes[i++] = (byte)iVal;
			}
		}
	}

	/** Decodes string to binary data using hex encoding (regular HexBin encoding).
	 * Returns <code>null</code> if passed string is <code>null</code> itself. */
	public static byte[] hexToBytes( String s)
	{
		if( s == null)
		{
			return null;
		}
		
		if( s.length() < 2)
		{
			return null;
		}

		final byte[] retBytes = new byte[ s.length() / 2];

		for( int i = 0; i < retBytes.length; i++)
		{
			final String hex = s.substring( 2 * i, 2 * i + 2);
			retBytes[ i] = (byte)Integer.parseInt( hex, 16);
		}

		return retBytes;
	}

	/** Encodes binary data to an upper case hex string.
	 * Returns <code>null</code> if passed array is <code>null</code> itself. */
	public static String bytesToHex( final byte[] inBytes)
	{
		if( inBytes == null) return null;

		final int len = inBytes.length;
		StringBuffer sb = new StringBuffer( len);
		for(int i = 0; i < len; i++)
		{
			if( (inBytes[i] & 0xff) < 16)
			{
				sb.append( '0');
			}
			sb.append( Integer.toHexString( inBytes[i] & 0xff));
		}
		String ret = sb.toString();

		return ret.toUpperCase();
	}
}
