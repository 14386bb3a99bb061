/*
 * String and integer helpers: an empty string counts as null, nulls sort first, and zero,
 * negatives and Integer.MAX_VALUE are invalid.
 */
package feature.fyi.lib;

public abstract class FYIS {

	public static boolean isNull(String val) {
		return val == null || val.length() == 0;
	}

	public static int compare(String str1, String str2) {
		if (str1 == null) return str2 == null ? 0 : -1;
		if (str2 == null) return 1;
		return str1.compareTo(str2);
	}

	public static boolean isValidPositiveInteger(int value) {
		return value > 0 && value != Integer.MAX_VALUE;
	}
}
