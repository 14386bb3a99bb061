package com.connection.auth2;

import com.connection.util.BaseUtils;
import com.ib.utils.IbCommonUtils;

import java.util.Arrays;
import java.util.Date;

import utils.DateFormatHelper;

/**
 * Token data together with its user, token type, timestamp and flags.
 */
@SuppressWarnings("JavadocReference")
public class LoadedTokenData {
    /**
     * Seed used to keep the token user name encrypted in memory.
     */
    public static final byte[] SEED = IbCommonUtils.createSecureSeed();
    /**
     * Only the encrypted user is stored, so every user() call decrypts with SEED; SEED is made
     * once per process, so these values are not valid in a later run.
     */
    public final String m_encryptedUser;
    public final TokenByteData m_byteData;
    public final XYZSessionTokenType m_tokenType;
    public final long m_timestamp;
    public final long m_flags;
    public final String m_shortTokenHash;

    public String user() { return BaseUtils.decrypt(m_encryptedUser, SEED); }
    public XYZSessionTokenType tokenType() { return m_tokenType; }
    public long timestamp() { return m_timestamp; }
    public TokenByteData byteData() { return m_byteData; }
    public long flags() { return m_flags; }

    /**
     * Returns a short hash of this token.
     * This field is optional and for tokens that do not have it stored it will be set to null or empty string.
     * @return String representing the short token hash, or null/empty_string
     */
    public String shortTokenHash() { return m_shortTokenHash; }

    /**
     * Is token "disabled" = has no user
     * @return true if the token is disabled
     */
    public boolean disabled() {
        // A disabled token is one with no user, as made by createDisabled with an empty name.
        return BaseUtils.isNull(user());
    }

    public boolean isMarkedForRemove() { return XYZSessionToken.isMarkedForRemove(m_flags); }

    public XYZSessionTokenEncryptionData getEncryptedData() {
        // A flag picks the decryption path: fallback encryption when it is set, the native API
        // otherwise.
        EncryptionType encType = XYZSessionToken.isFallBackEncrypted(m_flags) ? EncryptionType.FALLBACK : EncryptionType.NATIVE_API;
        return XYZSessionTokenEncryptionData.create(byteData().bytes(), encType);
    }

    public LoadedTokenData(String user, TokenByteData byteData, XYZSessionTokenType tokenType) {
        this(user, byteData, tokenType, 0);
    }

    public LoadedTokenData(String user, TokenByteData byteData, XYZSessionTokenType tokenType, long timestamp) {
        this(user, byteData, tokenType, timestamp, 0L, "");
    }

    public LoadedTokenData(String user, TokenByteData byteData, XYZSessionTokenType tokenType, long timeStamp, String shortTokenHash) {
        this(user, byteData, tokenType, timeStamp, 0L, shortTokenHash);
    }

    public LoadedTokenData(String user, TokenByteData byteData, XYZSessionTokenType tokenType, long timeStamp, long flags, String shortTokenHash) {
        m_encryptedUser = BaseUtils.encrypt(user, SEED);
        m_byteData = byteData;
        m_tokenType = tokenType;
        m_timestamp = timeStamp;
        m_flags = flags;
        m_shortTokenHash = shortTokenHash;
    }

    public LoadedTokenData cloneAndUpdateTimeStamp() {
        // Makes a copy with the current time; the byte data object is shared with the original,
        // not copied.
        return new LoadedTokenData(user(), m_byteData, m_tokenType, System.currentTimeMillis(), m_flags, m_shortTokenHash);
    }

    public static LoadedTokenData createDisabled(XYZSessionTokenType tokenType) {
        return new LoadedTokenData("", TokenByteData.EMPTY_READ, tokenType);
    }

    // flag bit 8 marks the token for removal
    public static LoadedTokenData createMarkedForRemove(LoadedTokenData ltd) {
        return new LoadedTokenData(ltd.user(), ltd.byteData(), ltd.tokenType(), ltd.timestamp(), ltd.flags() | 8L, ltd.shortTokenHash());
    }

    public static LoadedTokenData createUnMarkedForRemove(LoadedTokenData ltd) {
        // Clears bit 8, so the token ends up unmarked whether or not it was marked before.
        return new LoadedTokenData(ltd.user(), ltd.byteData(), ltd.tokenType(), ltd.timestamp(), ltd.flags() & ~8L, ltd.shortTokenHash());
    }

    @Override
    public String toString() {
        return "LoadedTokenData:" + m_tokenType + " " + m_byteData
                + (m_flags != 0 ? XYZSessionToken.logFlags(m_flags) : "")
                + (m_timestamp != 0 ? " time-stamp=" + DateFormatHelper.formatFixDateEng(new Date(m_timestamp)) : "");
    }

    @Override
    public int hashCode() {
        // The short token hash is left out of the hash although equals compares it; equal objects
        // still hash the same, since every field used here is also compared.
        return m_tokenType.hashCode() + Long.valueOf(m_flags).hashCode() + Long.valueOf(m_timestamp).hashCode()
                + BaseUtils.notNull(user()).hashCode() + Arrays.hashCode(byteData().bytes());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        LoadedTokenData that = (LoadedTokenData) obj;

        // Users are compared after decryption, so equality does not depend on how the encrypted
        // strings were written.
        return BaseUtils.equals(m_tokenType, that.m_tokenType)
                && m_flags == that.m_flags
                && m_timestamp == that.m_timestamp
                && BaseUtils.equals(user(), that.user())
                && Arrays.equals(byteData().bytes(), that.byteData().bytes())
                && BaseUtils.equals(m_shortTokenHash, that.m_shortTokenHash);


    }
}
