/*
 * Serializes a request as the AuthHeader bytes built from 3 and 0, followed by the user name as a
 * BString.
 */
package com.connection.auth2;

public class AuthenticationRequest extends AuthHeader {
	 public BString m_username;

	  public AuthenticationRequest(String username) {
	     super(3, 0);
	     // getBytes() uses the platform default charset here.
	     m_username = new BString(username.getBytes());
	  }

	  public byte[] toBytes() {
	      byte[] header = super.toBytes();
	      byte[] username = m_username.toBytes();

	      byte[] result = new byte[header.length + username.length];

	      for (int i=0; i<header.length; i++)
	        result[i] = header[i];
	      for (int i=0; i<username.length; i++)
	        result[header.length + i] = username[i];

	      return result;
	    }

}
