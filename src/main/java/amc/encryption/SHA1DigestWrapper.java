/*
 * Supplies the SHA-1 implementation behind BaseSHA1DigestWrapper, registered through initFactory.
 * Every call is forwarded to a 20-byte MessageDigestWrapper.
 */
package amc.encryption;

import com.connection.auth2.BaseSHA1DigestWrapper;

public class SHA1DigestWrapper extends BaseSHA1DigestWrapper {
	public final MessageDigestWrapper m_digest = new MessageDigestWrapper("SHA-1", 20);
	
	public static void initFactory() {
		setFactory(new IFactory() {
			@Override
			public BaseSHA1DigestWrapper instance() {
				return new SHA1DigestWrapper();
			}
		});
	}
	
	@Override
	public void update(byte[] input) {
		m_digest.update(input);
	}

	@Override
	public void update(byte inByte) {
		m_digest.update(new byte[] {inByte});
	}
	
	@Override
	public byte[] digest() {
		return m_digest.digest();
	}

	@Override
	public byte[] digest(byte[] md5) {
		// Bytes passed to update earlier are hashed together with md5, and the digest resets
		// afterwards.
		m_digest.update( md5 ) ;
		return m_digest.digest();
	}	
}
