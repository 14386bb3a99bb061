/*
 * Encodes and decodes class-776 authentication messages and reacts to the ones received. The wire
 * layout is three header ints (version, class ID, class version), then the message ID, then four
 * strings: user name, challenge, response, result. processMessage branches on the message ID. A
 * challenge (2) opens a temporary dialog whose callback SHA-1 hashes the challenge with the user's
 * upper-cased entry and sends the hex digest back as message 3. A result (4) may report an error,
 * and an error (5) drops the session token. Every branch then calls processor.process(null).
 */
package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.BigInteger;
import com.connection.util.ILog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageIBTK extends AuthenticationMessage {
	/**
	 * Selects the protocol step: 2 is a server challenge, 3 the client response built in
	 * showTemporaryDialog, 4 a result and 5 an error, as processMessage handles them.
	 */
	public int m_messageID;
	public String m_challenge;
	public String m_response;
	public String m_result;

	public AuthenticationMessageIBTK(ILog log) {
		super(log);
		m_messageID = 0;
	}

	public AuthenticationMessageIBTK(int messageID, ILog log) {
		super(log);
		m_messageID = messageID;
	}

	/** Message class ID of this message type */
	@Override
	public int messageClassID() {
		// Must match the class ID written in toByteArray and the case 776 in
		// AuthenticationMessageReceiver.fromByteArray.
		return 776;
	}

	/**
	 * The receiver reuses one instance and calls this before each parse, so a parse that fails
	 * partway leaves nulls rather than the previous message's values.
	 */
	public void clear() {
		m_messageID = 0;
		userName(null);
		m_challenge = null;
		m_response = null;
		m_result = null;
	}

	
	/**
	 * parse subject request message stored in byteBuffer. <br>
	 * byteBuffer should be created by toByteArray() and input stream should be
	 * read. <br>
	 * If we try to parse out of the request array an exception is thrown.
	 * Methods will catch this exception and log it.
	 */
	public void fromByteArray(byte[] byteBuffer) {

		ByteArrayInputStream ins;
		ins = new ByteArrayInputStream(byteBuffer);
		try {

			// The header ints are read only to move past them; the receiver has already used the
			// class ID to pick this type.
			xdr_int(ins); // version
			xdr_int(ins); // Class ID
			xdr_int(ins); // Class version

			m_messageID = xdr_int(ins); // message ID
			userName(xdr_string(ins));
			m_challenge = xdr_string(ins);
			m_response = xdr_string(ins);
			m_result = xdr_string(ins);

		} catch (Exception e) {
			// On failure, fields read before the error keep their new values and the rest keep
			// what clear set.
			BaseLog.err(e);
		}
	}

	/** Write all request input to byte array and return it */
	@Override
	public byte[] toByteArray() {

		ByteArrayOutputStream stream = new ByteArrayOutputStream(2000);
		try {
			xdr_int(stream, 1); // version
			xdr_int(stream, 776); // message class
			xdr_int(stream, 1); // class version
			xdr_int(stream, m_messageID); // ID
			// The user name is always written as null, so a name set through userName() is not
			// sent.
			xdr_string(stream, null); // user name
			xdr_string(stream, m_challenge);
			xdr_string(stream, m_response);
			xdr_string(stream, m_result);
		} catch (final Throwable ex) {
			BaseLog.err("AuthenticationMessageIBTK.toByteArray: " + BaseLog.errorDetails(ex));
		}

		// Returns whatever was written, even if an exception cut the writing short.
		return stream.toByteArray();
	}

	/**
	 * Process received message if necessary return error response message
	 * appropriately
	 */
	@Override
	public void processMessage(final AuthenticationProtocol authenticationHandler, final AuthenticationProtocol.IMessageProcessor processor) {

		final int messageID = messageID();
		if (messageID == 2) { // received challenge
			if (extendedAuthLog())
				BaseLog.log("Received CHALLENGE: " + challenge(), true);

			showTemporaryDialog(authenticationHandler, processor);

		} else if (messageID == 4) {
			if (extendedAuthLog())
				BaseLog.log("Received Result", true);

			final String result = result();
			if ("PASSED".equals(result)) {
				if(extendedAuthLog())
					BaseLog.log("Passed token authentication.", true);
			} else {
				// On any result other than "PASSED", a non-empty response is passed to
				// processor.error as the message text. Only an empty response with result "FAILED"
				// reports INCORRECT_SECURITY_CODE and drops the session token. Any other result
				// with an empty response reports nothing.
				if (response() != null && !response().isEmpty()) // verified response
					processor.error(response());
				else if("FAILED".equals(result)) {
					if(extendedAuthLog())
						BaseLog.log("Failed token authentication.", true);
					processor.error(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_SECURITY_CODE);
					authenticationHandler.setSessionToken(null);
				}
			}
		} else if (messageID == 5) {
			if (extendedAuthLog())
				BaseLog.log("Received ERROR", true);

			if ("EXPIRED".equals(result()) && extendedAuthLog())
				BaseLog.log("Token expired.", true);

			// An error message always clears the session token; "EXPIRED" only adds a log line.
			authenticationHandler.setSessionToken(null);

		} else
			BaseLog.err("Received unknown msg id " + messageID);

		// Runs on every branch, including the challenge. The reply to a challenge is sent later
		// from the dialog callback, not here.
		processor.process(null);
	}

	public final void showTemporaryDialog(final AuthenticationProtocol authenticationHandler, final AuthenticationProtocol.IMessageProcessor processor) {
		processor.showTemporaryDialog(new BaseAuthProcessor(authenticationHandler.tokensProtocolList(), authenticationHandler.selectedProtocol()) {
			@Override
			public void onResponse(String response) {
				try {
					if(response == null)
						response = "";
					// Upper-casing before hashing makes the user's entry case-insensitive. For
					// example, "ab" and "AB" both give bytes 0x41 0x42.
					response = response.toUpperCase();
					BaseSHA1DigestWrapper sha1Digest = BaseSHA1DigestWrapper.instance();
	
					// The challenge is parsed as hex. N is the ASCII bytes of the entry taken as a
					// non-negative number, so "AB" gives N = 0x4142.
					final BigInteger e = new BigInteger(AuthenticationMessageIBTK.this.challenge(), 16);
					final BigInteger N = new BigInteger(1, response.getBytes("US-ASCII"));
	
					// The digest covers the challenge bytes first, then the response bytes, each
					// passed through Util.trim; swapping the order would change the hash.
					sha1Digest.update(com.connection.auth2.Util.trim(e.toByteArray()));
					sha1Digest.update(com.connection.auth2.Util.trim(N.toByteArray()));
	
					// The digest is taken as a positive number and sent in hex as the response
					// field of a new message with ID 3.
					BigInteger result = new BigInteger(1, sha1Digest.digest());
					AuthenticationMessageIBTK responseMsg = new AuthenticationMessageIBTK(3, AuthenticationMessageIBTK.this.logger());
					responseMsg.response(result.toString(16));
	
					processor.process(responseMsg);
				} catch (Exception x) {
					// A failure is only logged, and no response message is sent.
					BaseLog.err("Processing temporary login authentication response error: " + BaseLog.errorDetails(x), x);
				}
			}
			@Override
			public BigInteger onB2fRoClick() {
				return onB2fRoClick(authenticationHandler, processor, AuthenticationMessageIBTK.this.logger());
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

	public void response(String response) {
		m_response = response;
	}

	public String response() {
		return m_response;
	}

	public String result() {
		return m_result;
	}
}
