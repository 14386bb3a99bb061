package utils;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648, with padding) outside android.util: encodes without line breaks, decodes
 * leniently (line breaks and other non-alphabet characters are skipped).
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	/** Encodes the UTF-8 bytes of the text. */
	public static String encode(String text) {
		return new String(encode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	/** Decodes to bytes and reads them as UTF-8 text. */
	public static String decode(String data) {
		return new String(decode(data.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
	}

	/** Decodes the payload of a data URL as the web view (Chromium) writes it: standard or URL-safe alphabet. */
	public static byte[] decodeChromium(byte[] data) {
		byte[] std = data.clone();
		for (int i = 0; i < std.length; i++) {
			if (std[i] == '-') {
				std[i] = '+';
			} else if (std[i] == '_') {
				std[i] = '/';
			}
		}
		return decode(std);
	}
}
