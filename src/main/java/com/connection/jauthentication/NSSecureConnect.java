/*
 * The NS handshake request, type 532 at version 38, which the client sends before login. Its body
 * adds control bits, the advertised maximum NS version, the client random and the client public
 * key to the NSMsg header, each followed by ';'. The random and the key come from the cipher
 * algorithm that later completes the handshake.
 */
package com.connection.jauthentication;

import com.connection.auth2.Util;
import com.connection.connect.IDoNotNeedLoginMessage;
import com.connection.connect.ISendMessage;
import com.connection.jauthentication.crypt.ICipherAlgorithm;
import com.connection.util.BaseUtils;

import java.math.BigInteger;

public class NSSecureConnect extends NSMsg implements IDoNotNeedLoginMessage, ISendMessage {
    public final BigInteger m_clientRandom;
    public final int m_maxVersion;
    public final BigInteger m_clientPublicKey;

    public NSSecureConnect(ICipherAlgorithm cipherAlgo) {
        super(532, 38);
        // Outside dev builds maxNsMsgVersion() is 49, which differs from version 38, so 49 is
        // advertised; a maximum of 38 would be sent as 0.
        m_maxVersion = calcMaxVersion(maxNsMsgVersion(), version());
        // Both values are read once here, so every encodeBody call on this instance sends the same
        // random and key.
        m_clientRandom = cipherAlgo.clientHello();
        m_clientPublicKey = cipherAlgo.clientPublicKey();
    }

    @Override
    public String encodeBody() {
        StringBuilder retVal = new StringBuilder(super.encodeBody());
        retVal.append(createControlBits());
        retVal.append(DELIM_STR);

        // Max. NS Version
        retVal.append(m_maxVersion);
        retVal.append(DELIM_STR);

        // BigInteger.toByteArray gives two's-complement bytes that may start with a sign byte. The
        // arrays pass through BaseUtils.resize with sizes 32 and 128 before Base64 encoding.
        retVal.append(BaseUtils.encodeTo64Base( BaseUtils.resize(m_clientRandom.toByteArray(), 32) ) );
        retVal.append(DELIM_STR);
        retVal.append(BaseUtils.encodeTo64Base( BaseUtils.resize(Util.trim(m_clientPublicKey.toByteArray()), 128) ) );
        
        retVal.append(DELIM_STR);

        return retVal.toString();
    }

    public String toString() {
        return encodeBody();
    }

    @Override
    public boolean isSecureConnectMessage() {
        return true;
    }

    @Override
    public boolean isNsEncryptRequired() {
        return false;
    }

    @Override
    public boolean isEncryptRequired() {
        return false;
    }

    public final int createControlBits() {
        return 0; // no control bits set
    }

    @Override
    public String encodeMessage() {
        return encodeBody();
    }

    @Override
    public boolean isLoggable() {
        return false;
    }

    @Override
    public String obfuscateForLog(String str) {
        return str;
    }

    @Override
    public long timeout() {
        return Long.MAX_VALUE;
    }

    @Override
    public String requestId() {
        return null;
    }

    @Override
    public void allowIncludeEncryptionMarker(boolean allow) {
    }
}
