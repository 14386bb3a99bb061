package com.connection.jauthentication.crypt;

import java.math.BigInteger;

public interface ICipherAlgorithm
{
	/** The algorithm should generate a public key and prepare 
	 * the initial greeting string that it's sent to the other side. */
	BigInteger clientHello();
	
	/** Initialize the cipher algorithm with the specified server hello message.
	 * The server hello message is compared with initially sent client hello
	 * to distill the shared cipher key back on client side. If the operation
	 * succeeded, the algorithm instance can be used with other methods. 
	 * 
	 * The cipher key is valid ONLY if no new clientHello() values are generated
	 * or requested.
	 * @param serverHelloMessage
	 * @return */
	public CipherInitializationResult initFromMsg( String serverHelloMessage );

	BigInteger clientPublicKey();
}
