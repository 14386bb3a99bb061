/*
 * A FIX message of type "U" that carries a request id in tag 6556 and the fixed value 246 in tag
 * 6040. It asks for FIX-level encryption but not NS encryption, and logs its text unchanged.
 */
package com.connection.jauthentication;

import com.connection.connect.ISendMessage;
import com.connection.fix.FixUtils;

public class NSSecurePushAck extends FixUtils implements ISendMessage {

    public final String m_requestId;
    
    public NSSecurePushAck(String requestId) {
        m_requestId = requestId;
    }

    @Override
    public boolean isSecureConnectMessage() {
        return false;
    }

    @Override
    public String encodeMessage() {
        return encodeMessage("U");
    }

    @Override
    public void encodeBody(StringBuffer fixBody) {
        addField(fixBody, 6556, m_requestId);
        addField(fixBody, 6040, String.valueOf(246));
    }

    @Override
    public boolean isLoggable() {
        return true;
    }

    @Override
    public String obfuscateForLog(String str) {
        return str;
    }

    @Override
    public boolean isNsEncryptRequired() {
        return false;
    }

    @Override
    public boolean isEncryptRequired() {
        // This is the reverse of NSSecurePushLogon, which sets isNsEncryptRequired instead.
        return true;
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
        // Returns null, not m_requestId; the id is sent only inside the body.
        return null;
    }

    @Override
    public void allowIncludeEncryptionMarker(boolean onoff) {
    }
}
