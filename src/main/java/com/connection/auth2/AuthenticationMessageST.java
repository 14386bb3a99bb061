package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.connection.util.ILog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageST extends AuthenticationMessage {
	public int m_messageID;
	public String m_challenge;
	public String m_response;
	public String m_result;
	
	public static boolean s_sendWrongSoftKey = false;
	
	public AuthenticationMessageST(ILog logger) {
		super(logger);
		m_messageID = 0;
	}
	
	public AuthenticationMessageST(int messageID, ILog logger) {
		super(logger);
		m_messageID = messageID;
	}
	
	@Override
	public int messageClassID() {
		return 772;
	}

	@Override
	public String toString() {
		return toMsgString();
	}
	
	/**
	 * parse subject request message stored in byteBuffer. <br>
	 * byteBuffer should be created by toByteArray() and input stream should be
	 * read. <br>
	 * If we try to parse out of the request array an exception is thrown.
	 * Methods will catch this exception and log it.
	 */
	public void fromByteArray(byte[] byteBuffer) {

		final ByteArrayInputStream ins = new ByteArrayInputStream(byteBuffer);
		try {
			xdr_int(ins); // version
			xdr_int(ins); // Class ID
			xdr_int(ins); // Class version

			m_messageID = xdr_int(ins); // message ID
			// the user name is only logged, not stored
			final String userName = xdr_string(ins);
			if(BaseUtils.isNotNull(userName) && AuthenticationHandler.logAuthSecrets())
			   logger().log("AuthenticationMessageST: read from stream user name " + userName);
				
			m_challenge = xdr_string(ins);
			m_response = xdr_string(ins);
			m_result = xdr_string(ins);
		} catch (Exception e) {
			logger().err(e);
		}
	}

	/** Write all request input to byte array and return it */
	@Override
	public byte[] toByteArray() {

		final ByteArrayOutputStream stream = new ByteArrayOutputStream(2000);
		try {
			xdr_int(stream, 1); // version
			xdr_int(stream, 772); // message class
			xdr_int(stream, 1); // class version

			xdr_int(stream, m_messageID); // message id
			// always empty, not the user name even if it is specified
			xdr_string(stream, "");
			xdr_string(stream, m_challenge);
			xdr_string(stream, m_response);
			xdr_string(stream, m_result);
		} catch (final Throwable ex) {
			logger().err("AuthenticationMessageST.toByteArray: " + BaseLog.errorDetails(ex));
		}

		return stream.toByteArray();
	}

	/**
	 * Process received message if necessary return error response message
	 * appropriately
	 */
	@Override
	public void processMessage(final AuthenticationProtocol authenticationHandler, final AuthenticationProtocol.IMessageProcessor processor) {
		boolean requestSession = false;
		BigInteger token;

		AuthenticationMessageST response = null;
		final int messageID = messageID();
		if (messageID == 2) { // received challenge
			if (extendedAuthLog())
				logger().log("Received ST CHALLENGE: " + challenge(), true);

			BaseSHA1DigestWrapper sha1Digest = BaseSHA1DigestWrapper.instance();
		
			// The digest covers the hex challenge bytes followed by the session token bytes, both
			// trimmed; this order must stay the same on both sides.
			BigInteger e = new BigInteger(challenge(), 16);
			sha1Digest.update(com.connection.auth2.Util.trim(e.toByteArray()));
			
			XYZSessionToken xyzToken = authenticationHandler.getSessionToken();
			// One-shot switch: the next challenge is answered with token 1 instead of the real
			// one, then the flag resets.
			if (s_sendWrongSoftKey) {
				xyzToken = new XYZSessionToken(BigInteger.ONE);
				s_sendWrongSoftKey = false;
			}
			// Throws if no session token is stored; the exception is not caught here.
			token = xyzToken.token();
			sha1Digest.update(com.connection.auth2.Util.trim(token.toByteArray()));
			
			byte[] digestValue = sha1Digest.digest();

			BigInteger result = new BigInteger(1, digestValue);
			response = new AuthenticationMessageST(3, logger());
			response.response(result.toString(16));
		} else if (messageID == 4) {
			if ("PASSED".equals(result())) {
				if (extendedAuthLog())
					logger().log("Passed token authentication.", true);

				// On PASSED nothing is sent back, so process receives null.
				requestSession = true;
			} else {
				processor.authError("wrongSoftToken"); // wrong soft key or other error
				authenticationHandler.setSessionToken(null);
			}
		} else
			logger().err("Received unknown msg id " + messageID);

		// Null is sent whenever there is no answer: on PASSED, on failure and for unknown IDs.
		processor.process(requestSession ? null : response);
	}

	public boolean isClientResponseMsg() {
		return m_messageID == 3;
	}

	public String challenge() {
		return m_challenge;
	}

	public String result() {
		return m_result;
	}
	
	@Override
	public int messageID() {
		return m_messageID;
	}

	public void response(String response) {
		m_response = response;
	}

	public void clear() {
		m_messageID = 0;
		m_challenge = null;
		m_response = null;
		m_result = null;
	}
}
