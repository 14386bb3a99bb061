/*
 * Carries already-encrypted data as an NS message of type 534 at version 38: the NSMsg header,
 * then the data and a closing ';'. Loggable text, when present, stands in for the message in logs
 * and makes the message loggable.
 */
package com.connection.jauthentication;

import com.connection.connect.ISendMessage;
import com.connection.util.BaseUtils;

public class NSSecureMessage extends NSMsg implements ISendMessage {

    public final String m_encryptedData;
    public final String m_forLoggable;

    public NSSecureMessage(String encryptedData) {
        // Without loggable text, isLoggable returns false and logs receive the text unchanged.
        this(encryptedData, null);
    }
    
    public NSSecureMessage(String encryptedData, String forLoggable) {
        super(NS_SECURE_MESSAGE, 38);

        m_encryptedData = encryptedData;
        m_forLoggable = forLoggable;
    }

    @Override
    public String encodeBody() {
        StringBuilder retVal = new StringBuilder(super.encodeBody());
        retVal.append(m_encryptedData);
        retVal.append(DELIM_STR);
        return retVal.toString();
    }

    @Override
    public String encodeMessage() {
        return encodeBody();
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

    @Override
    public boolean isLoggable() {
        return BaseUtils.isNotNull(m_forLoggable);
    }

    @Override
    public String obfuscateForLog(String str) {
        // The loggable text replaces the message outright, without the "[ENCRYPTED]:" prefix that
        // FixSecureMessage adds.
        return BaseUtils.isNotNull(m_forLoggable) ? m_forLoggable : str;
    }

}
