/*
 * Wraps a payload that has already been encoded and frames it with a short header. The header
 * holds tag 8, a four-digit body length in tag 9 and message type 35=X, and the raw payload bytes
 * follow it. The message never times out, has no request id, and is neither logged nor encrypted.
 * encodeMessage returns only the payload, without the header.
 */
package com.connection.connect;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import java.io.ByteArrayOutputStream;

public class XYZauthMessage implements IDoNotNeedLoginMessage, ISendMessage, ISendMessage.IxyzFarmFormatMessage {
  public final byte[] m_xyzMessageData;

  
  public XYZauthMessage(byte[] xyzMessageData) {
    m_xyzMessageData = xyzMessageData;
  }
  

  public long timeout() {
    return Long.MAX_VALUE;
  }

  
  public String requestId() {
    return null;
  }

  
  public byte[] encode() {
    final ByteArrayOutputStream os = new ByteArrayOutputStream(8000);    
    
    final StringBuffer message = new StringBuffer();
    
    // "8=1" plus the separator takes 4 characters, so "9=" sits at 4-5 and the "0000" placeholder
    // at 6-9. The replace call below depends on exactly that range.
    message.append(8).append('=').append("1").append(FixUtils.FIELDSEPARATOR);
    message.append(9).append('=').append("0000").
      append(FixUtils.FIELDSEPARATOR);
    
    // The body length counts from here: "35=X" with its separator (5 characters) plus the payload.
    // A 100-byte payload therefore gives "0105".
    final int bodyStart = message.length(); 
    
    message.append(35).append('=').append("X").append(FixUtils.FIELDSEPARATOR);
    
    // overwrite the "0000" placeholder of the body length field
    message.replace(6, 10, BaseUtils.leftFilled(message.length() - bodyStart + m_xyzMessageData.length, 4));
    
    try {
      // The header text is converted with the platform default charset, then the payload bytes
      // follow directly, and no tag 10 trailer is added here.
      os.write(message.toString().getBytes());
      os.write(m_xyzMessageData);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    return os.toByteArray();
  }


  public boolean isSecureConnectMessage() {
    return false;
  }

  
  public boolean isEncryptRequired() {
    return false;
  }


  public String obfuscateForLog(String messageId) {
    return messageId;
  }

  
  public boolean isLoggable() {
    return false;
  }
  

  public boolean isNsEncryptRequired() {
    return false;
  }


  public String encodeMessage() {
    return new String(m_xyzMessageData);
  }


  public void allowIncludeEncryptionMarker(boolean forLogin) {
    // Not used here
  }
}
