// Stand-in for the firm's secure-connect (NS) cipher: its key exchange and cipher are not in this
// tree, so the algorithm below refuses every server hello and a secure-connect start ends in
// onSecureConnectError. NS secure connect is off in this setup.
package com.connection.jauthentication.crypt;

import com.connection.connect.ConnectionParams;
import com.connection.util.ILog;

import java.math.BigInteger;
import java.security.SecureRandom;

public class CipherFactory
{
	public static ICipherAlgorithm newAlgorithmInstance( ConnectionParams cp, final ILog logger )
	{
		return new ICipherAlgorithm()
		{
			private final BigInteger m_clientHello = new BigInteger( 256, new SecureRandom() );

			@Override
			public BigInteger clientHello()
			{
				return m_clientHello;
			}

			@Override
			public CipherInitializationResult initFromMsg( String serverHelloMessage )
			{
				logger.err( "CipherFactory: the secure-connect cipher is not available" );
				return CipherInitializationResult.GENERIC_FAILED;
			}

			@Override
			public BigInteger clientPublicKey()
			{
				return BigInteger.ZERO;
			}
		};
	}

	public static ICipherContext newContextInstance( ICipherAlgorithm algorithm, boolean encrypt, ILog logger )
	{
		return new ICipherContext()
		{
			@Override
			public String encrypt( String text )
			{
				throw new IllegalStateException( "no secure-connect cipher" );
			}

			@Override
			public byte[] decrypt( String data )
			{
				throw new IllegalStateException( "no secure-connect cipher" );
			}

			@Override
			public boolean isValid()
			{
				return false;
			}
		};
	}
}
