/*
 * Parses an authentication response out of a byte buffer and keeps its response code, where zero
 * means go ahead.
 */
package com.connection.auth2;

public class AuthRes extends AuthHeader {
	public AuthRes() {
		// Version 2, tag 0. m_response starts at 1, so isGo stays false until a parsed zero
		// replaces it.
		super(2, 0);
	}

	public boolean isGo() {
		return m_response == 0;
	}

	public boolean parseIt(int a_len, byte[] a_data, int a_offset) {
		boolean t = false;
		
		// the length field is always read from the start of the buffer
		byte[] t_len = new byte[4];
		System.arraycopy(a_data, 4, t_len, 0, 4);		
		int t_chk = AuthMsg.bytesToInt(t_len);
		
		// The parse counts as complete only when a_len covers the declared length plus 8. For
		// example, a declared 24 needs a_len of at least 32. The later fields are read either way.
		if (a_len >= (t_chk + 8)) {		
			t = true;
		}

		System.arraycopy(a_data, a_offset + 16, t_len, 0, 4);				
		m_response = AuthMsg.bytesToInt(t_len);
		
		System.arraycopy(a_data, a_offset + 20, t_len, 0, 4);				
		AuthMsg.bytesToInt(t_len);

		System.arraycopy(a_data, a_offset + 24, t_len, 0, 4);				
		AuthMsg.bytesToInt(t_len);

		System.arraycopy(a_data, a_offset + 28, t_len, 0, 4);				
		int t_dataLength = AuthMsg.bytesToInt(t_len);
		
		// The trailing block is copied only when the buffer ends exactly after it: a_offset, then
		// 32 header bytes, then t_dataLength bytes.
		if (a_data.length == t_dataLength + 32 + a_offset) {
			byte[] t_s = new byte[t_dataLength]; 				
			System.arraycopy(a_data, a_offset + 32, t_s, 0, t_s.length);
			new BString(t_s);							
		}

		return t;
	}

	public int m_response = 1;
}
