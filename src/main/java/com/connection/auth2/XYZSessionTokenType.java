package com.connection.auth2;

import com.connection.util.BaseLog;
import com.ib.utils.IbCommonUtils;

public enum XYZSessionTokenType {

	/** No tokens at all */
    NONE (Integer.MAX_VALUE, Integer.MAX_VALUE, null, Long.MAX_VALUE, Long.MAX_VALUE, null),

	/** Key stored in memory */
	K_IN_MEMORY( Integer.MIN_VALUE, Integer.MIN_VALUE, null, Long.MIN_VALUE, Long.MIN_VALUE, null),
	
	/** Soft token */
	SOFT_TOKEN(       0, 0,  "ST",        1L, AuthTokenType.SOFT.code(),        "ST", true),

	/** Permanent token */
	PERM_TOKEN(       1, 1,  "PST",       2L, AuthTokenType.PERMANENT.code(),   "",   true),

	/** TST token */
	TST_TOKEN(        2, 7,        "TST",      16L, AuthTokenType.TST.code(),         "TST"),
	/**
	 * Shares JTS type 7, name "TST" and both mask ids with TST_TOKEN, so byName and byXyzMaskId
	 * return TST_TOKEN first and never this entry; only byId reaches it.
	 */
	TST_PIN_TOKEN(    3, 7,        "TST",      16L, AuthTokenType.TST.code(),         "TST"),

		/** SST token */
	SST_TOKEN(        4, 6,        "SST",       0L, AuthTokenType.SST.code(),      "SST"),

	/** Zenith key */
	ZENITH_KEY(       5, 9, "ZENITH_KEY", 64L, AuthTokenType.ZENITH_KEY.code(),           "ZENITH_KEY");

	/**
	 * Six-argument form for entries that leave resumeApplicable false.
	 */
	XYZSessionTokenType(int id, int jtsToken, String tokenType, long customMaskId, long xyzMaskId, String hardwareInfoSuffix){
		this(id, jtsToken, tokenType, customMaskId, xyzMaskId, hardwareInfoSuffix, false);
	}

	XYZSessionTokenType(int id, int jtsToken, String tokenType, long customMaskId, long xyzMaskId, String hardwareInfoSuffix, boolean resumeApplicable){
		m_id = id;
		m_type = jtsToken;
		m_name = tokenType;
		m_loginCustomMaskId = customMaskId;
		m_xyzMaskId = xyzMaskId;
		m_hardwareInfoSuffix = hardwareInfoSuffix;
		m_resumeApplicable = resumeApplicable;
	}

	public boolean isPermanentOrTstToken() {
		return isTstToken() || isPermanentToken();
	}

	/**
	 * @return enum entry by id
	 */
	public static XYZSessionTokenType byId(int id) {
		// Linear scan in declaration order; the first entry with a matching id wins. Logs an error
		// and returns null when nothing matches, so callers must handle null.
		for(XYZSessionTokenType value : values())
			if(value.m_id == id)
				return(value);
		BaseLog.err("Failed to locate XYZSessionTokenType by id"+id);
		return null;
	}

	/**
	 * @return enum entry by name
	 */
	public static XYZSessionTokenType byName(String name) {
		// Matches on tokenName; for a name shared by several entries the first declared one is
		// returned.
		for(XYZSessionTokenType value : values())
			if(IbCommonUtils.equals(value.tokenName(), name))
				return(value);
		BaseLog.err("Failed to locate XYZSessionTokenType by name="+name);
		return null;
	}

	/**
	 * @return enum entry by DE mask id
	 */
	public static XYZSessionTokenType byXyzMaskId(long xyzMaskId) {
		// Both TST entries share mask id 16, so TST_TOKEN is returned for it.
		for(XYZSessionTokenType value : values())
			if(value.m_xyzMaskId == xyzMaskId)
				return(value);
		BaseLog.err("Failed to locate XYZSessionTokenType by xyzMaskId"+xyzMaskId);
		return null;
	}

	public String hardwareInfoSuffix() { return m_hardwareInfoSuffix; }
	public int id() { return (m_id); }
	/**
	 * Only the in-memory key and the permanent token permit fallback encryption.
	 */
	public boolean isFallbackEncryptionAllowed() { return (this == XYZSessionTokenType.K_IN_MEMORY || this == XYZSessionTokenType.PERM_TOKEN); }
	public boolean isPermanentToken() { return this == PERM_TOKEN; }
	public boolean isSoft() { return this == SOFT_TOKEN; }
	public boolean isTstToken() { return this == TST_TOKEN || this == TST_PIN_TOKEN; }
	public boolean isZenith() { return this == ZENITH_KEY; }
	public long loginCustomMaskId() { return m_loginCustomMaskId; }
	public boolean resumeApplicable() { return m_resumeApplicable; }
	public String tokenName() { return (m_name); }
	public int tokenType() { return (m_type); }
	public long xyzMaskId() { return m_xyzMaskId; }

	/** unique id */
	private final int m_id;
	/** Token type (JTS way) */
	private final int m_type;
	/** Token name (JTS way) */
	private final String m_name;
	/** Custom mask id (JTS way) */
	private final long m_loginCustomMaskId;
	/** DE mask id (XYZ way) */
	private final long m_xyzMaskId;
	/** Suffix for hardware info */
	private final String m_hardwareInfoSuffix;
	/** Flag indicating we should send resume token for this type of authentication */
	private final boolean m_resumeApplicable;
}
