/*
 * Encodes, decodes and acts on session-level messages of class 0x303 that report the end of
 * authentication. Decoding skips the three header integers and reads the message ID, user name and
 * result, while encoding writes header version 1 with a null user name. processMessage marks the
 * protocol completed and sets the authenticated flag from the result, then always returns control
 * through msgProcessor.process(null).
 */
package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.ILog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageSession extends AuthenticationMessage
{

	private static final int MESSAGE_CLASS_ID = 0x303;
	private static final int MESSAGE_VERSION = 1;
	/**
	 * 3 reports a finished authentication and 5 a finish via SMS; it is 0 after construction from
	 * a logger alone or after clear().
	 */
	public int m_messageID;
	public String m_result;
	
	public AuthenticationMessageSession(final ILog logger) {
		super(logger);
		m_messageID = 0;
	}

	public AuthenticationMessageSession(final int messageID, final ILog logger) {
		super(logger);
		m_messageID = messageID;
	}

	public void clear()
    {
    	m_messageID = 0;
    	userName(null); 
    	m_result = null;
    }

    public String toString()
    {
        return toMsgString();
    }

    /**
     * Header fields are read only to advance the stream; a decoding exception is logged and leaves
     * the later fields unchanged.
     */
    public void fromByteArray(byte[] messageData)
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(messageData);

        try
        {
            xdr_int(bis);                           //header version
            xdr_int(bis);                           //Message Class ID
            xdr_int(bis);                           //Internal Version
            
            m_messageID = xdr_int(bis);
            userName(xdr_string(bis));
            m_result = xdr_string(bis);
        }
        catch (Exception ioe)
        {
            logger().err(ioe);
        }
    }

    public byte[] toByteArray()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(2000);
        try
        {
            xdr_int(bos, 1);                        //header version
            xdr_int(bos, MESSAGE_CLASS_ID);         //Message Class ID
            xdr_int(bos, MESSAGE_VERSION);          //Internal Version
            xdr_int(bos, m_messageID);              //Message ID
            // The user name slot is always written as null, keeping the field order that
            // fromByteArray expects.
            xdr_string(bos, null);
            xdr_string(bos, m_result);              //result
        } catch (Throwable throwable) {
            logger().err("AuthenticationMessageSession.toByteArray: " + BaseLog.errorDetails(throwable));
        }   	
    	
        return bos.toByteArray();
    }

    public int messageClassID()
    {
        return MESSAGE_CLASS_ID;
    }

    public int messageID()
    {
        return m_messageID; 
    }

    public String result()
    {
        return m_result;
    }

    public void processMessage(final AuthenticationProtocol _authProtocol,
                               final AuthenticationProtocol.IMessageProcessor msgProcessor) {

        // Both IDs first mark the protocol completed; ID 3 then sets authenticated to whether the
        // result is PASSED, while ID 5 sets it only on PASSED, signals the SMS passthrough, and
        // otherwise leaves it untouched.
        switch (messageID()) {
            case 3:
                _authProtocol.completed(true);
                boolean passed = "PASSED".equals(result());
                if (extendedAuthLog()) {
                    logger().log("Received Finish. Finished authentication. authenticated=" + passed, true);
                }

                _authProtocol.authenticated(passed);
                break;
            case 5:
            	_authProtocol.completed(true);
                if ("PASSED".equals(result())) {
                    logger().log("Received Finish by IB Key(sDSA)-via-SMS. Finished authentication.");
                    _authProtocol.authenticated(true);
                    msgProcessor.receivedSMSPassthru();
                }
                break;
            default:
                // Unknown IDs are only logged; the process(null) call below still runs.
                logger().err("Received unknown msg id " + messageID());
                break;
        }
        
        msgProcessor.process(null);
    }
}
