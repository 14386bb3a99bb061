/*
 * Represents a login session token that is kept only in encrypted form, together with its type and
 * a bit set of flags. Each read of the value, through sessionToken, token or logToken, decrypts
 * m_token again through the security provider. The conversion methods build new tokens from the
 * decrypted value with AuthenticationHandler.convertToSHA1PermToken and set the SH1-converted
 * flag. equals and hashCode both use the type and the encrypted bytes, and ignore flags.
 */
package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.connection.util.RaltaRaFactory;
import com.ib.utils.IProcessor;
import com.ib.utils.IbCommonUtils;

import java.util.Arrays;

/**
* The data of a xyz session token should not be kept unencrypted in memory.
*/
public class XYZSessionToken {

    //------------------------------------------------------------------------
    public XYZSessionTokenEncryptionData sessionTokenEncryptionData() {
        // Decrypts with the same K_IN_MEMORY type used in the constructor; the result is not
        // cached.
        return RaltaRaFactory.securityProvider().decryptData( m_token, XYZSessionTokenType.K_IN_MEMORY );
    }

    //------------------------------------------------------------------------
    private static final long FLAG_TOKEN_CONVERTED_FROM_TST = 1;
    private static final long FLAG_TOKEN_IS_SH1_CONVERTED   = 2;
    private static final long FLAG_TOKEN_IS_FALLBACK_ENCRYPTED = 4;
    private static final long FLAG_TOKEN_MARKED_REMOVED     = 8;
    private static final long FLAG_TOKEN_K_ENCLAVE_ENCRYPTION = 16;
    
    //------------------------------------------------------------------------
    public final XYZSessionTokenEncryptionData m_token; /** encrypted */
    public final XYZSessionTokenType           m_tokenType;
    public final long                          m_flags;
    
    //------------------------------------------------------------------------
    public XYZSessionToken( BigInteger token) { 
        this(token, XYZSessionTokenType.SOFT_TOKEN);
    }
    
    //------------------------------------------------------------------------
    public XYZSessionToken( BigInteger token, XYZSessionTokenType type) { 
        this( token, type, 0L);
    }

    //------------------------------------------------------------------------
    public XYZSessionToken( BigInteger rawToken, XYZSessionTokenType tokenType, long flags) {
    	// rawToken must not be null; its two's-complement bytes are what get encrypted.
    	m_token = RaltaRaFactory.securityProvider().encryptData(rawToken.toByteArray(),
    			                                               XYZSessionTokenType.K_IN_MEMORY);
    	m_tokenType = tokenType;
        m_flags     = flags;
    }
    
    //------------------------------------------------------------------------
    public XYZSessionToken        applysh1ConversionIfNeeded(String userId) {
        // Converts only non-TST tokens that are not yet converted; the new token keeps the type,
        // but its flags are just the SH1 bit, so a token with flags 16 comes back with flags 2.
        if ( !m_tokenType.isTstToken() && !isSh1Converted() ) {
            BigInteger cToken = AuthenticationHandler.convertToSHA1PermToken( sessionToken(), userId);
            if (cToken != null) {
                return new XYZSessionToken( cToken, m_tokenType, FLAG_TOKEN_IS_SH1_CONVERTED);
            }
            // A null conversion gives null rather than this, so callers must handle both a null
            // result and an unchanged token returned from the else branch.
            return null;
        }
        else {
            BaseLog.err( String.format( "Unable to create permanent token: %s", logToken()) );
            return this;
        }
    }
    
    //------------------------------------------------------------------------
    public XYZSessionToken        generateTstStToken( String userId) { //only available for TST tokens to create ST tokens
        if (!m_tokenType.isTstToken()) {
            BaseLog.err( String.format( "Unable to create TST ST token: %s", this) );
            return this;
        }
        else {
            BigInteger tstToken = sessionToken();
            BigInteger cToken = AuthenticationHandler.convertToSHA1PermToken( tstToken, userId); 
            // The ST token is SOFT_TOKEN with flags 3, marking it both SH1 converted and derived
            // from TST; a null conversion gives null.
            return cToken == null
                        ? null
                        : new XYZSessionToken( cToken, XYZSessionTokenType.SOFT_TOKEN, FLAG_TOKEN_IS_SH1_CONVERTED | FLAG_TOKEN_CONVERTED_FROM_TST);
        }
    }
    
    //------------------------------------------------------------------------
    public final BigInteger            sessionToken() {
        final XYZSessionTokenEncryptionData decData = sessionTokenEncryptionData();
        
        // Sign 1 reads the bytes as a magnitude, so {0xff} gives 255 rather than -1; a null from
        // decryption gives null.
        return decData != null 
                    ? new BigInteger ( 1, decData.data() ) // positive sign
                    : null;
    }
    
    //------------------------------------------------------------------------
    public boolean    isKtoken() {
        return isKtoken(m_flags);
    }
    
    //------------------------------------------------------------------------
    public  BigInteger            token() {
        return sessionToken();
    }
    
    //------------------------------------------------------------------------
    public  static  XYZSessionToken createPermTokenSh1( BigInteger cToken ) {
        // Builds a PERM_TOKEN with flags 2, or returns null when given null.
        return cToken != null 
                    ? new XYZSessionToken( cToken, XYZSessionTokenType.PERM_TOKEN, FLAG_TOKEN_IS_SH1_CONVERTED)
                    : null;
    }

    //------------------------------------------------------------------------
    public  static  XYZSessionToken  createToken( BigInteger token, XYZSessionTokenType tokenType, long flags) {
		return new XYZSessionToken( token, tokenType, flags );
    }

    //------------------------------------------------------------------------
    @Override
    public String   toString() {
        return logToken();
    }

    //------------------------------------------------------------------------
    public String logToken() {
        // The value is decrypted only to be masked; flags are appended just when non-zero.
        String shortToken = logToken( sessionToken() );
        
        StringBuilder s = new StringBuilder( String.format( "%s:%s type=%s", "XYZSessionToken", m_tokenType, shortToken ) );
        if (m_flags != 0L) {
            s.append(logFlags(m_flags));
        }
        
        return s.toString();
    }
    
    //------------------------------------------------------------------------
    @Override
    public boolean    equals( Object o) {
        if ( o == this ) {
            return true;
        }
        if ( !( o instanceof XYZSessionToken) ) {
            return false;
        }
        
        final XYZSessionToken otherToken = (XYZSessionToken)o;
        
        // Types must match and the encrypted byte arrays must be equal element by element; flags
        // play no part, so two tokens that differ only in flags are equal.
        return !( m_tokenType != otherToken.m_tokenType || 
                    !Arrays.equals( m_token.data(), otherToken.m_token.data())
                );
    }

    //------------------------------------------------------------------------
    @Override
    public int        hashCode() {
        // Uses the same two fields as equals, which keeps equal tokens at equal hash codes.
        return 31 * ( m_tokenType == null ? 0 : m_tokenType.hashCode() ) + Arrays.hashCode( m_token.data() );
    }

    //------------------------------------------------------------------------
    public static String        logFlags( long m_flags) {
        StringBuilder s = new StringBuilder(" flags(");
        // The raw number is always printed, and names follow only for known bits: flags 3 gives "
        // flags(3):ST from TST, is SH1 converted", and flags 0 gives " flags(0):".
        s.append(m_flags).append("):");
        
        if (m_flags != 0L) {
            String t = "";
            if ((m_flags  & FLAG_TOKEN_CONVERTED_FROM_TST) == FLAG_TOKEN_CONVERTED_FROM_TST) {
                t+= "ST from TST";
            }
            if ((m_flags  & FLAG_TOKEN_IS_SH1_CONVERTED) == FLAG_TOKEN_IS_SH1_CONVERTED) {
                t+= (t.length()> 0 ? ", " : "") + "is SH1 converted";
            }
            if (isFallBackEncrypted( m_flags)) {
                t+= (t.length()> 0 ? ", " : "") + "Fallback-encrypted";
            }
            if (isMarkedForRemove(m_flags)) {
                t+= (t.length()> 0 ? ", " : "") + "Marked for remove";
            }
            if (isKtoken(m_flags)) {
                t+= (t.length()> 0 ? ", " : "") + "K-token (auto login)";
            }


            
            s.append(t);
        }
        return s.toString();
    }

    //------------------------------------------------------------------------
    public static String        logToken( BigInteger token) {
        String tstr = null;
        if ( token != null) {
            // The token is printed in hex before masking.
            tstr = token.toString(16);
        }
        if ( tstr != null) {
            try {
                class TokenProcessor implements IProcessor {
                    final String token;
                    boolean m_eaten;
                    TokenProcessor( String token0) {
                        token = token0;
                    }
                    @Override public Object process(Object input) {
                        return process( (Integer)input);
                    }
                    /**
                     * For each index it is given: 0 to 4 keep the hex digit, 5 to 9 become "X",
                     * the first index above 9 gives "..." and later ones give "", and any index at
                     * or past the string length gives null.
                     */
                    public String process( Integer i) {
                        if ( i >= token.length()) {
                            return null;
                        }
                        else if ( i > 9) {
                            if ( !m_eaten) {
                                m_eaten = true;
                                return "...";
                            }
                            else {
                                return "";
                            }
                        }
                        else if ( i > 4) {
                            return "X";
                        }
                        else {
                            return String.valueOf( token.charAt(i) );
                        }
                    }
                    
                }
                tstr = IbCommonUtils.buildProcessedString( new TokenProcessor( tstr));
            }
            catch( Exception e) {
                BaseLog.err( "Failed to mask token string!", e);
            }
        }
        // BaseUtils.notNull is applied to the result, so a null token is handled by that helper
        // rather than returned as is.
        return BaseUtils.notNull( tstr);
    }

    //------------------------------------------------------------------------
    public long flags() {
        return m_flags;
    }

    //------------------------------------------------------------------------
    public  boolean isSh1Converted() { return (m_flags  & FLAG_TOKEN_IS_SH1_CONVERTED) == FLAG_TOKEN_IS_SH1_CONVERTED; }

    //------------------------------------------------------------------------
    public static  boolean isFallBackEncrypted(long flags) { return (flags & FLAG_TOKEN_IS_FALLBACK_ENCRYPTED) == FLAG_TOKEN_IS_FALLBACK_ENCRYPTED; }

    //------------------------------------------------------------------------
    public static boolean isKtoken(long flags) { return (flags  & FLAG_TOKEN_K_ENCLAVE_ENCRYPTION) == FLAG_TOKEN_K_ENCLAVE_ENCRYPTION; }

    public static boolean isMarkedForRemove(long flags) { return (flags & FLAG_TOKEN_MARKED_REMOVED) == FLAG_TOKEN_MARKED_REMOVED; }

    //------------------------------------------------------------------------
    public  XYZSessionTokenType tokenType() { return m_tokenType; }
}
