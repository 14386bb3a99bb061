/*
 * Lists the second-factor kinds, each carrying a code, a type string and a description, and offers
 * lookups from type or description text. toString joins type and description, so SWTK gives
 * "4.1:SILVER".
 */
package AlvoVik;

/**
 * This enum defines all Second Factors types
 */
public enum SecondFactorType {
	IBTK("IBTK", "6", "TEMP"),
	BINGO("Bingo", "3", "BRONZE"),
	SWTK("SWTK", "4.1", "SILVER"),
	PLAT("PLAT", "5", "PLATINUM"),
	SWCR("SWCR", "5.1", "GOLD"),
	IBKEYa("IBKEYa", "5.2a", "ANDROID"),
	IBKEYi("IBKEYi", "5.2i", "iOS"),
	SMS("SMS", "4.2", "SMS");

	private final String description;
	private final String type;
	private final String code;

	/**
	 * Arguments arrive in code, type, description order, so each constant reads as code, type,
	 * description.
	 */
	private SecondFactorType(final String i_code, final String i_type, final String i_description) {
		code = i_code;
		type = i_type;
		description = i_description;
	}

	/**
	 * Matches on the type string, not the code, ignoring case and returning the first hit, so
	 * "5.2I" yields IBKEYi; null or an unknown type throws IllegalArgumentException.
	 */
	public static SecondFactorType fromString(final String type) {
		for (final SecondFactorType factorType : SecondFactorType.values()) {
			if (factorType.type.equalsIgnoreCase(type)) {
				return factorType;
			}
		}
		throw new IllegalArgumentException("No enum with type " + type + " was found");
	}

	/**
	 * Matches the description ignoring case, so "ios" returns IBKEYi; null or no match throws
	 * IllegalArgumentException.
	 */
	public static SecondFactorType fromDescription(final String description) {
		for (final SecondFactorType factorType : SecondFactorType.values()) {
			if (factorType.description.equalsIgnoreCase(description)) {
				return factorType;
			}
		}
		throw new IllegalArgumentException("No enum with description " + description + " was found");
	}

	@Override
	public String toString() {
		return type + ":" + description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

}
