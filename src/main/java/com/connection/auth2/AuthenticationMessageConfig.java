/*
 * Carries the server's authentication configuration, message class 770: password and token
 * mechanisms, a soft-token setting and a password expiry. For ID 2, processMessage copies the
 * mechanisms into the AuthenticationProtocol. It then either hands control to token authentication
 * or replies at once with XYZ message 1, which carries the client public value A in hex.
 */
package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.ILog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageConfig extends AuthenticationMessage
{
	public AuthenticationMessageConfig(ILog loger)
	{
		super(loger);
		m_messageID = 0;
	}

	public void clear()
	{
		m_messageID = 0;

		userName(null);

		m_passwordMechanism = 0;
		m_tokenMechanism = 0;
		m_softToken = 0;
		m_passwordExpiry = 0;
	}

	public String toString()
	{
		return toMsgString();
	}

	/**
	 * Field order mirrors toByteArray, and the expiry takes 8 bytes. Read errors are logged, and
	 * fields read before the failure keep their new values.
	 */
	public void fromByteArray(byte[] data)
	{
		final ByteArrayInputStream is = new ByteArrayInputStream(data);
		try
		{
			xdr_int(is); // version
			xdr_int(is); // class Id
			xdr_int(is); // auth message payload length
			m_messageID = xdr_int(is);
			userName(xdr_string(is));
			m_passwordMechanism = xdr_int(is);
			m_tokenMechanism = xdr_int(is);
			m_softToken = xdr_int(is);
			m_passwordExpiry = xdr_long(is);
		}
		catch (Exception e)
		{
			logger().err(e);
		}
	}

	public byte[] toByteArray()
	{
		final ByteArrayOutputStream os = new ByteArrayOutputStream(2000);
		try
		{
			xdr_int(os, 1); //version
			xdr_int(os, 770); //class Id
			xdr_int(os, 1); //auth message payload length
			xdr_int(os, m_messageID);
			xdr_string(os, null);
			xdr_int(os, m_passwordMechanism);
			xdr_int(os, m_tokenMechanism);
			xdr_int(os, m_softToken);
			xdr_long(os, m_passwordExpiry);
		}
		catch (Throwable t)
		{
			logger().err("AuthenticationMessageConfig.toByteArray: " + BaseLog.errorDetails(t));
		}
		return os.toByteArray();
	}

	public void processMessage(AuthenticationProtocol ap, AuthenticationProtocol.IMessageProcessor processor)
	{
		final int messageID = messageID();
		AuthenticationMessageXYZ message = null;

		if (messageID == 2)
		{
			ap.pwdProtocol(passwordMechanism());
			ap.tokenProtocol(tokenMechanism());
			ap.softProtocol(softToken());

			// A nonzero token mechanism means credentials must be collected first. The method
			// returns without calling process, and token authentication continues the flow.
			if (ap.tokenProtocol() != 0)
			{
				// need to hang on here and get password / token
				ap.startTokenAuthentication(processor);
				return;
			}
			else
			{
				// no need to get password
				message = new AuthenticationMessageXYZ(1, logger());
				// A is sent as a base-16 string.
				message.setClientPublicA(ap.getClientPublicA().toString(16));
			}
		}
		else
		{
			// An unknown ID still reaches processor.process, but with a null message.
			logger().err("Received unknown msg id "+messageID);
		}

		processor.process(message);
	}

	public int messageClassID()
	{
		return 770;
	}

	public int messageID()
	{
		return m_messageID;
	}

	public int passwordMechanism()
	{
		return m_passwordMechanism;
	}

	public int softToken()
	{
		return m_softToken;
	}

	public int tokenMechanism()
	{
		return m_tokenMechanism;
	}

	public int m_messageID;
	public int m_passwordMechanism;
	public int m_tokenMechanism;
	public int m_softToken;
	public long m_passwordExpiry;
}
