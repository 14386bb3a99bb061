package AlvoVik;

/**
 * Phone types of the key server; the name is what the server sends and receives.
 */
public enum PhoneType {
	MOBILE,
	MOBILE_WORK,
	MOBILE_OTHER;

	/**
	 * Null for a name the server may send that is none of these.
	 */
	public static PhoneType fromString(String name) {
		for (PhoneType type : values()) {
			if (type.name().equalsIgnoreCase(name))
				return type;
		}
		return null;
	}
}
