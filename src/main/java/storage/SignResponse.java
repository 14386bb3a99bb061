/*
 * One parsed entry of a bulk sign reply, holding either an error or a digest with its expiration
 * time.
 */
package storage;

import messages.MapIntToString;
import messages.tags.FixTags;

public class SignResponse {
	public SignResponse(MapIntToString m) {
		// A TEXT tag marks a failed entry: only m_error is set, so digest stays null and
		// expiration 0. Otherwise error stays null.
		if (FixTags.TEXT.isSet(m)) {
			m_error = FixTags.TEXT.get(m);
		} else {
			m_digest = FixTags.STORAGE_SIGN_PAYLOAD.get(m);
			m_expirationTime = FixTags.STORAGE_SIGN_EXPIRE.get(m);
		}
	}

	@Override
	public String toString() {
		return "SignResponse{" +
				"digest='" + m_digest + '\'' +
				", expirationTime=" + m_expirationTime +
				", error='" + m_error + '\'' +
				'}';
	}

	public String digest() {
		return m_digest;
	}

	public String error() {
		return m_error;
	}

	public long expirationTime() {
		return m_expirationTime;
	}

	public String m_digest;
	public long m_expirationTime;
	public String m_error;
}
