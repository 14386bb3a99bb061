/*
 * Runs the client side of a farm login for one session, turning incoming authentication bytes into
 * replies that are sent through the controller. processData first applies any server-supplied
 * config string, then dispatches on the class id read from the bytes: a challenge is answered from
 * an MD5 of the password, and any other message is parsed by m_msgReceiver and run through
 * m_authenticationProtocol with m_processor as its callback. m_processor sends each outgoing
 * message and passes completion, errors, wrong-password and SSL-reconnect events back to the
 * controller. When the server started the exchange, startXYZAuthenticationImpl only configures the
 * protocol and sends no start message of its own.
 */
package com.connection.auth2;

import com.connection.connect.IUserCredentials;
import com.connection.util.BaseError;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.connection.util.ILog;
import com.connection.util.StringTokenizer;

import java.util.Map;

public class SimpleAuthenticationHandler extends BaseAuthenticationHandler {
    
    public final ISimpleAuthenticationController   m_controller;
    /**
     * Builds message objects from raw bytes for every class id other than the challenge and the
     * result.
     */
    public final AuthenticationMessageReceiver     m_msgReceiver = new AuthenticationMessageReceiver( BaseLog.instance() );
    public final AuthenticationProtocol            m_authenticationProtocol;
    public final Integer                           m_sessionId;
    /**
     * Set by processData when a config string arrives; once true, startXYZAuthenticationImpl
     * configures the protocol but skips startAuthentication, since the server has already begun.
     */
    public       boolean                           m_authStartedOnServer;

    
    //------------------------------------------------------------------------
    public interface ISimpleAuthenticationController { 
        void                onAuthenticationCompleted();
        void                wrongPassword();
        IUserCredentials    userCredentials();
        MobileAuthParams    authParams();
        void                reconnectUsingSsl();
        void                error                   (BaseError e);
        void                error                   ( AuthenticationProtocol.AuthenticationErrorCode err );
        void                sendAuthMessage         (byte[] msg) ;
        void                sendChallengeAnswer     (byte[] answer) ;
        AuthTokenType       tokenType               ();
    }
     
    //------------------------------------------------------------------------
    public SimpleAuthenticationHandler( ISimpleAuthenticationController controller, Integer sessionId, String logPrefix) {
        m_controller            = controller;
        // The protocol is built from the controller's credentials, so the controller must return
        // them by the time this constructor runs.
        m_authenticationProtocol= new AuthenticationProtocol( controller.userCredentials(), logPrefix, logger());
        m_sessionId             = sessionId;
    }
    
    
    //------------------------------------------------------------------------
    //needed for BaseAuthenticationHandler
    //------------------------------------------------------------------------
    @Override public ILog logger() { 
        return BaseLog.instance(); 
    }

    
    //------------------------------------------------------------------------
    public final boolean jamAuthentication() {
        // True only for a PERMANENT token whose protocol the base class has not verified; while
        // true, processData drops every incoming message, and processAuthParams passes the same
        // flag on to processProtocolConfig.
        return m_controller.tokenType() == AuthTokenType.PERMANENT && !protocolVerified() ;
    }

    //------------------------------------------------------------------------
    public void processData( byte[] data, String config, Map tags) {
        // The config is applied before the bytes are handled, so the protocol settings and
        // m_authStartedOnServer are already in place when the message is dispatched.
        if ( !BaseUtils.isNull( config)) {
            m_authStartedOnServer   = true;
            processAuthParams( config, tags );
        }
        processData( data );
    }

    //------------------------------------------------------------------------
    public final void processData( byte[] data)  {
        int classId = AuthMsg.bytesToInt(data);
        
        if (BaseLog.extLogEnabled()) {
            BaseLog.log("Received MD auth msg classid = "+Integer.toString(classId));
        } 

        // The jam check comes before any dispatch, so even a challenge packet is ignored while it
        // holds.
        if ( jamAuthentication() ) {
            BaseLog.warning( "Farm authentication protocol not verified! Jamming authentication to retry!");
            return;
        } 
        else if (classId == 1691) { // challenge packet
            ChallengePacket chPacket = new ChallengePacket();
            // Parsing starts at offset 0 over the whole array, and an answer is sent only when
            // parsing succeeds; on failure nothing is sent and nothing is reported.
            if (chPacket.parseIt(data.length , data, 0)) {
                challengeAnswer(chPacket);
            }
        }
        else if (classId == 1693) { // authentication result
            
            AuthRes authresP = new AuthRes();
            
            authresP.parseIt(data.length,data,8);
            
            authresP.isGo(); 
        }
        else {
            AuthenticationMessage msg = m_msgReceiver.fromByteArray( data );
            try {
                // Replies the protocol produces come back through m_processor; an exception here
                // is only logged and is not passed to the controller.
                msg.processMessage( m_authenticationProtocol, m_processor);
            }
            catch( Exception e) {
                BaseLog.err( e );
            }
        }
    }

    //------------------------------------------------------------------------
    private void challengeAnswer( ChallengePacket chPacket ) {
        try {
            byte[] crypt = chPacket.encryption();
            
            BaseMD5DigestWrapper md5 = BaseMD5DigestWrapper.instance();
            // The password is turned into bytes with the platform default charset, so a non-ASCII
            // password hashes differently on platforms with different defaults.
            byte[] pwdDigest = md5.digest( m_controller.userCredentials().password().getBytes());
            
            // XOR the challenge with the password digest
            byte[] encPwd = new byte[16];
            // MD5 output is 16 bytes, which fixes the loop length; a challenge shorter than 16
            // bytes throws here, and the catch block turns that into a failure.
            for( int i = 0; i < 16; ++i) {
                encPwd[i] = (byte)(crypt[i] ^ pwdDigest[i]);
            }
            
            byte[] digest = md5.digest( encPwd );
            
            ChallengeAnswer chAnswer = new ChallengeAnswer(digest, chPacket.tag());
            byte[] data = chAnswer.toBytes();
            
            AuthMsg answerMsg = new AuthMsg(1692, data); // challenge answer
            byte[] buf = answerMsg.toBytes();
            
            // The answer is the MD5 of (challenge XOR MD5(password)), paired with the packet's tag
            // and wrapped in an AuthMsg before it is sent.
            m_controller.sendChallengeAnswer(buf);
        }
        catch (Exception e) {
            BaseLog.err("fail to send ChallengeAnswer",e);
            // The return after fail means onAuthenticationCompleted below is reached only when the
            // answer was built and handed to the controller; completion is signalled right after
            // sending, without waiting for a result message.
            fail("fail to send ChallengeAnswer", e);
            return;
        }
        m_controller.onAuthenticationCompleted();
        
    }
    
    //------------------------------------------------------------------------
    private void sendXYZMessage( AuthenticationMessage message ) {
        try {
            // A send failure is only logged, so the exchange can stall with no error reported to
            // the controller.
            m_controller.sendAuthMessage( message.toByteArray() );
        }
        catch( Exception e) {
            BaseLog.err( "Failed to send XYZ message - " + e);
        }
    }

    //------------------------------------------------------------------------
    public void processAuthParams(String authParams, Map tags) {
        // The string is read as "protocol;ignored;rest": the first token must be an integer, which
        // Integer.parseInt enforces by throwing; the second is skipped, and the remaining tokens
        // go to parseConfig with the tags.
        StringTokenizer st = new StringTokenizer(authParams, ";");
        String protocolStr = st.nextToken();
        st.nextToken();
        int xyzProtocol = Integer.parseInt( protocolStr);
        
        AuthConfig authConfig = parseConfig( xyzProtocol, st, tags );
        processProtocolConfig( xyzProtocol, authConfig, null, m_controller.authParams(), jamAuthentication(), false);
    }

    //------------------------------------------------------------------------
    @Override
    public void startXYZAuthentication( int majorVersion, BigInteger pacingChallenge, AuthConfig authConfig) {
        XYZSessionToken sessionToken = authK();
        // The session-token path is taken only when the config allows a soft protocol and authK()
        // yields a token; otherwise the login falls back to password protocol 1 with the soft and
        // token protocols set to 0.
        if ( authConfig.soft() != 0 && sessionToken != null) {
            BaseLog.log( "authenticating to mkt farm with session token", true);
            startXYZAuthenticationImpl( majorVersion, authConfig.pwd(), authConfig.soft(), authConfig.token(), sessionToken, null);
        }
        else {
            BaseLog.log( "authenticating to mkt farm with pwd", true);
            startXYZAuthenticationImpl( majorVersion, 1, 0, 0, null, null);
        }
    }

    //------------------------------------------------------------------------
    public void startXYZAuthenticationImpl( int majorVersion, int pwdProtocol, int softProtocol, int tokenProtocol, XYZSessionToken sessionToken, BigInteger pacingChallenge) {
        try {
            // Every setting is applied to the protocol before the start decision, so a
            // server-started exchange still finds the right version and protocols when its
            // messages arrive.
            m_authenticationProtocol.                   k( sessionToken );
            m_authenticationProtocol.              version( majorVersion);
            m_authenticationProtocol.          pwdProtocol( pwdProtocol);
            m_authenticationProtocol.         tokenProtocol( tokenProtocol);
            m_authenticationProtocol.          softProtocol( softProtocol);

            if ( !m_authStartedOnServer) {
                m_authenticationProtocol.startAuthentication( m_processor );
            }
        }
        catch( Exception e) {
            BaseLog.err( "Failed to send AUTH_QUERY - " + e);
        }
    }

    //------------------------------------------------------------------------
    @Override
    public void fail( String reason, Exception exception) {
        // The reason becomes the message of a BaseError with a fixed "farm auth:internal error"
        // label, and it reaches the controller through fail(BaseError).
        fail( new BaseError( reason, "farm auth:internal error"));
    }

    //------------------------------------------------------------------------
    @Override
    public void fail( BaseError error) {
        m_controller.error( error );
    }

    //------------------------------------------------------------------------
    @Override
    public void fail( AuthenticationProtocol.AuthenticationErrorCode error ) {
        m_controller.error( error );
    }

    //------------------------------------------------------------------------
    public AuthenticationProtocol.IMessageProcessor m_processor = new AuthenticationProtocol.IMessageProcessor() {
        @Override
        public void process( AuthenticationMessage message) {
            if ( message != null) {
                sendXYZMessage( message );
            }
            // This check runs after every process call, including those with a null message, so
            // the controller hears of completion as soon as the protocol reports completed or
            // authenticated.
            if ( m_authenticationProtocol.completed() || m_authenticationProtocol.authenticated() ) {
                m_controller.onAuthenticationCompleted();
            }
        }

        @Override
        public void error    ( AuthenticationProtocol.AuthenticationErrorCode code ) {
            m_controller.error( code );
        }

        @Override
        public void error( String error ) {
            m_controller.error( new BaseError( error, "farm auth:internal error") );
        };
        
        @Override
        public void authError( String error ) {
            // Unlike the error callbacks, an authError is only logged and never reaches the
            // controller.
            BaseLog.err( error );
        }
        
        @Override 
        public void wrongPassword() {
            m_controller.wrongPassword();
        }
        @Override 
        public void reconnectUsingSsl() {
            m_controller.reconnectUsingSsl();
        }
        @Override public void receivedSMSPassthru ()                                                                    {}
        @Override public void showMobileAuthDialog( BaseAuthProcessor processor, AuthenticationMessageSWTK.SwtkConfig swtkConfig) {}
        @Override public void showTemporaryDialog ( BaseAuthProcessor processor)                       {}
        @Override public void showBingoDialog     ( BaseBingoProcessor processor)                      {}
        @Override public void showPlatinumDialog  ( BasePlatinumProcessor processor)                   {}
    };

    //------------------------------------------------------------------------
    @Override public void  migrateFromStToTst( int majorVersion, AuthConfig authConfig, BigInteger pacingChallenge) {
        // This handler supports only the plain exchange, so each request to switch token scheme is
        // logged and turned into a failure through the base class's one-argument fail.
        BaseLog.err ("SimpleAuthHandler requested to migrate from ST to TST!");
        fail("Simple authentication can not switch to secure connect!");
    }

    //------------------------------------------------------------------------
    @Override public void  downgradeToPst( int majorVersion, AuthConfig authConfig, BigInteger pacingChallenge) {
        BaseLog.err ("SimpleAuthHandler requested to migrate from ST to PST!");
        fail("Simple authentication can not switch to secure connect!");
    }

    //------------------------------------------------------------------------
    @Override public void authWithStIfPossible( int majorVersion, AuthConfig authConfig, BigInteger pacingChallenge) {
        BaseLog.err ("SimpleAuthHandler requested to migrate to ST!");
        fail("Simple authentication can not switch to secure connect!");
    }

    //------------------------------------------------------------------------
    @Override public boolean askedFingerprintAndStartedXyz( int majorVersion, AuthConfig authConfig, BigInteger pacingChallenge) {
        BaseLog.err ("SimpleAuthHandler requested to askedFingerPrintAndStartedXyz!");
        fail("Simple authentication can not switch to secure connect!");
        // Returns false after failing, telling the caller that no fingerprint step was started.
        return false;
    }

    //------------------------------------------------------------------------
    public Integer sessionId() {
        return m_sessionId;
    }
}
