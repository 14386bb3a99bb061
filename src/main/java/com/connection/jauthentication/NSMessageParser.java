/*
 * Frames and decodes the raw NS byte messages. The message length sits in a 4-byte field, and the
 * 8-byte header is skipped when the message carries the seq-no marker. processNsMsg turns the
 * bytes into text, reads the version and type, and finds the ";<type>;" marker. It then hands one
 * NsHandlerContext to the NSMessageHandler method that matches the type; unknown types go to
 * processUnknown.
 */
package com.connection.jauthentication;

import com.connection.auth2.AuthMsg;
import com.connection.auth2.AuthenticationMessage;
import com.connection.util.TokenParser;

public class NSMessageParser {

	public int lengthOfMessage(final byte [] msg) {
		// Bytes 4 to 7 hold the body length and 8 is added for the header, so a stored 20 gives a
		// full message of 28 bytes.
		byte[] lengthBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			lengthBytes[i] = msg[4+i];       
		}   
		int lengthOfNsMsg = AuthenticationMessage.bytesToInt( lengthBytes );

		return lengthOfNsMsg+8;
	}
	
    
	public static void fillMsgLength(final byte[] msg, boolean withoutSeqNoMarker) {
		// With the flag set, the length leaves out the 8-byte header and is written at offset 4;
		// otherwise it leaves out 4 bytes and goes at offset 0. For example, a 30-byte array gets
		// 22 at offset 4, or 26 at offset 0.
		final byte[] lengthBytes = AuthMsg.intToBytes( msg.length - ( withoutSeqNoMarker ? 8 : 4 ) );
		final int offset = withoutSeqNoMarker ? 4 : 0;
		for (int i = 0; i < 4; i++) {
			msg[offset+i] = lengthBytes[i];
		}
	}

	public static String prepareNsString(final byte[] message, int length) {
		// Skips the 8-byte header; a length below 8 makes the String constructor throw.
		return new String(message, 8, length - 8);
	}

	public void processNsMsg(final byte[] message, int length, boolean withoutSeqNoMarker, NSMessageHandler handler) {
		// Both branches decode the bytes with the platform default charset.
		final String msg = withoutSeqNoMarker ? prepareNsString(message, length) : new String(message, 0, length);
		TokenParser st = new TokenParser(msg, NSMsg.DELIM_STR);
		String versionStr = st.nextToken();
		int type = Integer.parseInt(st.nextToken());

		String endMarker = NSMsg.DELIM_STR + String.valueOf(type) + NSMsg.DELIM_STR;
		int pos = msg.indexOf(endMarker);

		// The handler gets the same tokenizer, already past the version and type, so it reads
		// later fields with nextToken in wire order.
		NsHandlerContext ctx = new NsHandlerContext(msg, endMarker, pos, st, type, versionStr);

		switch (type) {
		case NSMsg.NS_SECURE_CONNECTION_START:
			handler.processSecureConnectionStart(ctx);
			break;

		case NSMsg.NS_REDIRECT:
			handler.processRedirect(ctx);
			break;

		case NSMsg.NS_ERROR_RESPONSE:
			handler.processErrorResponse(ctx);
			break;

		case NSMsg.NS_SECURE_MESSAGE:
			// Not expected here
			handler.processSecureMessage(ctx);
			break;

		case NSMsg.NS_SECURE_ERROR:
			handler.processSecureError(ctx);
			break;

		default:
			handler.processUnknown(ctx);
		}
	}

	public static class NsHandlerContext {
		public final int m_msgType;
		public final String m_str;
		public final int m_pos;
		public final String m_versionStr;
		public final String m_delim;
		public final TokenParser m_st;

		public NsHandlerContext(String str, String delim, int pos, TokenParser st, int msgType, String versionStr) {
			m_str = str;
			m_delim = delim;
			m_pos = pos;
			m_st = st;
			m_msgType = msgType;
			m_versionStr = versionStr;
		}

		@Override
		public String toString() {
			return String.format("str=%s delim=%s pos=%s msgType=%s versionStr=%s", m_str, m_delim, m_pos, m_msgType, m_versionStr);
		}

		public String delim() {
			return m_delim;
		}

		public int pos() {
			return m_pos;
		}

		public TokenParser st() {
			return m_st;
		}

		public String str() {
			return m_str;
		}
	}
}
