package com.connection.jauthentication.crypt;

public interface ICipherContext
{
	/**
	 * Encrypts the specified text.
	 * 
	 * @param text
	 * @return
	 */
	public String encrypt( String text );
	 
	/**
	 * Decrypts the specified data
	 * 
	 * @param data
	 * @return
	 */
	public byte[] decrypt( String data );

	boolean isValid();
}
