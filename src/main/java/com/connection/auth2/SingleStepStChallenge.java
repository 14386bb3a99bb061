/*
 * Holds a one-time challenge made of a creation time in milliseconds and a random long, and
 * serialises it as JSON. newInstance fills both from the clock and a fresh SecureRandom.
 * generateJson writes the time as "t" and the random value as hex under "rnd", and returns null if
 * building the JSON throws.
 */
package com.connection.auth2;

import com.connection.util.BaseLog;

import java.security.SecureRandom;

import org.json.JSONObject;

public class SingleStepStChallenge {
    public final long m_timestamp;
    public final long m_randLong;
    
    //------------------------------------------------------------------------
    public static SingleStepStChallenge newInstance() {
        long now = System.currentTimeMillis();
        return new SingleStepStChallenge( now, new SecureRandom().nextLong() );
    }
    
    //------------------------------------------------------------------------
    public SingleStepStChallenge( long timestamp, long randLong) {
        m_timestamp     = timestamp;
        m_randLong      = randLong;
    }

    //------------------------------------------------------------------------
    public String generateJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put( "t", m_timestamp); 
            // Long.toHexString prints the unsigned two's-complement form, so a negative value such
            // as -1 becomes "ffffffffffffffff", while toString prints the same value in signed
            // decimal.
            json.put( "rnd", Long.toHexString( m_randLong) );
        } 
        catch (Exception e) {
            BaseLog.err( "failed to hash rejoin auth parameters", e );
            json = null;
        }

        return json != null ? json.toString() : null;
    }

    //------------------------------------------------------------------------
    @Override
    public String toString() {
        return "SingleStepStChallenge=[timestamp=" + m_timestamp + ", rand=" + m_randLong + "]";
    }

    public long randLong()   { return m_randLong; }
    public long timestamp()  { return m_timestamp; }
}
