/*
 * Handles the challenge/response step of token authentication, message class 773. It decodes a
 * message, and processMessage acts on its ID. ID 2 carries a challenge and opens a dialog; the
 * user's code is later sent back as a new ID 3 message. ID 4 carries a result, which may raise an
 * error, and ID 5 reports an error such as an expired card. Whatever the ID, processMessage ends
 * by passing null to the processor.
 */
package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.BigInteger;
import com.connection.util.ILog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageBingo extends AuthenticationMessage
{
	public AuthenticationMessageBingo(ILog loger)
	{
		super(loger);
		m_messageID = 0;
	}

	public AuthenticationMessageBingo(int messageID, ILog loger)
	{
		super(loger);
		m_messageID = messageID;
	}

	/**
	 * userName(null) performs only the null check, so clearing logs nothing.
	 */
	public void clear()
	{
		m_messageID = 0;

		userName(null);

		m_challenge = null;

		m_response = null;

		m_result = null;
	}

	public String toString()
	{
		return toMsgString();
	}

	/**
	 * Field order must mirror toByteArray. On a parse failure the exception is logged, not thrown.
	 * Fields read before the failure keep their new values, and the rest keep their previous ones.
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
			m_challenge = xdr_bytes(is);
			m_response= xdr_string(is);
			m_result = xdr_string(is);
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
			xdr_int(os, 773); //class Id
			xdr_int(os, 1); //auth message payload length
			xdr_int(os, m_messageID);
			// The user name is always written as an empty string.
			xdr_string(os, null);
			xdr_bytes(os, m_challenge);
			xdr_string(os, m_response);
			xdr_string(os, m_result);
		}
		catch (Throwable t)
		{
			logger().err("AuthenticationMessageBingo.toByteArray: " + BaseLog.errorDetails(t));
		}
		return os.toByteArray();
	}

	public void processMessage(AuthenticationProtocol ap, AuthenticationProtocol.IMessageProcessor messageProcessor)
	{
		final int messageID = messageID();

		if (messageID == 2)
		{
			logger().log("Bingo: Received CHALLENGE: " + challenge().length, true);
			showBingoDialog(ap, messageProcessor);
		}
		else if (messageID == 4)
		{
			final String result = result();
			logger().log("Bingo: Received Result: " + result, true);
			// A PASSED result needs no reply.
			if ("PASSED".equals(result))
			{
				if (extendedAuthLog())
					logger().log("Passed token authentication.", true);
				// nothing to do
			}
			else
			{
				// A non-empty response text takes priority and is reported as the error itself.
				// Otherwise only FAILED maps to an error code, and any other result raises none.
				if (response() != null && response().length() > 0)
				{
					messageProcessor.error(response());
				}
				else if ("FAILED".equals(result))
				{
					logger().warning("Bingo: Failed token authentication.");
					messageProcessor.error(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_SECURITY_CODE);
				}
			}
		}
		else if (messageID == 5)
		{
			final String result = result();
			if (extendedAuthLog())
				logger().log("Bingo: Received ERROR: " + result, true);
			// Only EXPIRED raises an error; other error texts are just logged.
			if ("EXPIRED".equals(result))
			{
				logger().warning("Bingo: Your secure code card has expired.");
				messageProcessor.error(AuthenticationProtocol.AuthenticationErrorCode.SECURE_CODE_CARD_HAS_EXPIRED);
			}
		}
		else
		{
			logger().err("Received unknown msg id "+messageID);
		}

		// Runs for every ID, including right after the dialog opens. For ID 2 the real reply comes
		// later, through onResponse.
		messageProcessor.process(null);
	}

	public final void showBingoDialog(final AuthenticationProtocol ap, final AuthenticationProtocol.IMessageProcessor processor)
	{
		final BaseBingoProcessor bingoProcessor = new BaseBingoProcessor(ap.tokensProtocolList(), ap.selectedProtocol())
		{
			@Override
			public byte[] challenge()
			{
				return AuthenticationMessageBingo.this.challenge();
			}

			@Override
			public void onResponse(String code)
			{
				// A null code is sent as an empty response.
				if (code == null)
					code = "";

				// The reply is a fresh ID 3 message carrying only the entered code.
				final AuthenticationMessageBingo message =  new AuthenticationMessageBingo(3, AuthenticationMessageBingo.this.logger());
				message.response(code);

				processor.process(message);
			}

			@Override
			public BigInteger onB2fRoClick()
			{
				// Passes the protocol, the processor and this message's logger to the overload
				// that takes them.
				return onB2fRoClick(ap, processor, AuthenticationMessageBingo.this.logger());
			}
		};
		processor.showBingoDialog(bingoProcessor);
	}

	public byte[] challenge()
	{
		return m_challenge;
	}

	public int messageClassID()
	{
		return 773;
	}

	public int messageID()
	{
		return m_messageID;
	}

	public String response()
	{
		return m_response;
	}

	public void response(String response)
	{
		m_response = response;
	}

	public String result()
	{
		return m_result;
	}

	public int m_messageID;
	public byte[] m_challenge;
	public String m_response;
	public String m_result;
}
