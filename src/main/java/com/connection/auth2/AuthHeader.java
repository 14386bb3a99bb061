/*
 * Holds a message version and tag and turns them into bytes: the version's bytes come first, then
 * the tag's, both encoded by AuthMsg.intToBytes.
 */
package com.connection.auth2;

public abstract class AuthHeader {
	public AuthHeader(int a_version, int a_tag) {
		m_version = a_version;
		m_tag = a_tag;
	}
	
	public byte[] toBytes() {
		byte[] t_version = AuthMsg.intToBytes(m_version);
		byte[] t_tag = AuthMsg.intToBytes(m_tag);
		
		// The buffer is sized from the two encoded parts, so it fits whatever length intToBytes
		// returns.
		byte[] t = new byte[t_version.length + t_tag.length];		
		
		System.arraycopy(t_version, 0, t, 0, t_version.length);		
		System.arraycopy(t_tag, 0, t, t_version.length, t_tag.length);
		
		return t;		
	}	

	public int tag() {
		return m_tag;
	}

	public void tag(int a_val) {
		m_tag = a_val;
	}

	public int m_version;
	public int m_tag;
}
