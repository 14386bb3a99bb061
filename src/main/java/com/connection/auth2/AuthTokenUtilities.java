/*
 * Derives a session token of one type from a token of another type, and computes a short hex hash
 * of a token value. convertToken picks a device-based suffix for the target type, has
 * AuthenticationHandler produce the new value and wraps it with XYZSessionToken.createToken. It
 * returns null instead of throwing when the source is a ZENITH_KEY, when the target type is
 * unsupported, or when producing the token fails.
 */
package com.connection.auth2;

import com.connection.util.BigInteger;
import com.connection.util.ILog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import utils.BaseDeviceInfo;
import utils.NamedLogger;

public abstract class AuthTokenUtilities 
{
    /**
     * Hashes the bytes of B, after Util.trim, with SHA-1 and reads the digest as a positive
     * number. Integer.toHexString then prints its int value, so the result has at most 8 hex
     * digits and no leading zeros.
     */
    public static String computeShortTokenHash(BigInteger B) 
    {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException("should never happen");
        }
        messageDigest.update(Util.trim(B.toByteArray()));
        BigInteger bi = new BigInteger(1, messageDigest.digest());
        return Integer.toHexString(bi.intValue());
    }

    public static String stTokenSuffix()
    { 
        // Soft tokens carry no hardware suffix.
        return ""; 
    }

    public static String pstTokenSuffix() 
    { 
        return BaseDeviceInfo.instance().hardwareInfo(); 
    }

    public static String tstTokenSuffix() 
    { 
        // The TST suffix extends the permanent-token suffix with the TST type's own suffix, so the
        // two never coincide.
        return BaseDeviceInfo.instance().hardwareInfo() + XYZSessionTokenType.TST_TOKEN.hardwareInfoSuffix(); 
    }

    public static XYZSessionToken convertToken(XYZSessionToken srcToken, XYZSessionTokenType destTokenType) 
    {
        // With a null source, a null target or a matching type there is nothing to convert, and
        // the source comes back unchanged (possibly null).
        if (srcToken == null || destTokenType == null || destTokenType.equals(srcToken.tokenType()))
        {
            return srcToken;
        } 
        // A ZENITH_KEY source is never converted; the attempt is logged as a warning.
        if (srcToken.tokenType() == XYZSessionTokenType.ZENITH_KEY)
        {
            s_logger.warning("Trying to produce " + destTokenType + " from " + srcToken.tokenType());
            return null;
        }
        //create token
        String hwSuffix = "";

        switch (destTokenType) 
        {
	        case SOFT_TOKEN: 
	        {
	            hwSuffix = stTokenSuffix(); 
	            break;
	        } 
	        case PERM_TOKEN: 
	        {
	            hwSuffix = pstTokenSuffix(); 
	            break;
	        }
	        case TST_TOKEN: 
	        // Both TST variants share one suffix.
	        case TST_PIN_TOKEN: 
	        {
	            hwSuffix = tstTokenSuffix(); 
	            break;
	        }
	        default:
	        {
	            return null;
	        }
        }

        try 
        {
            s_logger.log(String.format("Converting %s token to %s", srcToken.tokenType(), destTokenType));
            BigInteger produced = AuthenticationHandler.produceToken(srcToken, hwSuffix, destTokenType);
            XYZSessionToken token = XYZSessionToken.createToken(produced, destTokenType, 2L);
            // Both token values are logged only when AuthenticationHandler allows logging secrets.
            if (AuthenticationHandler.logAuthSecrets()) {
                s_logger.log ("Original: " + srcToken.logToken());
                s_logger.log ("Converted: " + token.logToken());
            }
            return token;
        } 
        catch (Exception e) 
        {
            s_logger.err(String.format("Error Converting %s token to %s", srcToken.tokenType(), destTokenType), e);
            return null;
        }
    }

    public static final ILog s_logger = new NamedLogger("AuthTokenUtilities");
}
