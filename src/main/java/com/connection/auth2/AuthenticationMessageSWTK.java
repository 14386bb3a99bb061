/*
 * Encodes, decodes and acts on the token-authentication messages of class 0x306, which carry a
 * security code, a result string or an OTP delivery request. Serialization writes an XDR header
 * whose version (1, 16 or 18) decides which optional fields follow, and decoding reads those
 * fields using the same version and message ID rules. processMessage handles a received result (ID
 * 2) or delivery information (ID 5). startTokenAuthentication and the dialog callbacks build
 * outgoing messages: ID 1 carries the entered code and ID 4 requests delivery. Each processing
 * path ends by handing control back to the message processor.
 */
package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.connection.util.ILog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageSWTK extends AuthenticationMessage {

    private static final int MESSAGE_CLASS_ID = 0x306;
    private static final int MESSAGE_VERSION = 1;
    /**
     * Message ID selects the meaning: 1 carries an entered code, 2 a result, 4 a delivery request
     * and 5 delivery information; it is 0 after construction from a logger alone or after clear().
     */
    public int m_messageID;
    public String m_token;
    public String m_result;

    public String m_tokenSubtype; //Mobile Authenticator app, Digital Security Card, OTP
    public String m_deliveryDescr;
    /**
     * Bit mask of delivery media, read only from an ID 5 message at header version 18 or later; it
     * uses the same bits as m_deliveryMethod and stays 0 when not decoded.
     */
    public int m_supportedMedia;
    public int m_deliveryMethod = Integer.MAX_VALUE; //SMS=0x00000001, VOICE=0x00000002, EMAIL=0x00000004 or none if Integer.MAX_VALUE
    public boolean m_ccpSupportOtpAlternativeDelivery; //when set, the message is encoded with version 18

    public AuthenticationMessageSWTK(final ILog logger) {
        super(logger);
        m_messageID = 0;
    }

    /**
     * The subtype string is set only for protocol version 36 or later, and whether it is null in
     * turn decides the header version chosen by getEncodeVersion.
     */
    public AuthenticationMessageSWTK(final int messageID, AuthenticationProtocol authProtocol, final ILog logger) {
        super(logger);
        m_messageID = messageID;
        int tokenType = authProtocol.tokenSubtype();
        m_tokenSubtype = tokenSubtype4Send(authProtocol.version(), tokenType);
    }

    /**
     * Sets delivery method 1 (SMS), which makes getEncodeVersion choose 18 when a subtype is
     * present and makes an ID 4 message carry the method field.
     */
    public static AuthenticationMessageSWTK createOtpMessageWithSmsDelivery(int messageId, AuthenticationProtocol authProtocol, final ILog logger) {
        AuthenticationMessageSWTK result = new AuthenticationMessageSWTK(messageId, authProtocol, logger);
        result.m_deliveryMethod = 1;
        return result;
    }

    /**
     * Resets the ID, user name, token and result; the subtype and delivery fields keep their
     * values.
     */
    public void clear() {
        m_messageID = 0;
        userName(null); 
        m_token = null;
        m_result = null;
    }

    public String toString() {
        return toMsgString();
    }

    /**
     * Reads fields in the exact order toByteArray writes them; on a decoding exception it logs,
     * fields read before the failure keep their new values and the rest keep their old ones.
     */
    public void fromByteArray(byte[] messageData) {
        ByteArrayInputStream bis = new ByteArrayInputStream(messageData);

        try {
            int version = xdr_int(bis);
            @SuppressWarnings({"UnusedDeclaration"})
            int classID = xdr_int(bis);
            @SuppressWarnings({"UnusedDeclaration"})
            int internalVersion = xdr_int(bis);
            m_messageID = xdr_int(bis);
            userName(xdr_string(bis));
            m_token = xdr_string(bis);

            // The subtype field is present only from header version 16.
            if (version >= 16) {
                m_tokenSubtype = xdr_string(bis);
            }

            // Version 18 adds ID-specific fields before the result: delivery description and
            // supported media for ID 5, the chosen delivery method for ID 4; other IDs add
            // nothing.
            if (version >= 18) {
                if (messageID() == 5) {
                    m_deliveryDescr = xdr_string(bis);
                    m_supportedMedia = xdr_int(bis);
                } else
                if (messageID() == 4){
                    m_deliveryMethod = xdr_int(bis);
                }
            }

            m_result = xdr_string(bis);
            
        }
        catch (Exception ioe) {
            logger().err(ioe);
        }
    }

    /**
     * Maps the protocol's subtype index to the string sent on the wire: for remote version 36 or
     * higher, index 0 becomes the empty string and, for example, 2 becomes "2"; below 36 it
     * returns null, so no subtype field is written and the header version stays 1.
     */
    private String tokenSubtype4Send(int remoteVersion, int tokenSubtypeIdx_ProtDSM) {
        if (remoteVersion >= 36) {
            return tokenSubtypeIdx_ProtDSM == 0
                    ? ""
                    : String.valueOf(tokenSubtypeIdx_ProtDSM);
        } 
        return null;
    }

    /**
     * The subtype is written only when non-null, which is exactly when the header version is 16 or
     * 18, so the reader's version check finds it in the same position.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(2000);
        try {
            xdr_int(bos, getEncodeVersion());                        //header version
            xdr_int(bos, MESSAGE_CLASS_ID);                 //Message Class ID
            xdr_int(bos, MESSAGE_VERSION);                  //Internal Version
            xdr_int(bos, m_messageID);                      //Message ID
            // The user name slot is always written as null.
            xdr_string(bos, null);                     //user name
            xdr_string(bos, m_token);                       //token
            if( m_tokenSubtype != null )
                xdr_string(bos, m_tokenSubtype);               //tokenSubtypeIdxOrPtcName
            
            // The delivery method field is written only for ID 4 with a method set; an ID 1
            // message at version 18 adds no field, matching the reader, which reads it only for ID
            // 4.
            if (m_deliveryMethod != Integer.MAX_VALUE
                    && m_messageID == 4
                    ) {
                xdr_int(bos, m_deliveryMethod);
            } 
            xdr_string(bos, m_result);                      //result
        } catch (Throwable throwable) {
            logger().err("AuthenticationMessageSWCR.AuthenticationMessageSWTK: " + BaseLog.errorDetails(throwable));
        }  
    	
        return bos.toByteArray();
    }

    /**
     * Picks the header version: 1 without a subtype; 18 when a delivery method is set or
     * alternative delivery is flagged; otherwise 16. For example, an ID 4 message built by
     * createOtpMessageWithSmsDelivery under protocol version 36 has subtype "2" and method 1,
     * which gives 18.
     */
    private int getEncodeVersion() {
        int tokenDataVersion4Send;
        if (m_tokenSubtype == null) {
            tokenDataVersion4Send = 1;
        } else
        if (m_deliveryMethod != Integer.MAX_VALUE
                || m_ccpSupportOtpAlternativeDelivery
                ) {
            tokenDataVersion4Send = Math.max(1, 18);
        } else {
            tokenDataVersion4Send = Math.max(1, 16);
        }
        return tokenDataVersion4Send;
    }

    public int messageClassID() {
        return MESSAGE_CLASS_ID;
    }

    public int messageID() {
        return m_messageID; 
    }

    public String result() {
        return m_result;
    }

    public String token() {
        return m_token;
    }
    
    public void token(String token) {
    	m_token = token;
    }

    /**
     * Acts on a received message, then always calls msgProcessor.process(null), so the processor
     * continues after every branch, including unknown IDs.
     */
    public void processMessage(final AuthenticationProtocol _authProtocol,
                               final AuthenticationProtocol.IMessageProcessor msgProcessor) {

        switch (messageID()) {
            case 2:
                if (AuthenticationMessage.extendedAuthLog()) {
                    logger().log("Received Result", true);
                }

                // For a non-PASSED result, a non-empty token is reported as the error text and
                // takes precedence; only with an empty token does FAILED map to the incorrect-code
                // error, and any other result reports nothing.
                String result = result();
                if ("PASSED".equals(result)) {
                    if (AuthenticationMessage.extendedAuthLog()) {
                        logger().log("Passed token authentication.", true);
                    }
                }

                else {
                    // Process problems reported in message.  Start with message.token().
                    if (token() != null && token().length() > 0) {
                        msgProcessor.error(token());
                    } else
                    if ("FAILED".equals(result)) {
                        if (AuthenticationMessage.extendedAuthLog()) {
                            logger().log("Failed token authentication.", true);
                        }
                        msgProcessor.error(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_MOBILE_AUTH_APP_CODE);
                    }
                }
                break;
            case 5:
                // Combines the delivery description and supported media decoded at version 18 with
                // the protocol's subtype to reopen the code entry dialog.
                SwtkConfig swtkConfig = new SwtkConfig(_authProtocol.tokenSubtype(), m_deliveryDescr, m_supportedMedia);
                if (AuthenticationMessage.extendedAuthLog()) {
                    logger().log("Received Result_Sms:" + swtkConfig, true);
                }
                showMobileAuthDialog(msgProcessor, _authProtocol, swtkConfig, logger());
                break;
            default:
                logger().err("Received unknown msg id " + messageID());
                break;
        }

        msgProcessor.process(null);
    }

    /**
     * For the OTP subtype on protocol version 36 or later, returns an ID 4 message asking the
     * server to deliver a code, requesting SMS and recording that choice when alternative delivery
     * is supported; otherwise opens the code dialog at once and returns null, so callers must
     * handle a null message.
     */
    public static AuthenticationMessage startTokenAuthentication(final AuthenticationProtocol.IMessageProcessor msgProcessor
            , final AuthenticationProtocol _authProtocol, final ILog logger) {
        int mobileAuthSubType = _authProtocol.tokenSubtype();
        AuthenticationMessageSWTK msg = null;
        if (SwtkTokenSubtype.isOTP(mobileAuthSubType)
                && _authProtocol.version() >= 36) {
            String tokenData = String.valueOf(mobileAuthSubType);
            if (AuthenticationMessage.extendedAuthLog()) {
                logger.log("Requesting Sms", true);
            }
            if (!_authProtocol.supportsOtpAlternativeDelivery()) {
                msg = new AuthenticationMessageSWTK(4, _authProtocol, logger);
            } else {
                msg = createOtpMessageWithSmsDelivery(4, _authProtocol, logger);
                // Recording the requested method lets showRequestSecurityCodeImmediately later
                // compare it with the supported media.
                _authProtocol.requestedOtpDelivery(msg.m_deliveryMethod);
            }
        } else {
            SwtkConfig swtkConfig = new SwtkConfig(mobileAuthSubType);
            showMobileAuthDialog(msgProcessor, _authProtocol, swtkConfig, logger);
            if (AuthenticationMessage.extendedAuthLog()) {
                BaseLog.log("Started " + swtkConfig, true);
            }
        }
        return msg;
    }
    
    /**
     * Opens the dialog with callbacks that each build one outgoing message and hand it to
     * msgProcessor.process.
     */
    public static void showMobileAuthDialog(final AuthenticationProtocol.IMessageProcessor msgProcessor 
            , final AuthenticationProtocol _authProtocol, final SwtkConfig subType, final ILog logger) {
        msgProcessor.showMobileAuthDialog(new OneTimePassCodeProcessor(_authProtocol.tokensProtocolList(), subType
                , _authProtocol.selectedProtocol()) {

            @Override
            public void onResponse(String securityCode) {
                if (AuthenticationMessage.extendedAuthLog()) {
                    logger.log("securityCode:" + securityCode, true);
                }
                // A null code is sent as an empty token rather than being left out.
                if (securityCode == null) {
                    securityCode = "";
                }

                AuthenticationMessageSWTK message= new AuthenticationMessageSWTK(1, _authProtocol, logger);
                // When a subtype is present, this flag raises the header version to 18 even though
                // an ID 1 message writes no delivery field.
                message.m_ccpSupportOtpAlternativeDelivery = _authProtocol.supportsOtpAlternativeDelivery();
                message.token(securityCode);


                msgProcessor.process(message);
            }

            @Override
            public BigInteger onB2fRoClick() {
                return onB2fRoClick(_authProtocol, msgProcessor, logger);
            }

            @Override
            public void onTextDeliveryRequested() {
                AuthenticationMessageSWTK message = createOtpMessageWithSmsDelivery(
                        4, _authProtocol, logger);
                _authProtocol.requestedOtpDelivery(message.m_deliveryMethod);
                msgProcessor.process(message);
            }

            // Voice and email requests set method 2 or 4 directly and record it, mirroring the SMS
            // path that goes through createOtpMessageWithSmsDelivery.
            @Override
            public void onVoiceDeliveryRequested() {
                AuthenticationMessageSWTK message = new AuthenticationMessageSWTK(4, _authProtocol, logger);
                message.m_deliveryMethod = 2;
                _authProtocol.requestedOtpDelivery(2);
                msgProcessor.process(message);
            }

            @Override
            public void onEmailDeliveryRequested() {
                AuthenticationMessageSWTK message = new AuthenticationMessageSWTK(4, _authProtocol, logger);
                message.m_deliveryMethod = 4;
                _authProtocol.requestedOtpDelivery(4);
                msgProcessor.process(message);
            }

            // Returns true when no previously requested method is among the supported media; for
            // example, an earlier SMS request (1) with media 3 gives 1 & 3 = 1 and returns false,
            // while an email request (4) with media 3 gives 0 and returns true.
            @Override
            public boolean showRequestSecurityCodeImmediately() {
                int alreadyUsedDeliveryMethod = _authProtocol.requestedOtpDelivery();
                return (alreadyUsedDeliveryMethod & subType.m_supportedMedia) == 0;
            }
        }, subType);
    }

    /**
     * IDs match the protocol's subtype index; isOTP, and through it startTokenAuthentication and
     * SwtkConfig.isOtp, depend on OTP having ID 2.
     */
    public static enum SwtkTokenSubtype {

        MOBILE_AUTHENTICATOR(0, "Mobile Authenticator app"),
        DIGITAL_SECURITY_CARD(1, "Digital Security Card"),
        OTP(2, "OTP")
        ;

        private final int m_id;
        private final String m_displayName;

        private SwtkTokenSubtype(int _id, String displayName) {
            m_id = _id;
            m_displayName = displayName;
        }

        public int id() {
            return m_id;
        }

        public static boolean isOTP(int typeId) {
            return typeId == OTP.id();
        }

        /**
         * Does a linear search over the constants and returns null for an unknown ID, which
         * SwtkConfig keeps as a null subtype.
         */
        public static SwtkTokenSubtype find(int typeId) {
            for (SwtkTokenSubtype swtkTokenSubtype : values()) {
                if (swtkTokenSubtype.m_id == typeId) {
                    return swtkTokenSubtype;
                }
            }
            return null;
        }
    }

    /**
     * Immutable description of a subtype and its delivery options, passed to the dialog; the
     * one-argument constructor uses Integer.MAX_VALUE for supported media when none were reported.
     */
    public static class SwtkConfig {

        public final SwtkTokenSubtype m_subType;
        public final String m_deliveryDescription;
        public final int m_supportedMedia;

        public boolean isOtp() {
            return SwtkTokenSubtype.OTP.equals(m_subType);
        }

        /**
         * True only for OTP that has a delivery description and a reported media mask.
         */
        public boolean isOtpWithAlternative() {
            return isOtp()
                    && BaseUtils.isNotNull(m_deliveryDescription)
                    && m_supportedMedia != Integer.MAX_VALUE;
        }

        /**
         * Counts the set bits, so media 5 (SMS and email) gives 2.
         */
        public int getSupportedDeliveryMethodCount() {
            return Integer.bitCount(m_supportedMedia);
        }

        public SwtkConfig(int subTypeId) {
            this(subTypeId, null, Integer.MAX_VALUE);
        }

        public SwtkConfig(int subTypeId, String deliveryDescription, int supportedMedia) {
            m_subType = SwtkTokenSubtype.find(subTypeId);
            m_deliveryDescription = deliveryDescription;
            m_supportedMedia = supportedMedia;
        }

        /**
         * Produces text such as SWTK(4.2):OTP+SMS for OTP with media 1; an unknown subtype prints
         * unknown in both places.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("SWTK")
                    .append("(")
                    .append(4)
                    .append(".")
                    .append(m_subType != null
                            ? String.valueOf(m_subType.id())
                            : "unknown")
                    .append(")")
                    .append(":")
                    .append(m_subType != null
                            ? m_subType.m_displayName
                            : "unknown");

            if (isOtp()) {
                if (supportsTextDelivery()) {
                    sb.append("+SMS");
                }
                if (supportsVoiceDelivery()) {
                    sb.append("+VOICE");
                }
                if (supportsEmailDelivery()) {
                    sb.append("+EMAIL");
                }
            }
            return sb.toString();
        }

        public String deliveryDescr() {
            return m_deliveryDescription;
        }

        /**
         * Bit tests on the media mask use 1 for SMS, 2 for voice and 4 for email; with the
         * Integer.MAX_VALUE default all three bits are set, so each test returns true.
         */
        public boolean supportsEmailDelivery() {
            return (m_supportedMedia & 4) == 4;
        }

        public boolean supportsTextDelivery() {
            return (m_supportedMedia & 1) == 1;
        }

        public boolean supportsVoiceDelivery() {
            return (m_supportedMedia & 2) == 2;
        }

    }

}
