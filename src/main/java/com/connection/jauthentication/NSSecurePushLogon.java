/*
 * A FIX logon message of type "A" that asks for NS-level encryption. Its body holds a composed
 * endpoint string, first as a length field and then as data, along with the version string and
 * encoded stats text given at construction. It ends with a version range for versions 35 to 38.
 * Logs show its text unchanged.
 */
package com.connection.jauthentication;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ISendMessage;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

public class NSSecurePushLogon extends FixUtils implements ISendMessage {
    public final String m_type;
    public final String m_farm;
    public final String m_endpoint;
    public final String m_twsVersion;
    public final String m_encodedStatsInfo;

    public NSSecurePushLogon(String farm, String endpoint, String twsVersion, String encodedStatsInfo) {
        m_type = "A";
        m_farm = farm;
        m_endpoint = endpoint;
        m_twsVersion = twsVersion;
        
        m_encodedStatsInfo = encodedStatsInfo;
    }

    @Override
    public boolean isSecureConnectMessage() {
        return false;
    }

    @Override
    public String encodeMessage() {
        return encodeMessage("A");
    }

    @Override
    public void encodeBody(StringBuffer fixBody) {
        
        // A farm that BaseUtils.isNull accepts is replaced by a fixed default id.
        String devId = BaseUtils.isNull(m_farm) ? "raltara" : m_farm;
        
        // For example, endpoint "host" and farm "f1" give "host/17/f1"; its 10 characters go in
        // tag 95 before the value in tag 96.
        String fixEndpoint = m_endpoint + "/" + 17 + "/" + devId;
        
        addField(fixBody, 95, Integer.toString(fixEndpoint.length())); // length of the endpoint field
        addField(fixBody, 96, fixEndpoint);
        addField(fixBody, 6035, m_twsVersion);
        addField(fixBody, 7701, m_encodedStatsInfo);
        
        // MobileAuthParams builds the range from 35 to 38, and it is sent in tag 8285.
        String versionsAsRanges = MobileAuthParams.createVersionRangeForFarm( 35, 38 );        
        
        addField(fixBody, 8285, versionsAsRanges);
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
        // Only NS-level encryption is requested; FIX-level encryption is not.
        return true;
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

    @Override
    public void allowIncludeEncryptionMarker(boolean onoff) {
    }
}
