/*
 * Holds per-session authentication state (the current session token, a BigInteger pc value and a
 * verified flag) and decides which authentication path to take from the server's config.
 * parseConfig turns tokenized server text into an AuthConfig. Client versions 10 and above use
 * separate fields; older ones use a single packed mask. processProtocolConfig then checks that
 * config against the client's requested credentials and current token type. It either fails,
 * delegates to one of the abstract migrate, downgrade, soft-token or fingerprint hooks, or marks
 * the protocol verified and starts XYZ authentication.
 */
package com.connection.auth2;

import com.connection.util.BaseError;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.connection.util.ILog;
import com.connection.util.StringTokenizer;
import com.ib.auth.AuthToken;

import control.ErrorReason;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.NamedLogger;

@SuppressWarnings("WeakerAccess")
public abstract class BaseAuthenticationHandler {
    /**
     * Static logger, used here only for the missing-password warning; all other messages go
     * through the subclass's logger().
     */
    public static final ILog s_logger = new NamedLogger("BaseAuthenticationHandler");
    // when set, a soft token in the new config format is replaced with TST
    public static boolean s_forceTstOnSoft = false;

    public static boolean s_allowLongPwd;

    /**
     * Cleared together with m_authK by resetAuthKeys.
     */
    public BigInteger m_authPC;
    /**
     * Null means no session token yet, which sends processProtocolConfig into its from-scratch
     * branch.
     */
    public XYZSessionToken m_authK;
    /**
     * Set to true by processProtocolConfig only after every check has passed, or directly through
     * the setter.
     */
    public boolean m_protocolVerified;

    /**
     * Wraps the key in a new token, replacing any current one, and returns the new token.
     */
    public XYZSessionToken authK(BigInteger key) {
        m_authK = new XYZSessionToken(key);
        return m_authK;
    }

    public XYZSessionToken authK() { return m_authK;  }
    public XYZSessionToken authK(XYZSessionToken authK) {
        m_authK = authK; return authK;
    }
    public BigInteger authPc() { return m_authPC;  }
    public BigInteger authPc(BigInteger authPC) {
        m_authPC = authPC;
        return authPC;
    }
    public void protocolVerified(boolean protocolVerified) {
        m_protocolVerified = protocolVerified;
    }
    public boolean protocolVerified() {
        return m_protocolVerified;
    }
    abstract public ILog logger();
    abstract public void authWithStIfPossible(final int requestId,
            final AuthConfig authConfig, BigInteger serverToken);

    abstract public void downgradeToPst(final int requestId, final AuthConfig authConfig, BigInteger serverToken);

    abstract public void migrateFromStToTst(final int requestId, final AuthConfig authConfig, BigInteger serverToken);

    abstract public void startXYZAuthentication(final int _authProgress, BigInteger serverToken, AuthConfig authConfig);

    /**
     * Checks run in a fixed order and each early return ends processing: password presence,
     * permanent-soft request, transition from the current token type, TST-only request, then
     * concurrent password auth. With jamOnRetry set, the two token-mismatch cases only log and
     * return without calling fail.
     */
    public void processProtocolConfig(final int requestId, final AuthConfig serverConfig,
                                      final BigInteger serverToken, MobileAuthParams clientAuthConfig,
                               boolean jamOnRetry, boolean processConcurrent) {
        logger().log("NS_AUTH_START config: " + serverConfig + ", initialToken=" + clientAuthConfig);
        // Example: a config with pwd=1 and a client holding no password fails with CONNECTION_LOST
        // before any token type is examined.
        if (serverConfig.isPwdAuthPossible() && !clientAuthConfig.hasPwd()) {
            s_logger.warning(String.format("Config \"%s\" said to login with pwd, but it is missing", serverConfig));
            fail(ErrorReason.CONNECTION_LOST);
            return;
        }
        // The client asked only for a permanent soft token, but the server's soft type is not
        // permanent.
        if (clientAuthConfig.hasOnlyPermSofToken() && !AuthTokenType.isPermanent(serverConfig.soft())) {
            if (!jamOnRetry) {
                logger().err("Soft token=" + serverConfig.soft() + " received instead of requested " + clientAuthConfig);
                fail(AuthenticationProtocol.AuthenticationErrorCode.READ_ONLY_LOGIN_FAILED);
            } else {
                logger().err("Soft token=" + serverConfig.soft() + " received instead of requested " + clientAuthConfig + " Jamming authentication to retry.");
            }
            return;
        }

        XYZSessionToken token = authK();
        // Null when no session token exists.
        XYZSessionTokenType currentTokenType = token != null ? token.tokenType() : null;
        int serverToken1 = serverConfig.soft();

        // Transitions are tested in order, so a soft current token facing a TST server type
        // migrates rather than downgrades. Combinations matching no branch, such as TST to TST or
        // permanent to permanent, fall through to the checks below.
        if (currentTokenType != null) {
            if ((currentTokenType.isSoft() || currentTokenType.isPermanentToken()) && AuthTokenType.isTst(serverToken1)) {
                logger().log(String.format("NS_AUTH_START config: migrating from %s to %s", currentTokenType, XYZSessionTokenType.TST_TOKEN), true);
                migrateFromStToTst(requestId, serverConfig, serverToken);
                return;
            } else if ((currentTokenType.isTstToken() || currentTokenType.isSoft()) && AuthTokenType.isPermanent(serverToken1)) {
                logger().log(String.format("NS_AUTH_START config: downgrading from %s to %s", currentTokenType, XYZSessionTokenType.PERM_TOKEN), true);
                downgradeToPst(requestId, serverConfig, serverToken);
                return;
            } else if (currentTokenType.isPermanentToken() && AuthTokenType.isSoft(serverToken1)) {
                logger().log(String.format("NS_AUTH_START config: migrating from %s to %s", currentTokenType, XYZSessionTokenType.SOFT_TOKEN), true);
                authWithStIfPossible(requestId, serverConfig, serverToken);
                return;
            }
        } else { // start from scratch with TST token and ask for fingerprint
            // When the hook returns false, processing continues with the remaining checks instead
            // of returning.
            if (AuthTokenType.isTst(serverToken1) && askedFingerprintAndStartedXyz(requestId, serverConfig, serverToken)) {
                logger().log(String.format("NS_AUTH_START config: Started from scratch with %s and asked for Fingerprint input.", XYZSessionTokenType.TST_TOKEN), true);
                return;
            }
        }

        // Same mismatch handling as the permanent-soft check above, for a client that asked only
        // for a TST token.
        if (clientAuthConfig.hasOnlyTstToken() && !AuthTokenType.isTst(serverConfig.soft())) {
            if (!jamOnRetry) {
                logger().err("Soft token=" + serverConfig.soft() + " received instead of requested " + clientAuthConfig);
                fail(AuthenticationProtocol.AuthenticationErrorCode.TST_LOGIN_FAILED);
            } else {
                logger().err("Soft token=" + serverConfig.soft() + " received instead of requested " + clientAuthConfig + " Jamming authentication to retry.");
            }
            return;
        }

        // This fails the session and returns, so m_protocolVerified is not set and
        // authentication does not start.
        if (processConcurrent && authK() != null && serverConfig.isPwdAuthPossible()) {
            logger().err("Interrupting session due to duplicate PWD auth requested !");
            fail(AuthenticationProtocol.AuthenticationErrorCode.DISCONNECTED_BY_CONCURRENT);
            return;
        }

        // The flag is set before startXYZAuthentication is called, so it is already true while
        // that hook runs.
        m_protocolVerified = true;
        startXYZAuthentication(requestId, serverToken, serverConfig);
    }

    abstract public boolean askedFingerprintAndStartedXyz(final int requestId, final AuthConfig authConfig, BigInteger serverToken);

    abstract public void fail(String reason, Exception e);

    public void fail(String reason) {
        fail(reason, null);
    }

    abstract public void fail(BaseError reasonError);
    abstract public void fail(AuthenticationProtocol.AuthenticationErrorCode errorCode);

    /**
     * Dropping both keys means the next processProtocolConfig finds no current token type.
     */
    public void resetAuthKeys() {
        logger().log("Auth keys reset done", true);
        m_authK = null;
        m_authPC = null;
    }
    /**
     * The new format reads three fields in order: pwd, a comma-separated token list and the soft
     * type. The tokenizer is switched to return empty tokens so that an empty list field still
     * occupies its position, and its previous setting is restored afterwards. The old format reads
     * one integer (1 when no token remains, and Integer.parseInt throws on non-numeric text) and
     * passes it to the mask constructor.
     */
    public static AuthConfig parseConfig(int clientVersion, StringTokenizer st, Map<String, String> tokenCommentsMap) {
        int pwd = 1;
        int soft = 0;
        List<AuthToken> tokensProtocolList = new ArrayList<>();

        if (isNewConfigFormat(clientVersion)) {
            boolean returnEmpty = st.returnEmpty();
            st.returnEmpty(true);
            pwd = AuthToken.parseAuthInt(st.nextToken());
            String s = st.nextToken();
            // An empty list field becomes a single AuthToken.NONE entry rather than an empty list.
            if (s.length() > 0) {
                StringTokenizer st1 = new StringTokenizer(s, ",");
                while (st1.hasMoreTokens()) {
                    AuthToken token = AuthToken.parseToken(st1.nextToken(), tokenCommentsMap);
                    tokensProtocolList.add(token);
                }
            } else {
                tokensProtocolList.add(AuthToken.NONE);
            }
            soft = AuthToken.parseAuthInt(st.nextToken());
            // With s_forceTstOnSoft set, a soft type is replaced by TST's code before the config
            // is built.
            if (AuthTokenType.isSoft(soft) && s_forceTstOnSoft) {
                soft = AuthTokenType.TST.code();
            }

            st.returnEmpty(returnEmpty);
        } else {
            pwd = !st.hasMoreTokens() ? 1 : Integer.parseInt(st.nextToken());
            soft = 0;
        }

        return isNewConfigFormat(clientVersion) ? new AuthConfig(clientVersion, pwd, soft, tokensProtocolList)
                : new AuthConfig(clientVersion, pwd, tokenCommentsMap);
    }

    /**
     * Version 10 is the first to use the separate pwd, token-list and soft fields.
     */
    public static boolean isNewConfigFormat(int clientVersion) {
        return clientVersion >= 10;
    }

    /**
     * Server auth config: password flag, soft token type and the offered tokens with a selected
     * index that starts at 0. Extra feature names and the paper and demo user names are set later
     * through setters.
     */
    public static class AuthConfig {
        public final int m_version;
        public final int m_pwd;
        public final int m_soft;
        public final List m_tokensProtocolList;
        public int m_selected;
        public List m_extraFeatures;

        public String m_paperUserName;
        public String m_demoUserName;

        // constructor for the old config format: pwd, soft and token packed into one mask
        public AuthConfig(int version, int mask, Map<String, String> tokenCommentsMap) {
            m_tokensProtocolList = new ArrayList<>();
            m_selected = 0;
            m_version = version;
            // Each value is one 4-bit nibble: bits 0-3 hold pwd, bits 4-7 soft and bits 8-11 the
            // token. Example: mask 561 (0x231) gives pwd 1, soft 3, token 2.
            m_pwd = mask & 15;
            m_soft = (mask / 16) & 15;

            int token = (mask / 256) & 15;

            // The old format always yields exactly one token in the list.
            AuthToken authToken = new AuthToken(token, 0, "", tokenCommentsMap);
            m_tokensProtocolList.add(authToken);
        }

        // constructor for the new config format
        public AuthConfig(int version, int pwd, int soft, List tokenToProtocolList) {
            // The entries are added to a fresh list, so later changes to the caller's list do not
            // affect this config.
            m_tokensProtocolList = new ArrayList<>();
            m_selected = 0;
            m_version = version;
            m_pwd = pwd;
            m_soft = soft;
            m_tokensProtocolList.addAll(tokenToProtocolList);
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("AuthConfig [pwd=").append(m_pwd)
                    .append(", soft=").append(m_soft)
                    .append(", ").append(m_tokensProtocolList)
                    .append(" , extraFeatures=").append(m_extraFeatures)
                    .append("]")
                    .append(BaseUtils.isNotNull(m_paperUserName) ? ", paperUserName=" + m_paperUserName : "")
                    .append(BaseUtils.isNotNull(m_demoUserName) ? ", demoUserName=" + m_demoUserName : "")
                    .toString();
        }

        public List tokensProtocolList() {
            return m_tokensProtocolList;
        }

        public String demoUserName() {
            return m_demoUserName;
        }

        public void demoUserName(String demoUserName) {
            m_demoUserName = demoUserName;
        }

        public void extraFeatures(List extraFeatures) {
            m_extraFeatures = extraFeatures;
        }

        public boolean ccpSupportsOtpAlternativeDelivery() {
            return ccpSupports("OTPWAY");
        }

        public boolean ccpSupportsElig4sdsa() {
            return ccpSupports("ELIG4SDSA");
        }

        public boolean ccpSupportsB2fro() {
            return ccpSupports("B2FRO");
        }
        /**
         * Returns false when no feature list was set; otherwise it is an exact List.contains match
         * on the feature name.
         */
        public final boolean ccpSupports(String feature) {
            return !BaseUtils.isNull(m_extraFeatures) && m_extraFeatures.contains(feature);
        }

        public boolean isPwdAuthPossible() {
            // Any pwd value of 1 or more allows password auth; 0 or a negative value does not.
            return m_pwd >= 1;
        }

        public String paperUserName() { return m_paperUserName; }

        public void paperUserName(String paperUserName) {
            m_paperUserName = paperUserName;
        }

        public int pwd() { return m_pwd; }

        public int soft() {
            return m_soft;
        }

        public int version() {
            return m_version;
        }


        public boolean hasIbKeyToken() {
            return m_tokensProtocolList.contains(AuthToken.IB_KEY_ANDROID) || m_tokensProtocolList.contains(AuthToken.IB_KEY_IOS);
        }

        public AuthToken getSelectedToken() {
            // Returns the entry at m_selected; an index past the end of the list throws.
            return (AuthToken) m_tokensProtocolList.get(m_selected);
        }

        public int token() {
            return getSelectedToken().token();
        }
    }
}
