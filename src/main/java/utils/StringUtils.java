/*
 * Static string helpers: searching and replacing in buffers, splitting, concatenation that skips
 * nulls, decoding escaped text, wrapping long lines, and several ways of scrambling user names or
 * bytes. Many methods return their input unchanged when BaseUtils.isNull accepts it. The buy and
 * sell words from CL are swapped through a lookup table built in the static initializer. The XOR
 * helpers and encrypt share the private key constant.
 */
package utils;

import com.connection.util.BaseUtils;
import com.connection.util.KsmaCrypt;

import contract.SecType;

import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import lang.CL;

import login.UserCredentials;

import storage.manager.CloudStorageManager;

public abstract class StringUtils {

	public StringUtils() {
	}

	/**
	 * Each search starts again at the index of the last deletion, because the text after it has
	 * moved left. For example, removing "ab" from "xabab" deletes at 1, finds the next "ab" at 1
	 * again and leaves "x".
	 */
	public static void remove(StringBuffer buf, String remove) {
		int len = remove.length();
		for (int i = 0;;) {
			i = indexOf(buf, remove, i);
			if (i == -1)
				return;
			buf.delete(i, i + len);
		}
	}

	/**
	 * Maps the localized buy word to the sell word and the sell word to the buy word; it is filled
	 * in the static block and read by reverseComboDescription3.
	 */
	public static final Hashtable SIDE_REVERSE_MAP = new Hashtable();

	public static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9' };

	public static final String[] REPLACE_KEYS = { "", "", "mobile", "contoso",
			"markets" };

	static {
		SIDE_REVERSE_MAP.put(CL.get(CL.BUY),
				CL.get(CL.SELL));
		SIDE_REVERSE_MAP.put(CL.get(CL.SELL),
				CL.get(CL.BUY));
	}

	/**
	 * Copies the text into a buffer so the in-place overload can do the work, then returns the new
	 * string.
	 */
	public static String replace(String string, String pattern, String replace) {
		StringBuffer buffer = new StringBuffer(string);
		replace(buffer, pattern, replace);
		return buffer.toString();
	}

	/**
	 * Matches are found from left to right, each search starting where the last match began; a
	 * replacement that BaseUtils.isNotNull rejects just deletes each match.
	 */
	public static void replace(StringBuffer buf, String pattern, String replace) {
		int len = pattern.length();
		for (int i = 0;;) {
			i = indexOf(buf, pattern, i);
			if (i == -1)
				return;
			buf.delete(i, i + len);
			if (BaseUtils.isNotNull(replace)) {
				buf.insert(i, replace);
				// a replacement holding the pattern is passed over, else it is found again forever
				if (replace.contains(pattern))
					i += replace.length();
			}
		}

	}

	/**
	 * Brute-force search: at each start position the inner loop counts matching characters, and a
	 * count equal to strLen means a match. It returns -1 when there is none. An empty str matches
	 * at start whenever start is less than the buffer length.
	 */
	public static int indexOf(StringBuffer buf, String str, int start) {
		int bufLen = buf.length();
		int strLen = str.length();

		for (int i = start; i < bufLen; i++) {
			int j = 0;
			for (int k = i; j < strLen && k < bufLen
					&& buf.charAt(k) == str.charAt(j); k++, j++)
				;
			if (j == strLen)
				return i;
		}

		return -1;
	}

	/**
	 * Pieces between separators are kept in order, including empty ones, but a separator at the
	 * very end adds no empty last piece. For example, "a,,b," split by "," gives "a", "" and "b".
	 * An empty str gives an empty result.
	 */
	public static ArString stringSplit(String str, String splitby) {
		int spLen = splitby.length();
		int iIdx = 0;
		int e = str.length();

		ArString ret = new ArString();

		while (iIdx < e) {
			int nIdx = str.indexOf(splitby, iIdx);
			if (nIdx == -1) {
				ret.addString(str.substring(iIdx));
				iIdx = e;
			} else {
				ret.addString(str.substring(iIdx, nIdx));
				iIdx = nIdx + spLen;
			}
		}
		return ret;
	}

	/**
	 * Uses the same algorithm as stringSplit but fills a java.util.ArrayList.
	 */
	public static List split(String str, String splitby) {
		int spLen = splitby.length();
		int iIdx = 0;
		int e = str.length();

		List ret = new java.util.ArrayList();

		while (iIdx < e) {
			int nIdx = str.indexOf(splitby, iIdx);
			if (nIdx == -1) {
				ret.add(str.substring(iIdx));
				iIdx = e;
			} else {
				ret.add(str.substring(iIdx, nIdx));
				iIdx = nIdx + spLen;
			}
		}
		return ret;
	}

	/**
	 * Null arguments are skipped rather than appended as "null"; for example, ("a", null) gives
	 * "a".
	 */
	public static String concatAll(Object s1, Object s2) {
		return concatAll(s1, s2, null);
	}

	public static String concatAll(Object s1, Object s2, Object s3) {
		StringBuffer sb = new StringBuffer();
		if (s1 != null)
			sb.append(s1);
		if (s2 != null)
			sb.append(s2);
		if (s3 != null)
			sb.append(s3);
		return sb.toString();
	}

	/**
	 * The four-, five- and six-argument forms pad with null and end up in the seven-argument
	 * version.
	 */
	public static String concatAll(Object s1, Object s2, Object s3, Object s4) {
		return concatAll(s1, s2, s3, s4, null);
	}

	public static String concatAll(Object s1, Object s2, Object s3, Object s4,
			Object s5) {
		return concatAll(s1, s2, s3, s4, s5, null);
	}

	public static String concatAll(Object s1, Object s2, Object s3, Object s4,
			Object s5, Object s6) {
		return concatAll(s1, s2, s3, s4, s5, s6, null);
	}

	public static String concatAll(Object s1, Object s2, Object s3, Object s4,
			Object s5, Object s6, Object s7) {
		StringBuilder sb = new StringBuilder();
		if (s1 != null)
			sb.append(s1);
		if (s2 != null)
			sb.append(s2);
		if (s3 != null)
			sb.append(s3);
		if (s4 != null)
			sb.append(s4);
		if (s5 != null)
			sb.append(s5);
		if (s6 != null)
			sb.append(s6);
		if (s7 != null)
			sb.append(s7);
		return sb.toString();
	}

	/**
	 * Builds "id@exchange", or just the id when BaseUtils.isNull(exchange); for example, 8314 with
	 * "SMART" gives "8314@SMART".
	 */
	public static String conidEx(int id, String exchange) {
		return (BaseUtils.isNull(exchange)) ? String.valueOf(id) : String
				.valueOf(id) + '@' + exchange;
	}

	/**
	 * Replaces the first 0x1E character with the infinity symbol of the default locale. The string
	 * is returned as is when it is null, already holds the symbol, or has no 0x1E.
	 */
	public static String insertInfinitySymbol(final String str) {
		DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols
				.getInstance();
		String infinitySymbol = decimalFormatSymbols.getInfinity();
		if (BaseUtils.isNull(str) || str.contains(infinitySymbol)
				|| (str.indexOf(0x001E) <= -1))
			return str;
		return str.replaceFirst(String.valueOf((char) 0x1E), infinitySymbol);
	}

	/**
	 * Changes nothing unless side is 'S'. Each pass finds the earliest occurrence of any map key
	 * from marker onward, copies the text before it, then appends the opposite word. When no key
	 * is found, the rest of the string is copied and the loop ends.
	 */
	public static String reverseComboDescription3(String str, char side) {
		if ('S' != side || BaseUtils.isNull(str))
			return str;
		String pattern = null;
		int pos = -1;
		StringBuffer sb = new StringBuffer();
		for (int marker = 0; marker >= 0;) {
			for (Enumeration keys = SIDE_REVERSE_MAP.keys(); keys
					.hasMoreElements();) {
				String key = (String) keys.nextElement();
				int newPos = str.indexOf(key, marker);
				// While pos is -1 the key being tried is taken even if it was not found (newPos of
				// -1). After that, a found key only gives way to one found earlier in the string.
				if ((pos == -1) || ((newPos >= 0) && (newPos < pos))) {
					pattern = key;
					pos = newPos;
				}
			}
			if (pos >= 0) {
				sb.append(str.substring(marker, pos));
				sb.append(SIDE_REVERSE_MAP.get(pattern));
				// The search moves past the matched word in the source, not in the output, so a
				// word that was just swapped is never swapped back.
				marker = pos + pattern.length();
				pos = -1;
			} else {
				sb.append(str.substring(marker));
				marker = -1;
			}
		}
		return sb.toString();
	}

	/**
	 * A token that comes after a separator, or the first token when s starts with it, and has at
	 * least two characters gets those two characters read as hex digits and turned into one
	 * character. The rest of the token is copied. For example, token "41xyz" gives 'A' followed by
	 * "xyz".
	 */
	public static String unHexEncode(String s) {
		ArString toks = stringSplit(s, "");
		boolean startsWithSeparator = s.startsWith("");
		StringBuffer buf = new StringBuffer(s.length());
		int sz = toks.size();

		for (int i = 0; i < sz; i++) {
			String tok = toks.getString(i);
			if ((i > 0 || startsWithSeparator) && tok.length() >= 2) {
				buf.append((char) (((Character.digit(tok.charAt(0), 16) << 4) | Character
						.digit(tok.charAt(1), 16))));
				tok = tok.substring(2);
			}
			buf.append(tok);
		}
		return buf.toString();
	}

	/**
	 * Works only when SecType.FUT.keyEquals(secType) is true and the description ends with ')'. It
	 * then returns the trimmed text before the first '(', so "ES Mar (CME)" gives "ES Mar". Every
	 * other case gives null.
	 */
	public static String truncateDescription(String secType, String description) {
		String retval = null;

		if (SecType.FUT.keyEquals(secType) && BaseUtils.isNotNull(description)) {
			int i = description.indexOf("(");
			if (i >= 0 && description.endsWith(")")) {
				try {
					retval = description.substring(0, i).trim();
				} catch (IndexOutOfBoundsException e) {
					S.err("Failed to parse short description1="
							+ description, e);
				}
			}
		}
		return retval;
	}

	/**
	 * A line longer than maxLength is split once, at the space nearest its middle, with ties going
	 * to the right. A line with no spaces is returned unchanged. For example, with length 20
	 * (middle 10) and spaces at 7 and 12, the distances are 3 and 2, so the break is at 12.
	 */
	public static String wrapIfLong(String line, int maxLength) {
		if (BaseUtils.isNotNull(line)) {
			int length = line.length();

			if (length > maxLength) {
				int middle = length / 2;
				int rightBreakIndex = line.indexOf(' ', middle);
				int leftBreakIndex = line.lastIndexOf(' ', middle);

				if (rightBreakIndex == -1) {
					if (leftBreakIndex != -1) {
						line = breakAt(line, leftBreakIndex);
					}
				} else if (leftBreakIndex == -1) {
					if (rightBreakIndex != -1) {
						line = breakAt(line, rightBreakIndex);
					}
				} else {
					int leftDistance = middle - leftBreakIndex;
					int rightDistance = rightBreakIndex - middle;

					line = breakAt(line, (leftDistance < rightDistance) ? leftBreakIndex
							: rightBreakIndex);
				}
			}
		}
		return line;
	}

	/**
	 * The character at index is replaced by a newline, so index must point at the space being
	 * dropped.
	 */
	public static String breakAt(String str, int index) {
		return str.substring(0, index) + "\n" + str.substring(index + 1);
	}

	public static String encryptUserFileName(String login) {
		if (BaseUtils.isNull(login)) {
			return login;
		}

		if (UserCredentials.isNeededUserNameEncoding(login)) {
			return CloudStorageManager.makeObfuscatedLogin(login);
		} else {
			return encrypt(login);
		}
	}

	private static final String key = "Tq7wZp2Lr9Xk4Mv8Hs3Nc6Jb1Gf5Dy0Ae-Uo_Ri.Wl+Ez=Pn*Kx!Vt~Sm#Ch%Bg&Fr";

	/**
	 * Turns each character into a lowercase letter: it is XORed with the key character at the same
	 * index, and the result modulo 26 is added to 'a'. For example, an XOR result of 30 gives 30 %
	 * 26 = 4, which is 'e'. Different inputs can give the same output, so the mapping cannot be
	 * reversed. Input longer than 63 characters is passed to S.err and returned unchanged.
	 */
	public static String encrypt(String input) {
		if (BaseUtils.isNull(input)) {
			return input;
		}
		if (input.length() > 63) {
			S.err("encrypt: too long string");
			return input;
		}
		StringBuffer result = new StringBuffer();
		for (int idx = 0; idx < input.length(); ++idx) {
			int ch = input.charAt(idx);
			ch = ch ^ key.charAt(idx);
			ch = (ch % 26) + 'a';
			result.append((char) ch);
		}
		return result.toString();
	}

	/**
	 * The key repeats through i % key.length, so a short key covers input of any length; an empty
	 * key makes the modulo throw ArithmeticException.
	 */
	public static byte[] xorWithKey(byte[] a, byte[] key) {

		byte[] out = new byte[a.length];

		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) ((a[i] ^ key[i % key.length]) & 0xff);
		}
		return out;
	}

	public static byte[] obfuscate(byte[] a) {

		return xorWithKey(a, key.getBytes());
	}

	/**
	 * Uses the bytes of the device MAC address as the KsmaCrypt key and hex-encodes the result. It
	 * returns null when the input is null or BaseDeviceInfo.instance() is null.
	 */
	public static String encryptWithMac(String string) {
		if (string == null)
			return null;
		BaseDeviceInfo info = BaseDeviceInfo.instance();
		if (info == null) {
			S
					.err("KsmaCrypt.encryptWithMac failed due BaseDeviceInfo is null");
			return null;
		}
		return KsmaCrypt.bytesToHex(KsmaCrypt.encrypt(string.intern(),
				info.macAddress().getBytes()));
	}

	/**
	 * Reverses encryptWithMac with the same MAC-derived key. It returns null when the input or the
	 * device info is null, or when KsmaCrypt.hexToBytes returns null.
	 */
	public static String decryptWithMac(String string) {
		if (string == null)
			return null;
		byte[] data = KsmaCrypt.hexToBytes(string);
		BaseDeviceInfo info = BaseDeviceInfo.instance();
		if (info == null) {
			S
					.err("KsmaCrypt.decryptWithMac failed due BaseDeviceInfo is null");
			return null;
		}
		return data != null ? KsmaCrypt.decrypt(data, info.macAddress()
				.getBytes()) : null;
	}

	/**
	 * removes line break characters; returns an empty string for empty input
	 */
	public static String reformatLineBreaks(String string) {
		return BaseUtils.isNotNull(string) ? string.replace("", "").replace(
				"\n", "") : "";
	}

	/**
	 * source string is a comma separated list of entries, each entry split
	 * by '|'; an entry whose second part contains the suppressible marker is
	 * suppressible
	 */
	public static boolean isSuppressible(String str) {
		for (String pair : str.split(",")) {
			String[] keyVal = pair.split("\\|");
			if (keyVal.length > 1 && keyVal[1].contains("")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * returns the first part of the first suppressible entry found, or null
	 */
	public static String findDefaultSuppressibleAction(List warnings) {
		String result = null;
		if (S.isNull(warnings)) {
			return result;
		}
		// The loop stops at the first suppressible item. keyVal[0] is that item's text up to its
		// first '|', taken over the whole item rather than one comma entry, so an item "x,a|b"
		// would give "x,a".
		for (Object item : warnings) {
			if (!isSuppressible((String) item)) {
				continue;
			}
			String[] keyVal = ((String) item).split("\\|");
			if (keyVal.length > 0) {
				result = keyVal[0];
			}
			break;
		}
		return result;
	}

	/**
	 * Converts sequences of 0x1B followed by four hex digits into the
	 * corresponding characters; all other characters are copied unchanged.
	 * Input starting with '#' is returned as is, and the original input is
	 * returned when a sequence is malformed.
	 */
	static public String unescapeUnicode(String input) {
		char[] ch = input.toCharArray();
		if (ch.length > 0 && ch[0] == '#') {
			return input;
		}
		int len = ch.length;
		// The output index j never runs ahead of the characters read, so this capacity is always
		// enough.
		char[] outChar = new char[len * 2];

		int i = 0, j = 0, digit, cpsDigit;

		while (i < len) {
			char ii = ch[i++];
			if (ii == CONTROL_START) { // Then we're expecting 4 hex chars.

				// Calculate value
				digit = 0;
				cpsDigit = 0;

				while (cpsDigit < 4) {
					// past the end of the input, as any non-hex char, the sequence is malformed
					char cc = i < len ? ch[i++] : 0;
					switch (cc) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						// Each hex digit shifts the value four bits to the left; for example,
						// "00e9" builds 0, 0, 14 and then 14*16+9 = 233.
						digit = (digit << 4) + (cc - '0');
						break;
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
						digit = (digit << 4) + 10 + (cc - 'A');
						break;
					case 'a':
					case 'b':
					case 'c':
					case 'd':
					case 'e':
					case 'f':
						digit = (digit << 4) + 10 + (cc - 'a');
						break;
					default:
						S.err("Malformed 0x1Bxxxx encoding:" + input);
						return input;
					}
					++cpsDigit;
				}
				outChar[j++] = (char) digit;
			} else {
				outChar[j++] = ii;
			}
		}

		return new String(outChar, 0, j);
	}

	/**
	 * The escape character that unescapeUnicode looks for before four hex digits.
	 */
	private static final char CONTROL_START = (char) 0x1b;

	/**
	 * Check for any character > 0x7f and do unicode escaping
	 */
	public static String decodeAndEscapeUnicode(String text) {
		if (BaseUtils.isNull(text))
			return text;
		StringBuilder result = new StringBuilder();
		boolean unicode = false;
		for (int x = 0; x < text.length(); x++) {
			char ch = text.charAt(x);
			if ((int) ch >= 128) {
				// OR-ing with 0x10000 and dropping the first hex digit pads to four digits: 0xE9
				// gives "100e9", which becomes "00e9".
				result.append(""
						+ Integer.toHexString(0x10000 | ch).substring(1));
				unicode = true;
			} else {
				result.append(ch);
			}
		}
		// The original string object is returned when no character needed escaping.
		return unicode ? result.toString() : text;
	}

	public static String obfuscateSensitiveDataForLog(String str,
			String sensitiveData) {
		if (!BaseUtils.isNull(str) && !BaseUtils.isNull(sensitiveData)) {
			String obfuscated = CloudStorageManager
					.makeObfuscatedLogin(sensitiveData);
			// Pattern.quote makes regex characters in sensitiveData match literally, and every
			// occurrence is replaced.
			str = str.replaceAll(Pattern.quote(sensitiveData), obfuscated);
		}
		return str;
	}

	public static boolean containsNonAsciiChar(String s) {
		if (BaseUtils.isNull(s))
			return false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Control characters 0 to 31 count as well, so a tab or newline also makes this return
			// true.
			if (ch >= 128 || ch <= 31)
				return true;
		}
		return false;
	}

	public static String removeNonNumericFormatting(final String str) {
		if (BaseUtils.isNull(str)) {
			return str;
		}

		// Keeps only digits, '.', ',' and '-'; for example, "$1,234.50 USD" becomes "1,234.50".
		return str.replaceAll("[^0-9.,-]", "");
	}

	public static String capitalizeEachWord(final String data) {
		if (BaseUtils.isNull(data)) {
			return data;
		}
		String result = "";
		// Splitting on spaces turns runs of spaces into one and drops leading and trailing spaces;
		// only the first letter of each word changes, so "  new  york" becomes "New York".
		StringTokenizer stringTokenizer = new StringTokenizer(data, " ");

		while (stringTokenizer.hasMoreTokens()) {
			String token = stringTokenizer.nextToken();

			result += Character.toUpperCase(token.charAt(0));
			if (token.length() > 1) {
				result += token.substring(1);
			}
			if (stringTokenizer.hasMoreTokens()) {
				result += " ";
			}
		}
		return result;
	}

	public static List parseToListRespectEmptyTokens(String input,
			String delimiters) {
		List result = new java.util.ArrayList();
		// Every token that this com.connection.util.StringTokenizer, made with true as its third
		// argument, yields is added in order.
		com.connection.util.StringTokenizer st = new com.connection.util.StringTokenizer(
				input, delimiters, true);
		while (st.hasMoreTokens())
			result.add(st.nextToken());
		return result;
	}

}
