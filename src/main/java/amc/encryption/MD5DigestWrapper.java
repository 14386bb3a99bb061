/*
 * Supplies the MD5 implementation behind BaseMD5DigestWrapper. initFactory registers a factory
 * that returns a new instance for each request, backed by a 16-byte MessageDigestWrapper.
 */
package amc.encryption;

import com.connection.auth2.BaseMD5DigestWrapper;

public class MD5DigestWrapper extends BaseMD5DigestWrapper {
	public MessageDigestWrapper m_digest = new MessageDigestWrapper("MD5", 16);
	
	public static void initFactory() {

		BaseMD5DigestWrapper.setInstance(new IFactory() {
			
			@Override
			public BaseMD5DigestWrapper instance() {
				return new MD5DigestWrapper();
			}
		});
	}
	
	@Override
	public byte[] digest(byte[] md5Out) {
		m_digest.update(md5Out);
		md5Out = m_digest.digest();
		return md5Out;
	}
}
