/*
 * Builds the "A"-type messages the client sends while a connection is set up and authenticated.
 * These are the first login message, a disconnect request, client auth and evidence messages, an
 * auth-complete acknowledgement and a simple auth challenge. Each static factory creates an
 * instance, appends FIX tags through add and returns it. Encryption flags fixed at construction
 * are reported back through isEncryptRequired and isNsEncryptRequired. Device statistics are
 * written as "key=value;" pairs, and in compact login mode the device identifier and OS version
 * leave the stats field and are appended to the changeable-capability tag instead.
 */
package login;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessage;
import com.connection.auth2.AuthenticationMessageReceiver;
import com.connection.auth2.AuthenticationMessageST;
import com.connection.auth2.AuthenticationMessageXYZ;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.Util;
import com.connection.connect.IDoNotNeedLoginMessage;
import com.connection.connect.ISendMessage;
import com.connection.connect.XYZauthMessage;
import com.connection.fix.FixUtils;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.KsmaCrypt;
import com.ib.utils.IbCommonUtils;

import control.AuthFlags;
import control.Control;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.UDataFlagMask;

import notify.ClientSettings;
import notify.StatusMessage;

import utils.BaseDeviceInfo;
import utils.CoreSettings;
import utils.S;
import utils.StringUtils;
import utils.VulnerabilityStats;

/**
 * Login message that is sent to the server as the first message.
 */
public class LoginMessage extends BaseMessage implements IDoNotNeedLoginMessage {
    /**
     * Static switch shared by every login built in this process. It only has an effect on daily or
     * dev builds, where it makes createLoginMessage leave out resume parameters that are present.
     */
    public static final AtomicBoolean s_simulateNoResumeParams = new AtomicBoolean(false); // for debug builds only

    /**
     * Lower-cased login name, set only by createLoginMessage; other factories leave it null.
     */
    public String m_user;
    /**
     * True only for the login message, which is the only factory that uses the one-argument
     * constructor with true.
     */
    public final boolean m_encryptionRequired;
    /**
     * Starts equal to m_encryptionRequired, but createLoginMessage may clear it while the general
     * flag stays true.
     */
    public boolean m_nsEncryptionRequired;

    /**
     * Hides this message's user name in text bound for the log; only login messages have m_user
     * set.
     */
    @Override
    public String obfuscateForLog(String f) {
        return StringUtils.obfuscateSensitiveDataForLog(f, m_user);
    }

    /**
     * Generates the login message.
     *
     * @return the login message
     */
    public static LoginMessage createLoginMessage(UserCredentials lc, long clientId, boolean competing, String deviceTag, boolean isFirstTimeUser,
                                                  String serverName, MobileAuthParams authParams, boolean forcedCompetingFromRedirect,
                                                  UDataFlagMask clientCapabilities, boolean isReadOnlyUser, Integer autoLogoutTimeSeconds,
                                                  ClientSettings statusMessageCapabilities, boolean forceLegacyFieldForPrivateLabel)
    {
        LoginMessage msg = new LoginMessage(true);

        // Competing or read-only sessions turn off ns-encryption only; isEncryptRequired still
        // reports true for them.
        if (competing || isReadOnlyUser) {
            msg.m_nsEncryptionRequired = false;
        }

        // Lower-casing means "Alice" and "alice" produce identical routing and username tags; the
        // login name passes through notNull first.
        final String user = BaseUtils.notNull(lc.loginName()).toLowerCase();
        msg.m_user = user;

        // Computed before any tag is added; in compact mode it lacks the "d=" and "s=" entries,
        // which come later from generateMovedStatsInfo.
        String statsInfo = generateStatsInfo();

        msg.addRequestId();
        // The routing name falls back to "iserver" when no server name is given.
        String conmanRoutingName = UserCredentials.conmanRoutingUserName(user, BaseUtils.isNotNull(serverName) ? serverName : "iserver");
        msg.add(FixTags.CONMAN_ROUTING.mkTag(conmanRoutingName));

        msg.add(FixTags.CLIENT_VERSION.mkTag(BaseDeviceInfo.instance().buildIdForExtSrv()));

        // Compact login sends no username tag, but the routing tag above is still built from the
        // user name.
        if (!Control.COMPACT_LOGIN) {
            msg.add(FixTags.USERNAME.mkTag(user));
            msg.add(FixTags.VERSION.mkTag(6));
        }

        // Resume parameters are only considered when the protocol bit mask is present, so a
        // session without that mask cannot resume.
        if (authParams.hasAuthProtocolBitMask()) {
            msg.add(FixTags.AUTH_PARAMS_BIT_MASK.mkTag(authParams.authProtocolBitMask()));
            final String resumeParams = authParams.serverResumeAuthParams();
            if (BaseUtils.isNotNull(resumeParams)) {
                // Both conditions are needed; on release builds the static switch is ignored.
                if (BaseDeviceInfo.instance().isDailyOrDevBuild() && s_simulateNoResumeParams.get()) {
                    S.warning("LoginMessage MOBILEPLAT-6617: simulated to don't send " +
                            "Resume Auth Parameters(Hot Reconnect)");
                } else {
                    msg.add(FixTags.JSON_PAYLOAD.mkTag(resumeParams));
                }
            }
        }

        // Sent only when the auth parameters name session tokens to keep.
        if (authParams.hasSessionTokensToKeep()) {
            msg.add(FixTags.AUTH_KEEP_SESSION_TOKENS_BIT_MASK.mkTag(authParams.sessionTokensToKeep()));
        }

        if (BaseUtils.isNotNull(authParams.shortTokenHashes())) {
            msg.add(FixTags.AUTH_PARAMS_SHORT_TOKENS.mkTag(authParams.shortTokenHashes()));
        }

        msg.add(FixTags.APP_NAME.mkTag(CoreSettings.appCommId()));

        msg.add(FixTags.STATS_INFO.mkTag(statsInfo));

        if (!Control.COMPACT_LOGIN) {
            msg.add(FixTags.DEVICE_TAG.mkTag(deviceTag));
            msg.add(FixTags.EMAIL_ADDRESS.mkTag(""));
        }

        msg.add(FixTags.COMPETING_STATE.mkTag(competing ? 1 : 0));
        msg.add(FixTags.CLIENT_ID.mkTag(clientId));
        msg.add(FixTags.FIRST_TIME_USER.mkTag(isFirstTimeUser));

        if (forcedCompetingFromRedirect) {
            msg.add(FixTags.REDIRECTED.mkTag(true));
        }

        if (Control.whiteLabeled()) {
            msg.add(FixTags.WHITE_LABELED_WB_TWS.mkTag(true));
        }

        // The capability mask is base64-streamed with a leading '$'; a null mask omits the tag
        // entirely.
        if (clientCapabilities != null) {
            final String encodedCapabilities = "$" + UDataFlagMask.toBase64Stream(clientCapabilities);
            msg.add(FixTags.CLIENT_CAPABILITIES_EXTENDED.mkTag(encodedCapabilities));
        }

        if (isReadOnlyUser) {
            msg.add(FixTags.READ_ONLY_ACCESS_MANAGEMENT.mkTag(2));
        }

        // Free and demo users never send an auto-logout timeout, even when one is given.
        if (!lc.isFreeUser() && !lc.isDemoUser() && autoLogoutTimeSeconds != null) {
            msg.add(FixTags.AUTO_LOGOUT_TIMEOUT.mkTag(autoLogoutTimeSeconds));
        }

        if (Control.instance().useSsl()) {
            msg.add(FixTags.USED_SSL.mkTag(true));
        }

        // Free users and callers without status-message settings send no changeable-capability
        // tag.
        if (!lc.isFreeUser() && statusMessageCapabilities != null) {

            StringBuilder sb = new StringBuilder();

            String capabilities = StatusMessage.capabilitiesToStream(statusMessageCapabilities);
            sb.append(capabilities);

            boolean needStringDelimiter = true;
            // Example: capabilities "X" and moved stats "d=ab12;s=14;a=33;" give the tag value
            // "X;d=ab12;s=14;a=33;".
            if (Control.COMPACT_LOGIN) {
                // appends the ';' separated device values to the capabilities
                statsInfo = generateMovedStatsInfo();
                sb.append(";");
                sb.append(statsInfo);
                needStringDelimiter = false;
            }

            if (needStringDelimiter) {
                sb.append("");
            }

            String changeableCapabilities = sb.toString();
            msg.add(FixTags.CHANGEABLE_CAPABILITY.mkTag(changeableCapabilities));
        }

        long tradingMode = (lc.isSimulatedTradingSelected()) ? 4L : 2L;
        msg.add(FixTags.USER_TRADING_MODE.mkTag(tradingMode));

        // The demo email goes out lower-cased, matching how the user name is normalized.
        final boolean isLegacyDemoUserWithEmail = UserCredentials.isLegacyDemoUserWithEmail(lc);
        if (isLegacyDemoUserWithEmail) {
            final String demoEmail = lc.demoEmail().toLowerCase();
            msg.add(FixTags.DEMO_EMAIL.mkTag(demoEmail));
        }

        if (forceLegacyFieldForPrivateLabel && BaseUtils.isNotNull("genericwb")) {
            msg.add(FixTags.PRIV_LABEL_EXT.mkTag("genericwb"));
        }

        // GDPR consent is sent only when known; null means the tag is absent.
        if (lc.gdprAllowed() != null) {
            msg.add(FixTags.GDPR_ALLOWED.mkTag(lc.gdprAllowed()));
        }

        // The version range tag is added for every login.
        msg.add(FixTags.VERSION_RANGE.mkTag(authParams.clientVersionRangeFixValue()));
        return msg;
    }

    /**
     * Notifies the server that the connection is not needed anymore.
     */
    public static LoginMessage createClientDisconnectRequest() {
        // The disconnect request carries no user or client id and uses the no-argument
        // constructor, so it is not marked for encryption.
        LoginMessage msg = new LoginMessage();
        msg.addRequestId();
        msg.add(FixTags.COMPETING_STATE.mkTag(2));
        msg.add(FixTags.VERSION.mkTag(1));
        return msg;
    }

    /**
     * Delegates with a length of 0 passed on to normalizeString.
     */
    public static void addStatsField(StringBuffer stats, String key, String value) {
        addStatsField(stats, key, value, 0);
    }

    public static void addStatsField(StringBuffer stats, String key, String value, int length) {
        // Values that BaseUtils.isNull rejects add nothing, not even the key, so the server sees
        // missing fields rather than empty ones.
        if (BaseUtils.isNull(value)) {
            return;
        }
        stats.append(key).append('=').append(FixUtils.normalizeString(value, length)).append(';');
    }

    /**
     * Appends the device identifier (prefixed with the app prefix) to the stats info.
     */
    public static void addDeviceIdentifier(StringBuffer statsInfo, BaseDeviceInfo devInfo) {
        // The device identifier and prefix are both passed through notNull before they are joined.
        String deviceId = BaseUtils.notNull(devInfo.deviceIdentifier());

        String prefix = BaseUtils.notNull(devInfo.appPrefix());

        // device identifier together with prefix is limited to 16 characters
        String truncatedDeviceId = prefix + FixUtils.normalizeString(deviceId, 16 - prefix.length());

        // When both parts end up empty, no "d=" entry is written.
        if (truncatedDeviceId.length() > 0) {
            statsInfo.append("d=").append(truncatedDeviceId).append(';');
        }
    }

    /** Generates and returns the statsInfo field */
    public static String generateStatsInfo() {
        BaseDeviceInfo devInfo = BaseDeviceInfo.instance();

        StringBuffer statsInfo = new StringBuffer();

        // In compact mode these two entries move to generateMovedStatsInfo, so they are not sent
        // twice.
        if (!Control.COMPACT_LOGIN) {
            addDeviceIdentifier(statsInfo, devInfo);
            addStatsField(statsInfo, "s", devInfo.osVersion());
        }

        addStatsField(statsInfo, "m", devInfo.macAddress());

        addStatsField(statsInfo, "u", devInfo.uid());

        // available push notification providers
        addStatsField(statsInfo, "pp", devInfo.pushNotificationProviders());

        // The "rooted" entry appears only when a vulnerability was detected.
        final VulnerabilityStats vulnerabilityStats = BaseDeviceInfo.instance().vulnerabilityStats();
        if (vulnerabilityStats != null && vulnerabilityStats.hasVulnerability()) {
            addStatsField(statsInfo, "rooted", vulnerabilityStats.reportToServer());
        }

        final String result = statsInfo.toString();

        // The stats string is logged only when extended logging is enabled.
        if (S.extLogEnabled()) {
            S.log("StatsInfo: " + result);
        }
        return result;
    }

    /**
     * Generates and returns the stats info that is appended to the changeable capabilities in compact login.
     */
    public static String generateMovedStatsInfo() {
        BaseDeviceInfo devInfo = BaseDeviceInfo.instance();

        StringBuffer statsInfo = new StringBuffer();
        // Besides the two entries that moved, this string also carries the OS API version under
        // "a", which the full stats never include.
        addDeviceIdentifier(statsInfo, devInfo);
        addStatsField(statsInfo, "s", devInfo.osVersion());
        addStatsField(statsInfo, "a", devInfo.osAPIVersion());
        return statsInfo.toString();
    }

    /**
     * Generates the client auth message (client evidence message).
     */
    public static LoginMessage createClientAuthMessage(long clientId, MobileAuthParams authParams) {
        // The raw bytes are always sent hex-encoded under AUTH_MESSAGE, whether or not they are
        // parsed below.
        byte[] authMessage = authParams.authMessage();
        LoginMessage msg = new LoginMessage();
        msg.add(FixTags.CLIENT_ID.mkTag(clientId));

        // hex encoded!
        final String authMsg = KsmaCrypt.bytesToHex(authMessage);
        msg.add(FixTags.AUTH_MESSAGE.mkTag(authMsg));

        // To decide on the publish-tokens mask, the header is stripped and the buffer extended so
        // the receiver can parse the message type. The mask is added only for an XYZ client proof
        // or an ST client response; other messages carry none.
        if (authParams.hasPublishTokens()) {
            AuthenticationMessageReceiver authMsgRec = new AuthenticationMessageReceiver(BaseLog.instance());
            byte[] shamanMessage = AuthenticationHandler.removeMsgHeader(authMessage, authMessage.length);
            shamanMessage = Util.extendForAuthHandler(shamanMessage);
            AuthenticationMessage parsedMsg = authMsgRec.fromByteArray(shamanMessage);
            if (parsedMsg instanceof AuthenticationMessageXYZ) {
                if (((AuthenticationMessageXYZ)parsedMsg).isClientProofMsg()) {
                    // request to publish tokens
                    msg.add(FixTags.AUTH_PARAMS_BIT_MASK.mkTag(authParams.publishTokens()));
                }
            }
            if (parsedMsg instanceof AuthenticationMessageST) {
                if (((AuthenticationMessageST)parsedMsg).isClientResponseMsg()) {
                    // request to publish tokens
                    msg.add(FixTags.AUTH_PARAMS_BIT_MASK.mkTag(authParams.publishTokens()));
                }
            }
        }

        return msg;
    }

    /**
     * Acknowledges the completed authentication.
     */
    public static LoginMessage createAuthCompleteAckResponse(MobileAuthParams authParams, String shortTokens) {
        LoginMessage msg = new LoginMessage();
        // The mask holds the single AUTH_COMPLETED bit and is sent as a base64 stream.
        List<Integer> authFlags = Arrays.asList(new Integer[]{AuthFlags.AUTH_COMPLETED});
        UDataFlagMask mask = UDataFlagMask.createFromBits(authFlags);
        String streamedClientFlags = UDataFlagMask.toBase64Stream(mask);
        msg.add(FixTags.AUTH_DATA_FLAG.mkTag(streamedClientFlags));

        // The publish-tokens mask is always sent here, while short tokens are added only when
        // present.
        msg.add(FixTags.AUTH_PARAMS_BIT_MASK.mkTag(authParams.publishTokens()));
        if (BaseUtils.isNotNull(shortTokens)) {
            msg.add(FixTags.AUTH_PARAMS_SHORT_TOKENS.mkTag(shortTokens));
        }
        return msg;
    }

    /**
     * Generates the XYZ Authentication Message.
     * @param evidenceBytes the evidence message bytes
     */
    public static ISendMessage createXYZauthenticationMessage(byte[] evidenceBytes) {
        // Returns a separate message type rather than a LoginMessage, so none of this class's
        // encryption flags apply.
        return new XYZauthMessage(evidenceBytes);
    }

    public LoginMessage() {
        this(false);
    }

    public LoginMessage(boolean encryptionRequired) {
        // Every message built by this class uses message type "A".
        super("A");
        m_encryptionRequired = encryptionRequired;
        m_nsEncryptionRequired = encryptionRequired;
    }

    /**
     * @return the array without its first 4 bytes
     */
    public static byte[] trimForClientServer(byte[] src) {
        // The first 4 bytes are dropped; for example, a 10-byte array yields the 6 bytes from
        // index 4 on.
        int len = src.length - 4;
        byte[] trimmed = new byte[len];
        System.arraycopy(src, 4, trimmed, 0, len);

        return trimmed;
    }

    /**
     * Creates the simple auth challenge message for server authentication.
     */
    public static LoginMessage createClientSimpleAuthChallenge(long clientId, String userName,
                                                               byte[] challengeMessage, String challengeParams, Integer sessionId)
    {
        LoginMessage msg = new LoginMessage();
        msg.add(FixTags.CLIENT_ID.mkTag(clientId));
        // The user name is sent under the SERVICE_NAME tag here, not USERNAME.
        msg.add(FixTags.SERVICE_NAME.mkTag(userName));
        if (BaseUtils.isNotNull(challengeParams)) {
            msg.add(FixTags.AUTH_PARAMS.mkTag(challengeParams));
        }

        // The challenge is hex-encoded like the client auth message; the session id tag is added
        // only when one is given.
        msg.add(FixTags.AUTH_MESSAGE.mkTag(KsmaCrypt.bytesToHex(challengeMessage)));

        if (sessionId != null) {
            msg.add(FixTags.AUTH_SESSION_ID.mkTag(sessionId));
        }
        return msg;
    }

    @Override
    public String toString() {
        final String user = FixTags.USERNAME.get(this);
        final Integer mode = FixTags.COMPETING_STATE.get(this);
        // The user name is encrypted and then masked before it appears in toString, so it can be
        // logged without exposing the raw login.
        final String encUserName = IbCommonUtils.maskUserSensitiveData(StringUtils.encryptUserFileName(user));
        return "LoginMessage" + "[username=" +  encUserName + ", competingState=" + mode + "]";
    }

    @Override
    public boolean isEncryptRequired() {
        return m_encryptionRequired;
    }

    @Override
    public boolean isNsEncryptRequired() {
        return m_nsEncryptionRequired;
    }
}
