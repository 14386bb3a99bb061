package com.connection.auth2;

/**
 * Authentication message of the challenge protocol: class id, length of the body, body
 * (all integers big-endian).
 */
public class AuthMsg {
	public AuthMsg(int a_classId, byte[] a_data) {
		m_classId = a_classId;
		m_data = a_data;
	}

	public byte[] toBytes() {
		byte[] t = new byte[8 + m_data.length];
		System.arraycopy(intToBytes(m_classId), 0, t, 0, 4);
		System.arraycopy(intToBytes(m_data.length), 0, t, 4, 4);
		System.arraycopy(m_data, 0, t, 8, m_data.length);
		return t;
	}

	public static byte[] intToBytes(int a_val) {
		return AuthenticationMessage.intToBytes(a_val);
	}

	public static int bytesToInt(byte[] a_bytes) {
		return AuthenticationMessage.bytesToInt(a_bytes);
	}

	public final int m_classId;
	public final byte[] m_data;
}
