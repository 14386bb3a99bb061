/*
 * Outgoing message contract: encoded text, request id, timeout, encryption and logging flags, and
 * masking of log text; the nested interface offers byte encoding instead.
 */
package com.connection.connect;

public interface ISendMessage {

    interface IxyzFarmFormatMessage {
        byte[] encode();
    }

    void allowIncludeEncryptionMarker(boolean allow);

    String encodeMessage();

    boolean isEncryptRequired();

    boolean isLoggable();

    boolean isNsEncryptRequired();

    boolean isSecureConnectMessage();

    String obfuscateForLog(String msg);

    String requestId();

    long timeout();
}
