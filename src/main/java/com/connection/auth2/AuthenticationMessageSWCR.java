/*
 * Encodes and decodes class-775 challenge/response messages and handles the received ones. The
 * layout is the same header, then the message ID and four strings, then trailing fields that
 * depend on the version. An ID-2 message adds a verifier from version 5 and an SMS flag from
 * version 6. An ID-1 message adds a token subtype when it is encoded at version 8. processMessage
 * shows the platinum dialog for a challenge, reports errors for a result, and reports
 * INTERNAL_ERROR for any other ID. It then always calls processor.process(null); the dialog
 * callback later sends the user's answer unchanged as message 3.
 */
package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.BigInteger;
import com.connection.util.ILog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Challenge/response authentication message; the challenge is answered by the
 * user through the platinum dialog.
 */
public class AuthenticationMessageSWCR extends AuthenticationMessage {
	public int m_messageID;
	public String m_challenge;
	public String m_result;
	public String m_response;
	/**
	 * Set only when parsing an ID-2 message at version 5 or higher; the dialog reads it through
	 * verifier().
	 */
	public String m_verifier;
	/**
	 * Read only at version 6 or higher, where any non-zero int means true.
	 */
	public boolean m_dsaViaSms;
	/**
	 * Set only by the three-argument constructor; fromByteArray never reads it and clear never
	 * resets it.
	 */
	public String m_tokenSubtype;
	
	public AuthenticationMessageSWCR(ILog logger) {
		super(logger);
		m_messageID = 0;
		m_tokenSubtype = null;
	}
	
	public AuthenticationMessageSWCR(int messageID, String subtype, ILog logger) {
		this(logger);
		m_messageID = messageID;
		m_tokenSubtype = subtype;
	}

	/** Message class ID of this message type */
	@Override
	public int messageClassID() {
		return 775;
	}

	/**
	 * m_verifier, m_dsaViaSms and m_tokenSubtype are left untouched. On a reused instance, a later
	 * ID-2 message without a verifier still carries the earlier one.
	 */
	public void clear() {
		m_messageID = 0;
		userName(null);
		m_challenge = null;
		m_response = null;
		m_result = null;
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
			// Unlike the other header ints, the version is kept because it decides which trailing
			// fields follow.
			int version = xdr_int(ins); // version
			xdr_int(ins); // Class ID
			xdr_int(ins); // Class version

			m_messageID = xdr_int(ins); // message ID
			userName(xdr_string(ins));
			m_challenge = xdr_string(ins);
			m_response = xdr_string(ins);
			m_result = xdr_string(ins);
			// For example, version 6 with ID 2 reads the verifier and then the flag, and version 5
			// reads only the verifier. Any version with ID 4 reads nothing more.
			if (version >= 5 && m_messageID == 2) {
				m_verifier = xdr_string(ins);
				logger().log("verifier=" + m_verifier);

				if(version >= 6) {
					m_dsaViaSms = (xdr_int(ins) != 0);
					logger().log("dsaViaSms=" + m_dsaViaSms);
				}
			}
		} catch (Exception e) {
			logger().err(e);
		}
	}

	/** Write all request input to byte array and return it */
	@Override
	public byte[] toByteArray() {

		final ByteArrayOutputStream stream = new ByteArrayOutputStream(2000);
		try {
			// The version is chosen from the message content rather than fixed, so the receiver
			// knows which trailing fields to expect.
			int encodeVersion = getEncodeVersion();
			
			xdr_int(stream, encodeVersion); // version
			xdr_int(stream, 775); // message class
			xdr_int(stream, 1); // class version

			xdr_int(stream, m_messageID); // ID
			xdr_string(stream, null); // user name
			xdr_string(stream, m_challenge);
			xdr_string(stream, m_response);
			xdr_string(stream, m_result);

			// With getEncodeVersion as written, an ID-2 message is encoded at version 1 and
			// carries neither the verifier nor the flag.
			if (m_messageID == 2) {
				if(encodeVersion >= 5) {
					xdr_string(stream, m_verifier);
				
					if(encodeVersion >= 6) {
						xdr_int(stream, m_dsaViaSms ? 1 : 0);
					}
				}
			}else if(m_messageID == 1) {
				// An ID-1 message with a non-null subtype is encoded at version 8, so the subtype
				// is appended. With a null subtype it stays at version 1 and nothing follows the
				// result.
				if(m_tokenSubtype != null && encodeVersion >= 8) {
					xdr_string(stream, m_tokenSubtype);
				}
			}
		} catch (final Throwable ex) {
			logger().err("AuthenticationMessageSWCR.toByteArray: " + BaseLog.errorDetails(ex));
		}

		return stream.toByteArray();
	}

	/**
	 * For example, ID 1 with subtype "x" gives 8, while ID 1 with null, or ID 3 with "", gives 1.
	 */
	public final int getEncodeVersion() {
		int encodeVersion = 1;
		if(m_messageID == 1 && m_tokenSubtype != null)
			encodeVersion = Math.max(encodeVersion, 8);
		return encodeVersion;
	}

	/**
	 * Process received message if necessary return error response message
	 * appropriately
	 */
	@Override
	public void processMessage(final AuthenticationProtocol authenticationHandler, final AuthenticationProtocol.IMessageProcessor processor) {

		final int messageID = messageID();
		if (messageID == 2) { // received challenge
			if(extendedAuthLog())
				logger().log("Received CHALLENGE: " + challenge(), true);

			showPlatinumDialog(authenticationHandler, processor);
		} else if (messageID == 4) {
			if(extendedAuthLog())
				logger().log("Received Result", true);

			String result = result();
			if ("PASSED".equals(result)) {
				if(extendedAuthLog())
					logger().log("Passed token authentication.", true);
			} else {
				// A non-empty response is shown as the error text. Only an empty response with
				// result "FAILED" reports INCORRECT_SECURITY_CODE, and no branch here clears the
				// session token.
				if(response() != null && response().length() > 0) 
					processor.error(response()); // verification response
				else if("FAILED".equals(result)) {
					if(extendedAuthLog())
						logger().log("Failed token authentication.", true);
					processor.error(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_SECURITY_CODE);
				}
			}
		} else {
			// The error is reported before the final process(null), which still runs.
			processor.error(AuthenticationProtocol.AuthenticationErrorCode.INTERNAL_ERROR);
			logger().err("Received unknown msg id " + messageID);
		}

		processor.process(null);
	}

	public final void showPlatinumDialog(final AuthenticationProtocol authenticationHandler, final AuthenticationProtocol.IMessageProcessor processor) {
		processor.showPlatinumDialog(new BasePlatinumProcessor(authenticationHandler.tokensProtocolList(), authenticationHandler.selectedProtocol()) {
			@Override
			public String challenge() { return AuthenticationMessageSWCR.this.challenge(); }
			@Override
			public void onResponse(String response) { 
				// A null entry is sent as empty. The entry is otherwise sent as typed, with no
				// hashing or case change.
				if (response == null)
					response = "";

				// ID 3 with subtype "" encodes at version 1 with no trailing fields.
				final AuthenticationMessageSWCR responseMsg = new AuthenticationMessageSWCR(3, "", AuthenticationMessageSWCR.this.logger());
				responseMsg.response(response);

				// send response
				processor.process(responseMsg);
			}
			@Override
			public String verifier() { return AuthenticationMessageSWCR.this.m_verifier; }
			// The subtype comes from the handler, not from m_tokenSubtype.
			@Override
			public int tokenSubtype() { return authenticationHandler.tokenSubtype(); }
			@Override
			public BigInteger onB2fRoClick() {
				return onB2fRoClick(authenticationHandler, processor, AuthenticationMessageSWCR.this.logger());
			};
		});
	}

	public String challenge() {
		return m_challenge;
	}

	@Override
	public int messageID() {
		return m_messageID;
	}

	public String response() {
		return m_response;
	}

	public void response(String response) {
		m_response = response;
	}

	public String result() {
		return m_result;
	}
}
