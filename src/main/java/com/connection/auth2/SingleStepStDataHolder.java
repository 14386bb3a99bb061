/*
 * Computes the single-step response from a server value and a challenge's timestamp and random
 * long, and keeps the result. The constructor calls createSingleStepStResponse and keeps null if
 * it throws, for example when neg is null. The response is SHA-1 over the trimmed timestamp and
 * random bytes, read as a positive number, then SHA-1 again over that value's trimmed bytes
 * followed by the trimmed neg bytes.
 */
package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.BigInteger;

public class SingleStepStDataHolder {
    public final BigInteger m_response;
    
    //------------------------------------------------------------------------
    public SingleStepStDataHolder( BigInteger neg, long timestamp, long randLong ) {
        BigInteger response = null;
        try {
            response = createSingleStepStResponse( neg, timestamp, randLong );
        } 
        catch (Exception e) {
            BaseLog.err( e );
        }
        m_response = response;
    }
    
    //------------------------------------------------------------------------
    //token = hash(hash(timestamp . rand) . neg)
    //------------------------------------------------------------------------
    public static BigInteger createSingleStepStResponse(BigInteger neg, long timestamp, long randLong) {
        final BaseSHA1DigestWrapper part1sha1 = BaseSHA1DigestWrapper.instance();
        final BigInteger tBigInt = BigInteger.valueOf(timestamp);
        final BigInteger rBigInt = BigInteger.valueOf(randLong);
        // Util.trim removes leading zero bytes, so a sign byte added by toByteArray does not enter
        // the hash; a negative random value starts with 0xff and is hashed as is.
        part1sha1.update(Util.trim(tBigInt.toByteArray()));
        part1sha1.update(Util.trim(rBigInt.toByteArray()));
        // The digest is read with sign 1, so the intermediate value is non-negative even when its
        // top bit is set.
        final BigInteger part1 = new BigInteger(1, part1sha1.digest());
        final BaseSHA1DigestWrapper part2sha1 = BaseSHA1DigestWrapper.instance();
        part2sha1.update(Util.trim(part1.toByteArray()));
        part2sha1.update(Util.trim(neg.toByteArray()));
        return new BigInteger( 1, part2sha1.digest());
    }
    
    //------------------------------------------------------------------------
    public BigInteger response() {
        return m_response;
    }
}
