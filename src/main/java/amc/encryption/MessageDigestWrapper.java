/*
 * Wraps a JDK MessageDigest with a fixed output size and rethrows its checked exceptions
 * unchecked.
 */
package amc.encryption;

import java.security.MessageDigest;

public class MessageDigestWrapper {
	public final MessageDigest m_digest;
	public final int m_hashSize;
	
	public MessageDigestWrapper(String algorithm, int hashSize) {
		try {
			m_hashSize = hashSize;
			// An unknown algorithm name makes getInstance throw NoSuchAlgorithmException, which
			// sneakyThrow rethrows unchecked.
			m_digest = MessageDigest.getInstance(algorithm);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	public void update(byte[] input) {
		m_digest.update(input, 0, input.length);
	}

	public byte[] digest() {
		try {
			byte[] output = new byte[m_hashSize];
			// Writes exactly m_hashSize bytes and resets the digest, so the next update starts a
			// new hash. A size below the algorithm's output length throws DigestException.
			m_digest.digest(output, 0, m_hashSize);
			return output;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
