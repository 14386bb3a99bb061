/*
 * Wraps already-encrypted data in a FIX message whose body holds the data's length and then the
 * data, both written with FixUtils.addField. When loggable text is given, logs show that text
 * behind an "[ENCRYPTED]:" prefix instead of the message. Without that text the message reports
 * itself as not loggable.
 */
package com.connection.jauthentication;

import com.connection.connect.ISendMessage;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

public class FixSecureMessage extends FixUtils implements ISendMessage {
    public final String m_encryptedData;
    public final String m_forLoggable;


    @Override
    public String encodeMessage() {
        // Passes a null message type to FixUtils.encodeMessage, which builds the body through
        // encodeBody below.
        return encodeMessage(null);
    }

    @Override
    public void allowIncludeEncryptionMarker(boolean onoff) {
    }

    @Override
    public boolean isLoggable() {
        return BaseUtils.isNotNull(m_forLoggable);
    }

    @Override
    public String obfuscateForLog(String str) {
        return BaseUtils.isNotNull(m_forLoggable) ? "[ENCRYPTED]:" + m_forLoggable : str;
    }

    public FixSecureMessage(String encryptedData, String forLoggable) {
        m_encryptedData = encryptedData;
        m_forLoggable = forLoggable;
    }

    @Override
    public void encodeBody(StringBuffer buffer) {
        // Tag 90 carries the character count of the data and comes before tag 91, so the size is
        // known before the data. A null m_encryptedData throws NullPointerException here.
        addField(buffer, 90, String.valueOf(m_encryptedData.length()));
        addField(buffer, 91, m_encryptedData);
    }

    @Override
    public boolean isSecureConnectMessage() {
        return false;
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
    public void notifyFixError() {
    }

    @Override
    public long timeout() {
        return Long.MAX_VALUE;
    }

    @Override
    public String requestId() {
        return null;
    }
}
