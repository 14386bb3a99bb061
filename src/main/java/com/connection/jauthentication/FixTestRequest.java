/*
 * A FIX message whose body is only a test request id in tag 112, sent under whatever message type
 * the caller gives. It never requests encryption and is never loggable.
 */
package com.connection.jauthentication;

import com.connection.connect.ISendMessage;
import com.connection.fix.FixUtils;

public class FixTestRequest extends FixUtils implements ISendMessage {
	public final String m_testReqId;
	public final String m_msgType;

	public FixTestRequest(String msgType, String testReqId) {
		this.m_testReqId = testReqId;
		this.m_msgType = msgType;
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

	@Override
	public void encodeBody(StringBuffer fixBody) {
		// A null id goes straight to addField, so how it is written depends on FixUtils.
		addField(fixBody, 112, m_testReqId);
	}

	@Override
	public String encodeMessage() {
		// The type chosen at construction becomes the FIX message type, so this one class serves
		// any caller-chosen type with the same single-field body.
		return encodeMessage(m_msgType);
	}

	@Override
	public String toString() {
		return String.format("TestRequest [type=%s, req ID=%s]", m_msgType, m_testReqId);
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
    public void allowIncludeEncryptionMarker(boolean onoff) {
    }
}
