package AlvoVik;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA, the challenge-response algorithm of RFC 6287: an HMAC over the suite and its data inputs,
 * truncated to a number of decimal digits as in HOTP.
 */
public final class OCRAAlgorithm {

	private OCRAAlgorithm() {}

	/**
	 * All data inputs are hex strings and are used only when the suite names them; unused ones may
	 * be null.
	 *
	 * @param ocraSuite          e.g. "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1"
	 * @param key                the shared secret
	 * @param counter            C, padded on the left to 8 bytes
	 * @param question           Q, padded on the right to 128 bytes
	 * @param password           P, the hash of the PIN, padded on the left to the hash length
	 * @param sessionInformation S, padded on the left to the length the suite gives (64 bytes by default)
	 * @param timeStamp          T, padded on the left to 8 bytes
	 * @return the response, as many decimal digits as the suite asks for (hex of the whole HMAC for 0)
	 */
	public static String generateOCRA(String ocraSuite, String key, String counter, String question,
									  String password, String sessionInformation, String timeStamp) {
		final String[] parts = ocraSuite.split(":");
		final String cryptoFunction = parts[1].toUpperCase();
		final String dataInput = parts[2].toUpperCase();

		final String hmacAlgorithm = cryptoFunction.contains("SHA512") ? "HmacSHA512"
				: cryptoFunction.contains("SHA256") ? "HmacSHA256" : "HmacSHA1";
		final int digits = Integer.parseInt(cryptoFunction.substring(cryptoFunction.lastIndexOf('-') + 1));

		final StringBuilder data = new StringBuilder();
		for (String input : dataInput.split("-")) {
			switch (input.charAt(0)) {
				case 'C':
					data.append(padLeft(counter, 16));
					break;
				case 'Q':
					data.append(padRight(question, 256));
					break;
				case 'P':
					data.append(padLeft(password, 2 * hashLength(input.substring(1))));
					break;
				case 'S':
					data.append(padLeft(sessionInformation, 2 * (input.length() > 1 ? Integer.parseInt(input.substring(1)) : 64)));
					break;
				case 'T':
					data.append(padLeft(timeStamp, 16));
					break;
				default:
					throw new IllegalArgumentException("Unknown OCRA data input " + input + " in " + ocraSuite);
			}
		}

		final byte[] suiteBytes = ocraSuite.getBytes(StandardCharsets.US_ASCII);
		final byte[] dataBytes = hexToBytes(data.toString());
		final byte[] message = new byte[suiteBytes.length + 1 + dataBytes.length];
		System.arraycopy(suiteBytes, 0, message, 0, suiteBytes.length);
		// message[suiteBytes.length] stays 0: the separator after the suite
		System.arraycopy(dataBytes, 0, message, suiteBytes.length + 1, dataBytes.length);

		final byte[] hash = hmac(hmacAlgorithm, hexToBytes(key), message);

		if (digits == 0)
			return bytesToHex(hash);

		final int offset = hash[hash.length - 1] & 0x0f;
		final int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		final long otp = binary % (long) Math.pow(10, digits);

		return padLeft(Long.toString(otp), digits);
	}

	private static int hashLength(String hashName) {
		switch (hashName) {
			case "SHA256": return 32;
			case "SHA512": return 64;
			default:       return 20;
		}
	}

	private static byte[] hmac(String algorithm, byte[] key, byte[] message) {
		try {
			final Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			return mac.doFinal(message);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("OCRA: " + algorithm + " failed", e);
		}
	}

	private static String padLeft(String s, int length) {
		final StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < length)
			sb.insert(0, '0');
		return sb.toString();
	}

	private static String padRight(String s, int length) {
		final StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < length)
			sb.append('0');
		return sb.toString();
	}

	/**
	 * A hex string of odd length is read as if it had a leading '0'.
	 */
	private static byte[] hexToBytes(String hex) {
		final String even = (hex.length() % 2 == 0) ? hex : "0" + hex;
		final byte[] bytes = new byte[even.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(even.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private static String bytesToHex(byte[] bytes) {
		final StringBuilder sb = new StringBuilder(2 * bytes.length);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
