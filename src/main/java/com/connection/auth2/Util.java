/*
 * Static helpers for the authentication code: stripping leading zero bytes from big-integer byte
 * arrays, decrypting a session coding into a positive number, parsing a number string while
 * logging failures, and left-padding arrays with zeroed 4-byte slots. RNG is a single SecureRandom
 * shared by callers.
 */
package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;

import java.security.SecureRandom;
import java.util.Random;

/**
 * This class is to be used in the Authentication module (com.connection.auth2). 
 * It has miscellaneous java utility methods
 *
 */
public abstract class Util {
    
    //------------------------------------------------------------------------
    public static byte[] trim( byte[] bytes) {
        // An array shorter than 2 bytes, or one whose first byte is non-zero, comes back as the
        // same object; a single {0} is therefore kept.
        if ( bytes.length < 2 || bytes[0] != 0) {
            return bytes;
        }
        
        final int len = bytes.length;
        int st = 1;
        // Skips every leading zero: {0, 0x80, 0x01} becomes {0x80, 0x01}, and {0, 0} becomes an
        // empty array.
        while (st < len && bytes[st] == 0) {
            st++;
        }
        
        byte[] newBytes = new byte[len - st];
        System.arraycopy( bytes, st, newBytes, 0, newBytes.length);
        return newBytes;
    }

    //------------------------------------------------------------------------
    public static BigInteger decryptSessionCoding(byte[] bytes, BigInteger major_version) {
        final byte[] mkey      = major_version.toByteArray();
        // The key is the trimmed bytes of major_version, and the decrypted bytes are read as a
        // positive magnitude.
        return new BigInteger(1, SessionCoding.decrypt(bytes, trim(mkey)));
    }

    //------------------------------------------------------------------------
    public static BigInteger parseBigInt( String str, int radix, String log) {
        try {
            return new BigInteger( str, radix);
        } 
        catch(Exception e) {
            // On failure a custom log text, when given, replaces the default message, and the
            // method returns null instead of throwing.
            BaseLog.err( BaseUtils.isNull( log) ? "Failed to decode BigInteger String:" + str : log);
        }
        return null;
    }
    
    //------------------------------------------------------------------------
    public static byte[] extendForAuthHandler( byte[] bytes) {
        return extendForAuthHandler( bytes, 1 /* one int*/);
    }
    
    //------------------------------------------------------------------------
    public static byte[] extendForAuthHandler( byte[] bytes, int numInts) {
        int numBytes = 4 * numInts;
        // Reserves 4 zeroed bytes per int in front of the data: 3 bytes with numInts 1 give a
        // 7-byte array whose first 4 bytes are 0.
        final byte[] tarr = new byte[bytes.length + numBytes]; 
        System.arraycopy( bytes, 0, tarr, numBytes, bytes.length);
        return tarr;
    }
    
    public final static Random RNG = new SecureRandom(); 
}
