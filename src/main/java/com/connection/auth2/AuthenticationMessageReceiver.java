/*
 * Turns a received authentication byte array into a message object. It reads the header class ID
 * and hands the whole buffer to the matching one of eight message objects created up front. Each
 * class has one instance that is cleared and refilled on every parse. A returned message is
 * therefore overwritten the next time a message of the same class arrives. Static helpers read
 * big-endian 4-byte ints from the stream.
 */
package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.ILog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class can use all authentication messages (for config, session,
 * challenge and response) parsing and converting them from byte array to
 * instances. It is needed to create the message instance that is sent by the
 * server.
 */
public class AuthenticationMessageReceiver {
	public final ILog m_logger;
	
	/**
	 * Each instance lives as long as the receiver. Callers must finish with a returned message
	 * before the next fromByteArray call for the same class ID.
	 */
	public final AuthenticationMessageConfig m_authenticationMessageConfig;
	public final AuthenticationMessageSession m_authenticationMessageSession;
	public final AuthenticationMessageXYZ m_authenticationMessageXYZ;
	public final AuthenticationMessageBingo m_authenticationMessageBingo;
	public final AuthenticationMessageSWTK m_authenticationMessageSWTK;
	public final AuthenticationMessageSWCR m_authenticationMessageSWCR;
	public final AuthenticationMessageST m_authenticationMessageST;
	public final AuthenticationMessageIBTK m_authenticationMessageIBTK;

	public AuthenticationMessageReceiver(ILog logger) {
		m_logger = logger;
		
		m_authenticationMessageConfig = new AuthenticationMessageConfig(logger);
		m_authenticationMessageSession = new AuthenticationMessageSession(logger);
		m_authenticationMessageXYZ = new AuthenticationMessageXYZ(logger);
		m_authenticationMessageBingo = new AuthenticationMessageBingo(logger);
		m_authenticationMessageSWTK = new AuthenticationMessageSWTK(logger);
		m_authenticationMessageSWCR = new AuthenticationMessageSWCR(logger);
		m_authenticationMessageST = new AuthenticationMessageST(logger);
		m_authenticationMessageIBTK = new AuthenticationMessageIBTK(logger);
	}

	/**
	 * parse given array and create one message
	 * 
	 * @param messageBytes
	 *            - buffer containing the message
	 * @return AuthenticationMessage instance, or null for an unknown class ID
	 */
	public AuthenticationMessage fromByteArray(byte[] messageBytes) {
		final ByteArrayInputStream ins = new ByteArrayInputStream(messageBytes);
		AuthenticationMessage result = null;
		try {
			// Only the class ID is used here. Each message's fromByteArray re-reads the full
			// buffer from its start, which is why messageBytes, not the partly read stream, is
			// passed on.
			xdr_int(ins); // Version
			final int classID = xdr_int(ins); // Class ID
			xdr_int(ins); // Class version

			// Class IDs map to types as follows: 770 Config, 771 Session, 772 ST, 773 Bingo, 774
			// SWTK, 775 SWCR, 776 IBTK and 777 XYZ.
			switch (classID) {
			case 770:
				// Clearing first keeps values from the previous message of this class from
				// surviving into the new one.
				m_authenticationMessageConfig.clear();
				m_authenticationMessageConfig.fromByteArray(messageBytes);
				result = m_authenticationMessageConfig;
				break;
			case 771:
				m_authenticationMessageSession.clear();
				m_authenticationMessageSession.fromByteArray(messageBytes);
				result = m_authenticationMessageSession;
				break;
			case 774:
				m_authenticationMessageSWTK.clear();
				m_authenticationMessageSWTK.fromByteArray(messageBytes);
				result = m_authenticationMessageSWTK;
				break;
			case 775:
				m_authenticationMessageSWCR.clear();
				m_authenticationMessageSWCR.fromByteArray(messageBytes);
				result = m_authenticationMessageSWCR;
				break;
			case 777:
				m_authenticationMessageXYZ.clear();
				m_authenticationMessageXYZ.fromByteArray(messageBytes);
				result = m_authenticationMessageXYZ;
				break;
			case 772:
				m_authenticationMessageST.clear();
				m_authenticationMessageST.fromByteArray(messageBytes);
				result = m_authenticationMessageST;
				break;
			case 773:
				m_authenticationMessageBingo.clear();
				m_authenticationMessageBingo.fromByteArray(messageBytes);
				result = m_authenticationMessageBingo;
				break;
			case 776:
				m_authenticationMessageIBTK.clear();
				m_authenticationMessageIBTK.fromByteArray(messageBytes);
				result = m_authenticationMessageIBTK;
				break;
			// Unknown class IDs leave result null, which callers receive as the return value.
			default: // ignore other types of messages
			}
		} catch (Exception e) {
			// If reading the header throws, result is still null and is returned as such.
			m_logger.err("AuthenticationMessageReceiver.fromByteArray: " + BaseLog.errorDetails(e), e);
		}

		return result;
	}

	public static int xdr_int(InputStream ins) throws IOException {
		final byte[] buffer = new byte[4];
		ins.read(buffer, 0, 4);
		return bytesToInt(buffer);
	}

	/**
	 * Big-endian: bytes {0x00, 0x00, 0x03, 0x08} give 3*256 + 8 = 776. Masking with 0xFF stops a
	 * negative byte from sign-extending over the higher bits.
	 */
	public static int bytesToInt(byte[] bytes) {
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
				| ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}
}
