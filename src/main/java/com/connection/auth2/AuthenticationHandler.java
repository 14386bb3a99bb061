/*
 * Drives a client login over a connection. processProtocolParams reads the server's
 * semicolon-separated start config and chooses between two paths: a challenge/response exchange
 * (protocol 0) or the message-based XYZ protocol (protocol 1). After that, processProtocolData
 * routes each incoming frame to the chosen path. In the XYZ path, startXYZAuthentication builds an
 * AuthenticationProtocol, and the shared m_XYZprocessor callback sends its replies, reports
 * progress and, when the protocol completes, either stores or clears the session token K and the
 * value pc. One handler at a time is registered in the static s_authHandler, which holds the NULL
 * sentinel otherwise, and the static accessors read K and pc through it; all sending, prompting
 * and completion notices go through the IAuthenticationController.
 */
package com.connection.auth2;

import com.connection.connect.IUserCredentials;
import com.connection.util.BaseError;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.connection.util.ILog;
import com.connection.util.StringTokenizer;
import com.ib.auth.AuthToken;
import com.ib.utils.IProcessor;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A handler built with instance true replaces the registered one, so static callers such as k(),
 * pc(), produceToken and isSoft act on the newest registered handler. A handler built with
 * instance false works only through its own methods.
 */
public class AuthenticationHandler extends BaseAuthenticationHandler {
    /**
     * When true, processProtocolParams writes the demo and paper user names next to the login name
     * into the log; it is changed only through logAuthSecrets(boolean).
     */
    public static boolean s_logAuthSecrets;

    /**
     * Sentinel handler stored in s_authHandler whenever no real handler is registered, so the
     * static accessors never dereference null. Each controller callback logs an error with a fresh
     * stack trace and returns null or false, except allowCompetition and authParams, which return
     * quietly. It is built with instance false, which matters because s_authHandler is still null
     * while this initializer runs.
     */
    public static final AuthenticationHandler NULL = new AuthenticationHandler(new IAuthenticationController() {
        public final void err() {
            BaseLog.err("AuthenticationHandler.NULL.IAuthenticationController", new Exception());
        }

        @Override
        public boolean allowReconnect() {
            err();
            return false;
        }

        @Override
        public IUserCredentials userCredentials() {
            err();
            return null;
        }

        @Override
        public String deviceID() {
            err();
            return null;
        }

        @Override
        public void sendMessage(byte[] message) {
            err();
        }

        @Override
        public void authError(String message) {
            err();
        }

        @Override
        public IAuthClient client() {
            err();
            return null;
        }

        @Override
        public void onAuthenticationCompleted() {
            err();
        }

        @Override
        public void showBingoDialog(BaseBingoProcessor bingoProcessor) {
            err();
        }

        @Override
        public void showMobileAuthenticatorDialog(BaseAuthProcessor mobileAuthenticatorProcessor, AuthenticationMessageSWTK.SwtkConfig swtkConfig) {
            err();
        }

        @Override
        public void showPlatinumDialog(BasePlatinumProcessor platinumProcessor) {
            err();
        }

        @Override
        public void passwordExpiry(long daysLeft) {
            err();
        }

        @Override
        public void showTemporaryDialog(BaseAuthProcessor localTokenProcessor) {
            err();
        }

        @Override
        public void showSelectAuthTokenDialog(BaseAuthTokenSelectProcessor baseProcessor) {
            err();
        }

        @Override
        public void receivedSMSPassthru() {
            err();
        }

        @Override
        public void onAuthStarted(AuthConfig authCfg) {
            err();
        }

        @Override
        public void migrateFromStToTst(ITstAuthProcessor processor) {
            err();
        }

        @Override
        public LoadedTokenDataList allAvailableTokens() {
            err();
            return null;
        }

        @Override
        public boolean allowCompetition() {
            return false;
        }

        @Override
        public MobileAuthParams authParams() {
            return null;
        }
    }, false, BaseLog.instance()) {
        public final void err() {
            BaseLog.err("AuthenticationHandler.NULL.", new Exception());
        }

        @Override
        public BigInteger authPc(BigInteger pc) {
            err();
            return null;
        }

        @Override
        public XYZSessionToken authK(XYZSessionToken K) {
            err();
            return null;
        }

        @Override
        public XYZSessionToken authK(BigInteger K) {
            err();
            return null;
        }

        @Override
        public XYZSessionToken authK() {
            return null;
        }

        @Override
        public BigInteger authPc() {
            return null;
        }
    };
    /**
     * Holds the current registered handler; it is raw-typed, so every reader casts to
     * AuthenticationHandler. It is swapped by the instance constructor and by reset(), and read by
     * the static helpers.
     */
    public static final AtomicReference s_authHandler = new AtomicReference();

    static {
        // Set here rather than in the field initializer, after NULL exists, so the reference
        // starts at the sentinel instead of null.
        s_authHandler.set(NULL);
    }

    public final IAuthenticationController m_controller;
    public final ILog m_logger;
    /**
     * Parses the raw XYZ payloads into AuthenticationMessage objects for processXYZMessage; there
     * is one per handler.
     */
    public final AuthenticationMessageReceiver m_msgReceiver;
    /**
     * Null until the first startXYZAuthentication, and replaced by a fresh instance on each
     * restart; methods that touch it either check for null or rely on a start having happened.
     */
    public AuthenticationProtocol m_authenticationProtocol;
    /**
     * Set by processProtocolParams from the first config field, then read by processProtocolData:
     * 0 routes frames to processAuthMsg, 1 to processXYZMessage, and any other value makes
     * incoming data be ignored.
     */
    public int m_protocol;
    /**
     * Callback handed to the protocol and to every received message. It sends each produced
     * message, forwards progress and errors to the client, forwards prompts to the controller, and
     * acts once the protocol reports completion.
     */
    public final AuthenticationProtocol.IMessageProcessor m_XYZprocessor = new AuthenticationProtocol.IMessageProcessor() {
        @Override
        public void process(AuthenticationMessage message) {
            // A null message means nothing to send, so only the completion check below runs.
            if (message != null) {
                sendXYZMessage(message);
                client().authProgress(message.authProgress());
            }

            // Class id 772 is sent and reported like the others but does not trigger
            // client().startAuthentication().
            if (message != null && message.m_messageClassID != 772) {
                client().startAuthentication();
            }

            if (m_authenticationProtocol.completed()) {
                m_logger.log("Authentication completed.", AuthenticationMessage.extendedAuthLog());
                // On success, K and pc are copied from the protocol into this handler, where the
                // static accessors can reach them when it is registered. Completion is then
                // reported, unless the protocol asks for a second factor, in which case
                // selectSecondFactor runs first and completion comes from a later pass through
                // this callback. On failure, the keys are cleared before completion is reported
                // and the client is cleared afterwards.
                if (m_authenticationProtocol.authenticated()) {
                    AuthenticationHandler.this.authK(m_authenticationProtocol.k());
                    authPc(m_authenticationProtocol.pc());
                    if (m_authenticationProtocol.askToSelectToken()) {
                        selectSecondFactor();
                    } else {
                        m_controller.onAuthenticationCompleted();
                    }
                } else {
                    resetAuthKeys();
                    m_controller.onAuthenticationCompleted();
                    client().clear();
                }
            }
        }

        @Override
        public void wrongPassword() {
            client().wrongPassword();
        }

        @Override
        public void reconnectUsingSsl() {
            client().reconnectUsingSsl();
        }

        @Override
        public void error(String text) {
            client().error(text);
        }

        @Override
        public void error(AuthenticationProtocol.AuthenticationErrorCode code) {
            client().error(code);
        }

        @Override
        public void showBingoDialog(BaseBingoProcessor bingoProcessor) {
            m_controller.showBingoDialog(bingoProcessor);
        }

        @Override
        public void showMobileAuthDialog(BaseAuthProcessor mobileAuthenticatorProcessor, AuthenticationMessageSWTK.SwtkConfig swtkConfig) {
            m_controller.showMobileAuthenticatorDialog(mobileAuthenticatorProcessor, swtkConfig);
        }

        @Override
        public void showPlatinumDialog(BasePlatinumProcessor platinumProcessor) {
            m_controller.showPlatinumDialog(platinumProcessor);
        }

        @Override
        public void showTemporaryDialog(BaseAuthProcessor localTokenProcessor) {
            m_controller.showTemporaryDialog(localTokenProcessor);
        }

        @Override
        public void receivedSMSPassthru() {
            m_controller.receivedSMSPassthru();
        }

        @Override
        public void authError(String message) {
            if (m_logger.extLogEnabled()) {
                m_logger.debug("authError: " + message);
            }
            m_controller.authError(message);
        }
    };

    public AuthenticationHandler(IAuthenticationController controller, ILog logger) {
        this(controller, false, logger);
    }

    /**
     * With instance true this handler registers itself and takes over K and pc from the handler it
     * replaced, so an existing session key survives a new handler. Nothing is copied when the
     * previous value was the sentinel.
     */
    public AuthenticationHandler(IAuthenticationController controller, boolean instance, ILog logger) {
        m_controller = controller;
        m_logger = logger;
        m_msgReceiver = new AuthenticationMessageReceiver(logger);

        if (instance) {
            AuthenticationHandler preKorPC = (AuthenticationHandler) s_authHandler.getAndSet(this);
            if (preKorPC != NULL) {
                authK(preKorPC.authK());
                authPc(preKorPC.authPc());
            }
        }
    }

    /**
     * Unregisters the current handler by putting NULL back, and clears the keys of the handler it
     * removed; calling it when nothing is registered has no effect.
     */
    public static void reset() {
        AuthenticationHandler oldValue = (AuthenticationHandler) s_authHandler.getAndSet(NULL);
        if (oldValue != NULL) {
            oldValue.resetAuthKeys();
            BaseLog.log("Auth keys reset done", true);
        }
    }

    /**
     * Used after a token changes, to keep the registered session K consistent with it. If K
     * already has the new token's type it is kept; otherwise a new working token is built from the
     * new token and the protocol's pc and stored as K. It needs a registered handler that has
     * started an XYZ protocol, and only logs an error otherwise; coding failures propagate to the
     * caller.
     */
    public static void updateKonResumeIfNeeded(LoadedTokenData newToken) throws SessionCoding.CodingException {
        AuthenticationHandler handler = (AuthenticationHandler) s_authHandler.get();
        if (handler == null
                || handler.m_authenticationProtocol == null) {
            BaseLog.err("updateKonResumeIfNeeded: " + (handler == null ? "AuthenticationHandler is missing!" : "AuthenticationProtocol is missing!"));
        } else {
            XYZSessionToken K = handler.authK();
            if (K != null
                    && K.tokenType() == newToken.tokenType()) {
                handler.m_logger.log(String.format("updateKonResumeIfNeeded: keep existing K:%s",
                        K.tokenType().name()), true);
            } else {
                XYZSessionToken newK = AuthenticationProtocol.createWorkingToken(newToken, handler.m_authenticationProtocol.pc());
                handler.authK(newK);
                handler.m_logger.log(String.format("updateKonResumeIfNeeded: replaced K %s by %s",
                        K != null ? K.tokenType().name() : "null",
                        newK.tokenType().name()), true);
            }
        }
    }

    /**
     * Clears authenticated and completed on the protocol, so that the next completion check in
     * m_XYZprocessor waits for a new outcome instead of firing on the old one.
     */
    public final void resetCompleteFlags() {
        if (m_authenticationProtocol != null) {
            m_authenticationProtocol.authenticated(false);
            m_authenticationProtocol.completed(false);
        }
    }

    public void resetPassword() {
        if (m_authenticationProtocol != null) {
            m_authenticationProtocol.resetPassword();
        }
    }

    public final IAuthClient client() {
        return m_controller.client();
    }

    public final IUserCredentials userCredentials() {
        return m_controller.userCredentials();
    }

    public final String deviceID() {
        return m_controller.deviceID();
    }

    /**
     * These static helpers read or set K and pc on whatever handler is registered; with only the
     * sentinel present, the getters return null and the setters log an error.
     */
    public static XYZSessionToken k() {
        return ((AuthenticationHandler) s_authHandler.get()).authK();
    }

    public static BigInteger pc() {
        return ((AuthenticationHandler) s_authHandler.get()).authPc();
    }

    public static MobileAuthParams mobileAuthParams() {
        return s_authHandler.get() != null ? ((AuthenticationHandler) s_authHandler.get()).m_controller.authParams() : null;
    }

    public static BigInteger pc(BigInteger bPc) {
        return ((AuthenticationHandler) s_authHandler.get()).authPc(bPc);
    }

    public static XYZSessionToken k(XYZSessionToken K) {
        return ((AuthenticationHandler) s_authHandler.get()).authK(K);
    }

    /**
     * Stores fixed K and pc values in the registered handler; it does nothing when only the
     * sentinel is registered.
     */
    public static void emulateKandPC() {
        BaseAuthenticationHandler handler = (AuthenticationHandler) s_authHandler.get();
        if (handler != NULL) {
            handler.authK(new BigInteger(1, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0}));
            pc(new BigInteger(1, new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        }
    }

    /**
     * The cast to XYZSessionToken selects the authK overload that takes a session token, so a null
     * clears K.
     */
    public static void clearK() {
        BaseAuthenticationHandler handler = (AuthenticationHandler) s_authHandler.get();
        if (handler != NULL) {
            handler.authK((XYZSessionToken) null);
        }
    }

    /**
     * Parses the start config. The fields come in this order: the protocol number, the fields
     * consumed by parseConfig, password lifespan in milliseconds, the auth bitmask (version 18+),
     * the hint (version 8+), extra features (new format), the demo user (19+) and the paper user
     * (22+). If the controller forbids reconnecting, it fails with SILENT and returns before any
     * parsing, so m_protocol keeps its previous value.
     */
    public void processProtocolParams(String protocolVersion, String config, Map params) {
        if (!m_controller.allowReconnect()) {
            m_logger.err("Interrupting authentication since reconnect is not allowed!");
            fail(AuthenticationProtocol.AuthenticationErrorCode.SILENT);
            return;
        }

        // An empty config yields no tokens, which leaves m_protocol at 0 and selects the
        // challenge/response path.
        StringTokenizer tokens = new StringTokenizer(config, ";");
        m_protocol = 0;

        if (tokens.hasMoreTokens()) {
            m_protocol = Integer.parseInt(tokens.nextToken());
        }
        if (AuthenticationMessage.extendedAuthLog()) {
            m_logger.log("Received NS_AUTH_START: " + m_protocol, true);
        }

        if (m_protocol == 0) {
            authenticationRequest();
        } else {
            int version = Integer.parseInt(protocolVersion);
            AuthConfig authCfg = parseConfig(version, tokens, params);

            MobileAuthParams mobileAuthParams = m_controller.authParams();
            if (mobileAuthParams != null) {
                mobileAuthParams.authConfig(authCfg);
            }

            if (tokens.hasMoreTokens()) {
                long passwordLifespanInMs = Long.parseLong(tokens.nextToken());
                // Days are rounded down and then increased by one. Example: 277,200,000 ms (3 days
                // 5 hours) gives 3 + 1 = 4, which is 14 or less, so the controller is told 4. 20
                // days gives 21 and no call. A lifespan of 0 or less is reported as -1.
                if (authCfg.isPwdAuthPossible()) {
                    // days left, counting the current one
                    long passwordExpiry = passwordLifespanInMs / 86400000L + 1;
                    if (passwordLifespanInMs <= 0) {
                        m_controller.passwordExpiry(-1);
                    } else if (passwordExpiry <= 14) {
                        m_controller.passwordExpiry(passwordExpiry);
                    }
                }
            }

            // Only bit 0 is read. Example: "5" gives 5 & 1 = 1, so long passwords are allowed,
            // while "4" gives 0. A missing or unparsable bitmask leaves 0, which means restricted.
            long authBitmask = 0;
            if (version >= 18) {
                final String bitmaskStr = tokens.nextToken();
                try {
                    authBitmask = Long.parseLong(bitmaskStr);
                } catch (NumberFormatException e) {
                    m_logger.err("Failed to parse auth bitmask : " + bitmaskStr);
                }
            }
            boolean allowLongPwd = (authBitmask & 1L) > 0;
            // This static is shared by every handler and is read through allowLongPwd(), so the
            // most recent start config decides it for all callers.
            s_allowLongPwd = allowLongPwd;
            m_logger.log(String.format("Long pwd is %s", allowLongPwd ? "allowed" : "restricted"), true);

            // If the field is missing or cannot be parsed, this stays null and only the error is
            // logged.
            BigInteger swtkHint = null;
            if (version >= 8 && tokens.hasMoreTokens()) {
                final String bi = tokens.nextToken();
                try {
                    swtkHint = new BigInteger(bi);
                } catch (Exception e) {
                    m_logger.err("Failed to decode pc:" + bi);
                }
            }

            // Switched on only here, after the fixed fields, so it affects just the trailing
            // positional fields that follow.
            tokens.returnEmpty(true);
            if (BaseAuthenticationHandler.isNewConfigFormat(version)) {
                // The list is stored even when it is empty, so the config always carries a
                // non-null feature list in the new format.
                List<String> extra = new LinkedList<>();
                if (tokens.hasMoreTokens()) {
                    final String token = tokens.nextToken();
                    if (BaseUtils.isNotNull(token)) {
                        StringTokenizer t = new StringTokenizer(token, ",");
                        while (t.hasMoreTokens()) {
                            extra.add(t.nextToken());
                        }
                    }
                }
                authCfg.extraFeatures(extra);
            }

            if (version >= 19 && tokens.hasMoreTokens()) {
                authCfg.demoUserName(tokens.nextToken());
            }

            if (version >= 22 && tokens.hasMoreTokens()) {
                authCfg.paperUserName(tokens.nextToken());
            }

            String modDemoUser = authCfg.demoUserName();
            String mapPaper = authCfg.paperUserName();

            // The credentials are updated only when the config actually supplies these names; an
            // absent name leaves any earlier value in place.
            if (BaseUtils.isNotNull(modDemoUser)) {
                IUserCredentials uc = userCredentials();
                uc.demoUserName(modDemoUser);
                if (logAuthSecrets()) {
                    m_logger.log(String.format("modDemoUser: In AuthenticationHandler.processProtocolParams(): CCP sent demoUser %s for originalUser %s",
                            modDemoUser, uc.loginName()), true);

                }
            }
            if (BaseUtils.isNotNull(mapPaper)) {
                IUserCredentials uc = userCredentials();
                uc.paperUserName(mapPaper);
                if (logAuthSecrets()) {
                    m_logger.log(String.format("mapProdToPaper: In AuthenticationHandler.processProtocolParams(): CCP sent paperUser %s for prodUser %s",
                            mapPaper, uc.loginName()), true);
                }
            }

            processProtocolConfig(version, authCfg, swtkHint, mobileAuthParams, false, !m_controller.allowCompetition());
        }
    }

    /**
     * Requires processProtocolParams to have run first, because it is the only place m_protocol is
     * set.
     */
    public void processProtocolData(byte[] data, int length) throws UnsupportedEncodingException {
        if (m_protocol == 0) {
            processAuthMsg(data, length);
        } else if (m_protocol == 1) {
            processXYZMessage(data, length);
        }
    }

    @Override
    public void startXYZAuthentication(int version, BigInteger pc, AuthConfig authConfig) {
        startXYZAuthentication(version, pc, authConfig, null);
    }

    /**
     * Starts a fresh XYZ run, seeding the protocol with the current K and the configured password,
     * token and soft-token settings. The soft token is chosen as follows: a preferred token passed
     * in always wins. Otherwise, when a soft type is configured and there is no K, a token of that
     * type is searched for, first in the user's credentials and then in every available token. pc
     * is stored on the handler before the protocol starts, and onAuthStarted fires only after a
     * successful start.
     */
    public void startXYZAuthentication(int version, BigInteger pc, AuthConfig authConfig, LoadedTokenData preferredToken) {
        try {
            m_authenticationProtocol = new AuthenticationProtocol(userCredentials(), deviceID(), m_logger);
            m_authenticationProtocol.version(version);
            m_authenticationProtocol.k(authK());
            m_authenticationProtocol.pwdProtocol(authConfig.pwd());
            m_authenticationProtocol.supportsOtpAlternativeDelivery(authConfig.ccpSupportsOtpAlternativeDelivery());

            List<AuthToken> tokensProtocols = authConfig.tokensProtocolList();
            m_authenticationProtocol.tokensProtocolList(tokensProtocols);

            // When the protocol itself will ask which token to use, it starts with AuthToken.NONE,
            // and the actual choice is applied later in selectSecondFactor.
            AuthToken tp = m_authenticationProtocol.askToSelectToken() ? AuthToken.NONE : authConfig.getSelectedToken();
            m_authenticationProtocol.tokenProtocol(tp.token());
            m_authenticationProtocol.tokenSubtype(tp.tokenSubtype());
            m_authenticationProtocol.tokenSubtypeSuffix(tp.tokenSubtypeSuffix());
            final int soft = authConfig.soft();
            m_authenticationProtocol.softProtocol(soft);

            m_authenticationProtocol.pc(pc);
            if (preferredToken != null) {
                m_authenticationProtocol.preferredSoftToken(preferredToken);
            } else if (soft != 0 && authK() == null) {
                LoadedTokenData userPreSelectedToken = m_authenticationProtocol.preferredSoftToken();
                final XYZSessionTokenType softTokenType = XYZSessionTokenType.byXyzMaskId(soft);
                // A search runs only if the protocol has no preferred soft token or its type
                // differs from the configured one; a matching preselected token is kept as it is.
                if (userPreSelectedToken == null
                        || userPreSelectedToken.tokenType().xyzMaskId() != softTokenType.xyzMaskId()) {
                    LoadedTokenDataList sTokens = userCredentials().tokenData();
                    LoadedTokenData som = BaseUtils.isNull(sTokens) ? null : sTokens.searchByType(softTokenType);
                    if (som == null) {
                        LoadedTokenDataList allTokens = m_controller.allAvailableTokens();
                        som = !BaseUtils.isNull(allTokens) ? allTokens.searchByType(softTokenType) : null;
                    }
                    // Finding no token, or finding a TST token, aborts the start: keys are cleared
                    // and the protocol is marked verified before the exception. The exception is
                    // caught below and becomes an internal error with code 100.
                    if (som == null || som.tokenType().isTstToken()) {
                        resetAuthKeys();
                        protocolVerified(true);
                        throw new SessionCoding.CodingException(String.format(
                                "AuthenticationHandler.startXYZAuthentication for incoming \"%s\" FAILED \"%s\"", authConfig, som));
                    }
                    m_authenticationProtocol.preferredSoftToken(som);
                    m_logger.log(String.format("AuthenticationHandler.startXYZAuthentication for incoming \"%s\" applied \"%s\"",
                            authConfig, som), true);
                }
            }
            authPc(pc);
            m_authenticationProtocol.startAuthentication(m_XYZprocessor);
            m_controller.onAuthStarted(authConfig);
        } catch (SessionCoding.CodingException e) {
            m_logger.err(e.getMessage());
            fail(new BaseError(100, "", "auth:internal error", false));
        } catch (Exception e) {
            fail("Failed to send AUTH_QUERY - " + e);
        }
    }

    /**
     * Begins the protocol-0 exchange by sending message class 1690 built from the user name. The
     * replies are handled in processAuthMsg: 1691 leads to challengeAnswer and 1693 carries the
     * result.
     */
    public final void authenticationRequest() {
        try {
            AuthenticationRequest request;
            request = new AuthenticationRequest(userCredentials().sUserName());
            AuthMsg msg = new AuthMsg(1690, request.toBytes());
            encodeAndSendMessage(msg.toBytes());
            if (AuthenticationMessage.extendedAuthLog()) {
                m_logger.log("authenticationRequest sent ", true);
            }
        } catch (Exception e) {
            fail("Failed to send AuthenticationRequest - " + e);
        }
    }

    /**
     * Hashes with SHA-1 the trimmed bytes of the secret's US-ASCII value followed by the trimmed
     * bytes of the token, and returns the digest as a number. Any exception is only logged, and
     * the result is then null.
     */
    public static BigInteger convertToSHA1PermToken(BigInteger token, String secret) {
        BigInteger permToken = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(Util.trim(new BigInteger(1, secret.getBytes(StandardCharsets.US_ASCII)).toByteArray()));
            sha.update(Util.trim(token.toByteArray()));
            permToken = new BigInteger(1, sha.digest());
        } catch (Exception e) {
            BaseLog.err(e);
        }
        return permToken;
    }

    /**
     * Derives a permanent or TST token from the registered handler's K and a nonce. It throws
     * IllegalStateException for other target types, when only the sentinel is registered, or for
     * the conditions checked in the overload below.
     */
    public static BigInteger produceToken(String nonce, XYZSessionTokenType tokenToProduce) {
        if (tokenToProduce == null || !tokenToProduce.isPermanentOrTstToken()) {
            throw new IllegalStateException("Unsupported token type!" + tokenToProduce);
        }
        BaseAuthenticationHandler handler = (AuthenticationHandler) s_authHandler.get();
        if (handler == NULL) {
            throw new IllegalStateException("AuthenticationHandler is missing!");
        }
        return produceToken(handler.authK(), nonce, tokenToProduce);
    }

    /**
     * K must carry a token and be of type SOFT_TOKEN; in every other case this throws, so callers
     * never get a value derived from a missing or wrong base token.
     */
    public static BigInteger produceToken(XYZSessionToken K, String nonce, XYZSessionTokenType tokenToProduce) {
        BigInteger tokenBigInt = K != null ? K.token() : null;
        if (tokenBigInt == null) {
            throw new IllegalStateException("Attempt to produce " + tokenToProduce
                    + " while tokenBigInt  is empty!");
        } else if (K.tokenType() != XYZSessionTokenType.SOFT_TOKEN) {
            throw new IllegalStateException("Attempt to generated token on wrong basis:"
                    + K.tokenType() + " " + tokenToProduce);
        }
        return convertToSHA1PermToken(tokenBigInt, nonce);
    }

    /**
     * The class id is read from bytes 8 to 11, right after the 8-byte frame header, so data must
     * hold at least 12 bytes. The packet parsers are given offset 8, so each sees the id as the
     * start of its body.
     */
    public final void processAuthMsg(byte[] data, int length) {
        byte[] msgClassID = new byte[4];
        for (int i = 0; i < 4; i++) {
            msgClassID[i] = data[i + 8];
        }
        int msgClassIDInt = AuthMsg.bytesToInt(msgClassID);
        switch (msgClassIDInt) {
            case 1691: {
                if (AuthenticationMessage.extendedAuthLog()) {
                    m_logger.log("Received AUTH_CHALLENGE_PACKET", true);
                }
                ChallengePacket packet = new ChallengePacket();
                if (packet.parseIt(length, data, 8)) {
                    challengeAnswer(packet);
                } else {
                    fail("Parsit() failed");
                }
            }
            break;

            case 1693: {
                if (AuthenticationMessage.extendedAuthLog()) {
                    m_logger.log("Received AUTH_RES", true);
                }
                AuthRes authRes = new AuthRes();
                // The parse result is not checked here; whatever isGo() reports afterwards decides
                // between completing and reporting a wrong password.
                authRes.parseIt(length, data, 8);
                if (authRes.isGo()) {
                    m_controller.onAuthenticationCompleted();
                } else {
                    client().wrongPassword();
                }
            }
            break;
            default: {
                fail("Received unknown class id " + msgClassIDInt);
                break;
            }
        }
    }

    /**
     * Builds the challenge answer as an MD5 of (the first 16 bytes of the packet's encryption
     * value XOR the MD5 of the password), sends it as class 1692 with the packet's tag, and turns
     * any exception into a failure. The password bytes use the platform's default charset.
     */
    public final void challengeAnswer(ChallengePacket packet) {
        try {
            byte[] encryption = packet.encryption();

            BaseMD5DigestWrapper digest = BaseMD5DigestWrapper.instance();
            byte[] md5PasswordHashed = digest.digest(userCredentials().password().getBytes());
            byte[] data = new byte[16];
            for (int i = 0; i < 16; i++) {
                data[i] = (byte) (encryption[i] ^ md5PasswordHashed[i]);
            }
            byte[] encodedPassword = digest.digest(data);

            ChallengeAnswer answer = new ChallengeAnswer(encodedPassword, packet.tag());
            AuthMsg msg = new AuthMsg(1692, answer.toBytes());
            encodeAndSendMessage(msg.toBytes());
            if (AuthenticationMessage.extendedAuthLog()) {
                m_logger.log("challengeAnswer sent", true);
            }
        } catch (Exception e) {
            fail("Failed to send challenge answer - " + e);
        }
    }

    /**
     * Strips the frame header, parses the message and lets it act on the current protocol, with
     * m_XYZprocessor receiving its replies and completion. It therefore needs
     * startXYZAuthentication to have created m_authenticationProtocol.
     */
    public final void processXYZMessage(byte[] data, int length) throws UnsupportedEncodingException {
        byte[] xyzData = removeMsgHeader(data, length);
        AuthenticationMessage message = m_msgReceiver.fromByteArray(xyzData);
        if (AuthenticationMessage.extendedAuthLog()) {
            m_logger.log("processXYZMessage-received: " + message.messageClassID() + " protocol version: " + m_authenticationProtocol.version() + ", #" + message.messageID(), true);
        }

        client().authProgress(message.authProgress());
        message.processMessage(m_authenticationProtocol, m_XYZprocessor);

        m_logger.log("processXYZMessage-processed: #" + message.messageID(), AuthenticationMessage.extendedAuthLog());
    }

    /**
     * Example: with a length of 11, this returns the 3 bytes at offsets 8 to 10. length must be at
     * least 8, and data must hold length bytes.
     */
    public static byte[] removeMsgHeader(byte[] protocolMessage, int length) {
        byte[] message = new byte[length - 8];
        System.arraycopy(protocolMessage, 8, message, 0, length - 8);
        return message;
    }

    public final void sendXYZMessage(AuthenticationMessage message) {
        try {
            encodeAndSendMessage(message.toByteArray());
            if (AuthenticationMessage.extendedAuthLog()) {
                m_logger.log("sendXYZMessage: " + message.messageClassID() + " protocol version: " + m_authenticationProtocol.version() + ", #" + message.messageID(), true);
            }
        } catch (Exception e) {
            fail("Failed to send XYZ message - " + e);
        }
    }

    /**
     * Hands the bytes unchanged to the controller's sendMessage.
     */
    public final void encodeAndSendMessage(byte[] message) {
        m_controller.sendMessage(message);
    }

    /**
     * Example: a 3-byte message becomes 11 bytes. Bytes 0 to 3 hold a fixed four-character marker,
     * bytes 4 to 7 hold AuthMsg.intToBytes(3), and bytes 8 to 10 hold the message, which is the
     * layout removeMsgHeader and processAuthMsg skip.
     */
    public static byte[] encodeMessage(byte[] message) {
        byte[] encoded = new byte[message.length + 8];
        System.arraycopy(new byte[]{'#', '%', '#', '%'}, 0, encoded, 0, 4);
        System.arraycopy(AuthMsg.intToBytes(message.length), 0, encoded, 4, 4);
        System.arraycopy(message, 0, encoded, 8, message.length);
        return encoded;
    }

    @Override
    public void fail(String description, Exception e) {
        // A null exception adds nothing; otherwise " - " and the exception's text are appended
        // before the error is wrapped as an internal auth error.
        description += e == null ? "" : (" - " + e);
        fail(new BaseError(description, "auth:internal error"));
    }

    @Override
    public void fail(BaseError error) {
        client().error(error);
    }

    @Override
    public void fail(AuthenticationProtocol.AuthenticationErrorCode code) {
        client().error(code);
    }

    /**
     * Shows the token picker with the protocol's token list and its current selection. Choosing a
     * token writes it into the same protocol, clears the completion flags so the first phase's
     * outcome is not taken again, and runs the token step through m_XYZprocessor.
     */
    public void selectSecondFactor() {
        m_controller.showSelectAuthTokenDialog(new BaseAuthTokenSelectProcessor(m_authenticationProtocol.tokensProtocolList(), m_authenticationProtocol.selectedProtocol()) {
            @Override
            public void onTokenSelected(AuthToken token) {
                m_logger.log("AuthenticationHandler.selectSecondFactor onSelected:" + token, true);
                m_authenticationProtocol.tokenProtocol(token.token());
                m_authenticationProtocol.tokenSubtype(token.tokenSubtype());
                m_authenticationProtocol.tokenSubtypeSuffix(token.tokenSubtypeSuffix());
                resetCompleteFlags();
                try {
                    m_authenticationProtocol.startTokenAuthentication(m_XYZprocessor);
                } catch (Exception e) {
                    AuthenticationHandler.this.fail(String.format("AuthenticationHandler.selectSecondFactor->startTokenAuthentication with %s failed.", token));
                }
            }

            @Override
            public void onResponse(String response) {
                m_logger.err(String.format("AuthenticationHandler.onResponse unexpected '%s':", response));
            }

            @Override
            public BigInteger onB2fRoClick() {
                // Progress is set to 90 before the inherited onB2fRoClick runs against this
                // handler's protocol and callback.
                client().authProgress(90);
                return onB2fRoClick(m_authenticationProtocol, m_XYZprocessor, m_logger);
            }
        });
    }

    @Override
    public void migrateFromStToTst(int version, AuthConfig config, BigInteger pc) {
        // Lets the controller pick tokens for moving from an ST login to TST. On a selection, keys
        // are cleared and the protocol marked verified, and the XYZ run is restarted with the
        // chosen TST token. Without a TST token it fails with code 100 and returns false.
        m_controller.migrateFromStToTst(new ITstAuthProcessor() {
            @Override
            public boolean onTokenSelected(LoadedTokenDataList selectedTokens) {
                MobileAuthParams mobileAuthParams = m_controller.authParams();
                boolean proceed;
                // When mobile auth params exist, they are switched to include the ST token for
                // publishing, and the before and after values are logged.
                if (mobileAuthParams != null) {
                    String previousParams = mobileAuthParams.toString();
                    mobileAuthParams.includeStTokenToPublish();
                    m_logger.log(String.format("BaseAuthenticationHandler.processProtocolConfig: Client logged with %s but Backend requested to login with '%s', including ST to publish, new '%s'",
                            previousParams, config, mobileAuthParams), true);
                }

                final LoadedTokenData som = BaseUtils.isNull(selectedTokens) ? null : selectedTokens.tst();
                resetAuthKeys();
                protocolVerified(true);
                if (som == null) {
                    m_logger.log("TST authentication failed locally. No downgrade to PST is possible.", true);
                    fail(new BaseError(100, "", "No downgrade to PST is possible", false));
                    proceed = false;
                } else {
                    startXYZAuthentication(version, pc, config, som);
                    proceed = true;
                }
                return proceed;
            }

            @Override
            public IUserCredentials currentUserCredentials() {
                return m_controller.userCredentials();
            }
        });
    }

    @Override
    public boolean askedFingerprintAndStartedXyz(int XYZ_version, AuthConfig newAuthConfig, BigInteger pc) {
        LoadedTokenData som = locateSavedTokenData(new IProcessor<LoadedTokenDataList, LoadedTokenData>() {
            @Override
            public LoadedTokenData process(LoadedTokenDataList p) {
                return p.tst();
            }
        });
        boolean started = false;
        if (som != null && som.byteData().encryption() != TokenByteData.ENCRYPTION.PC_READY) {
            migrateFromStToTst(XYZ_version, newAuthConfig, pc);
            started = true;
        }
        return started;
    }

    @Override
    public void downgradeToPst(int version, BaseAuthenticationHandler.AuthConfig config, BigInteger pc) {
        authWithTokenIfPossible(version, config, pc, new IProcessor<LoadedTokenDataList, LoadedTokenData>() {
            @Override
            public LoadedTokenData process(LoadedTokenDataList p) {
                return p.pernament();
            }
        }, "PST authentication failed locally. No downgrade to PST is possible.");
    }

    @Override
    public void authWithStIfPossible(int version, BaseAuthenticationHandler.AuthConfig config, BigInteger pc) {
        authWithTokenIfPossible(version, config, pc, new IProcessor<LoadedTokenDataList, LoadedTokenData>() {
            @Override
            public LoadedTokenData process(LoadedTokenDataList p) {
                return p.st();
            }
        }, "ST authentication failed locally. No ST auth is possible.");
    }

    /**
     * Keys are cleared and the protocol marked verified before the search, so they stay cleared
     * even when no token is found. A found token restarts the XYZ run with it as the preferred
     * token; otherwise the given message is logged and an internal error with code 100 is
     * reported.
     */
    public final void authWithTokenIfPossible(int version, BaseAuthenticationHandler.AuthConfig config, BigInteger pc,
                                         IProcessor<LoadedTokenDataList, LoadedTokenData> pickTo, String logIfAbsent) {
        resetAuthKeys();
        protocolVerified(true);
        LoadedTokenData som = locateSavedTokenData(pickTo);
        if (som != null) {
            startXYZAuthentication(version, pc, config, som);
        } else {
            m_logger.log(logIfAbsent, true);
            fail(new BaseError(100, "", "auth:internal error", false));
        }
    }

    /**
     * Tries the picker on the credentials' token list first, and falls back to the controller's
     * full list when that list is null or the picker finds nothing there. The picker is applied
     * again to whichever list is finally kept, and the result is null when that list is null.
     */
    public final LoadedTokenData locateSavedTokenData(IProcessor<LoadedTokenDataList, LoadedTokenData> picker) {
        LoadedTokenDataList uc = userCredentials().tokenData();
        LoadedTokenData pickedToken = BaseUtils.isNull(uc) ? null : picker.process(uc);
        if (BaseUtils.isNull(uc) || pickedToken == null) {
            uc = m_controller.allAvailableTokens();
        }
        return BaseUtils.isNull(uc) ? null : picker.process(uc);
    }

    /**
     * Does nothing before the first XYZ start; the token value is logged only in the form
     * XYZSessionToken.logToken produces.
     */
    public void logProtocolK(String message) {
        if (m_authenticationProtocol != null) {
            XYZSessionToken K = m_authenticationProtocol.k();
            m_logger.log(message + ": " + ((K != null) ? K.tokenType() + " " + XYZSessionToken.logToken(K.token()) : "null"), true);
        }
    }

    /**
     * Both checks read the registered handler's K and return false when K is absent, including
     * when only the sentinel is registered.
     */
    public static boolean isTst() {
        XYZSessionToken token = ((AuthenticationHandler) s_authHandler.get()).authK();
        return token != null && token.tokenType().isTstToken();
    }

    public static boolean isSoft() {
        XYZSessionToken token = ((AuthenticationHandler) s_authHandler.get()).authK();
        return token != null && token.tokenType() == XYZSessionTokenType.SOFT_TOKEN;
    }

    public static boolean allowLongPwd() {
        return BaseAuthenticationHandler.s_allowLongPwd;
    }

    /**
     * !!! BE ALWAYS AWARE !!! - LOGS MAY CONTAIN SENSITIVE USER INFORMATION !!!
     */
    public static void logAuthSecrets(boolean doIt) {
        s_logAuthSecrets = doIt;
    }

    public static boolean logAuthSecrets() {
        return s_logAuthSecrets;
    }

    @Override
    public ILog logger() {
        return m_logger;
    }

    /**
     * Everything the handler needs from its host: credentials and device id, a way to send bytes,
     * error and completion notices, the dialogs for each token kind, the token lists used for
     * searches, and the allowReconnect and allowCompetition flags read at the start of
     * processProtocolParams.
     */
    public interface IAuthenticationController {
        boolean allowReconnect();

        IUserCredentials userCredentials();

        String deviceID();

        void sendMessage(byte[] message);

        void authError(String error);

        IAuthClient client();

        void onAuthenticationCompleted();

        void showBingoDialog(BaseBingoProcessor bingoProcessor);

        void showMobileAuthenticatorDialog(BaseAuthProcessor mobileAuthenticatorProcessor, AuthenticationMessageSWTK.SwtkConfig swtkConfig);

        void showPlatinumDialog(BasePlatinumProcessor platinumProcessor);

        void passwordExpiry(long daysLeft);

        void showTemporaryDialog(BaseAuthProcessor localTokenProcessor);

        void showSelectAuthTokenDialog(BaseAuthTokenSelectProcessor baseProcessor);

        void receivedSMSPassthru();

        void onAuthStarted(AuthConfig authCfg);

        void migrateFromStToTst(ITstAuthProcessor processor);

        LoadedTokenDataList allAvailableTokens();

        boolean allowCompetition();

        MobileAuthParams authParams();
    }
}
