/*
 * Represents the outcome of setting up a cipher, as shared constants plus per-call failure objects
 * carrying a certificate validity. SUCCESS is the one instance here whose success() returns true,
 * and instances from failed() are the only ones reporting a validity other than OK.
 */
package com.connection.jauthentication.crypt;

import com.connection.ssl.SslCertificateValidity;

public class CipherInitializationResult
{
	/** Operation succeeded. */
	public static final CipherInitializationResult SUCCESS = new CipherInitializationResult()
	{
		@Override
		public boolean success()
		{
			return true;
		}
	};

	/** There is no cipher algorithm. */
	public static final CipherInitializationResult NONE = new CipherInitializationResult();

	/** General failure while initializing the cipher algorithm.*/
	public static final CipherInitializationResult GENERIC_FAILED = new CipherInitializationResult();
	
	public SslCertificateValidity certificateValidity()
	{
		return SslCertificateValidity.OK;
	}
	
	/**
	 * Each call creates a new anonymous instance, so check results with success() or
	 * certificateValidity() rather than by identity.
	 */
	public static CipherInitializationResult failed( final SslCertificateValidity certificateValidity )
	{
		return new CipherInitializationResult()
		{
			@Override
			public SslCertificateValidity certificateValidity()
			{
				return certificateValidity;
			}
		};
	}
	
	public boolean success()
	{
		return false;
	}

	@Override
	public String toString()
	{
		// The suffix is chosen by identity with SUCCESS, so NONE, GENERIC_FAILED and every
		// failed() result print "failed".
		return super.toString() + ( this == SUCCESS
			? "success"
			: "failed");
	}
}
