/*
 * Collects login-flow telemetry and uploads it. Lifecycle calls add timestamped checkpoints to the
 * shared m_checkPoints list. socketOpenStart resets the list and sets the endpoint, which every
 * later checkpoint needs. A terminal call such as finish, fail or a cancel appends one last
 * checkpoint and uploads the whole list, either over the auth channel or as REST JSON, and then
 * empties it. Separately, ScreenFlags collects three flag bits plus a screen name, and
 * sendScreenTelemetryIfNeeded sends one SCREEN report once they line up.
 */
package control;

import amc.connection.LoginParameters;

import com.lannelor.shared.app.BaseClient;
import com.connection.auth2.AuthenticationHandler;
import com.connection.util.BaseError;
import com.connection.util.BaseUtils;
import com.connection.util.SynchronizedBitmask;
import com.ib.utils.BaseHttpConnection;
import com.ib.utils.IbCommonUtils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import login.UserCredentials;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseDeviceInfo;
import utils.CoreSettings;
import utils.DateFormatHelper;
import utils.NamedLogger;
import utils.S;
import utils.StringUtils;
import utils.VulnerabilityStats;

/**
 * Login telemetry
 */
public abstract class LoginTelemetryManager extends BaseTelemetryManager {

    /**
     * Shared formatter for every timestamp in the payload ("tr", "time_stamp", "login_tap_tr");
     * createStartSocketFormatter sets it to the EST5EDT zone, so times are reported in US Eastern
     * time.
     */
    public static final SimpleDateFormat s_trueTimeFormatter = createStartSocketFormatter();

    public final NamedLogger LOG;

    /**
     * Delegates to CoreSettings, so which concrete subclass is returned is decided there rather
     * than here.
     */
    public static LoginTelemetryManager getInstance() {
        return CoreSettings.provideLoginTelemetryMgr();
    }

    public LoginTelemetryManager(String className) {
        LOG = new NamedLogger(className);
    }

    /**
     * Checkpoints of the current login attempt, in insertion order. The same list object is handed
     * to the upload holder, so uploadTelemetry's cleanupCheckpoints empties the list that was just
     * serialized.
     */
    public final List m_checkPoints = new CopyOnWriteArrayList();
    /**
     * Gates the single post-login screen report; see ScreenFlags.
     */
    public final ScreenFlags m_screenFlags = new ScreenFlags();

    public String m_obfuscatedUserName;
    public String m_endPoint;
    public int m_endPointPort;
    public int m_attempt;
    public long m_startTime;
    public String m_serverFarmName;
    public String m_sessionId;
    public long m_sessionStartTime;
    /**
     * Set together with m_startTime in setCurrentTime; createData sends this one formatted as
     * "time_stamp" and m_startTime raw as "t".
     */
    public long m_timeStamp;
    /**
     * Filled by socketOpenStart, falling back to the default telemetry URL when the caller passes
     * none; uploadToRestImpl posts here first.
     */
    public String m_restApiUrl;

    public boolean m_isNewUser;
    /**
     * Zero means no tap was recorded; createData then substitutes the current time and stores it,
     * and clearOnLogout resets it to zero.
     */
    public long m_loginTapTime;
    public boolean m_isBiometry;
    public boolean m_isScreenReaderOn;
    public boolean m_isPowerSave;

    public boolean screenTelemetryAllowed() {
        return m_screenFlags.isStateSet(ScreenFlags.Flags.TELEMETRY_ALLOWED);
    }

    public void onLoginTap() {
        m_loginTapTime = System.currentTimeMillis();
    }

    /**
     * Only sets or clears the allow bit; unlike loginTelemetrySent and loginFinished it does not
     * trigger a send attempt.
     */
    public void screenTelemetryAllowed(boolean b) {
        if (b)
            m_screenFlags.setState(ScreenFlags.Flags.TELEMETRY_ALLOWED);
        else
            m_screenFlags.unsetAndReturn(ScreenFlags.Flags.TELEMETRY_ALLOWED);
    }

    /**
     * With no parameters, loginId falls back to Long.MAX_VALUE before the S.isNull check. The
     * start time is loginId divided by 1000, e.g. 1234567890123 gives 1234567890, which
     * createRestJson sends as "sstm". The resulting id, or null, is also pushed to the SSO
     * telemetry manager so both report the same session.
     */
    public final void generateSessionId(LoginParameters loginParameters) {
        long loginId = Long.MAX_VALUE;
        if (loginParameters != null)
            loginId = loginParameters.loginId();
        if (!S.isNull(loginId)) {
            m_sessionId = IbCommonUtils.generateSessionId(loginId);
            m_sessionStartTime = loginId / 1000L;
        }
        m_sessionId = !S.isNull(loginId) ? IbCommonUtils.generateSessionId(loginId) : null;
        CoreSettings.provideSsoLoginTelemetryMgr().setUserSession(m_sessionId);
    }

    /**
     * Bitmask plus screen name, all changed under the lock from SynchronizedBitmask so the name
     * and the bits are read and reset together.
     */
    public static class ScreenFlags extends SynchronizedBitmask {
        public String m_screen;

        public void screen(String screen) {
            synchronized (lock()) {
                m_screen = screen;
            }
        }

        /**
         * Returns the screen only when isStateSet reports the combined READY mask and a screen has
         * been set. In that case it resets everything with clear(false), which also drops
         * TELEMETRY_ALLOWED, so one screen goes out per cycle until the allow bit is set again.
         * The snapshot string is taken inside the lock but logged outside it.
         */
        public String getScreenForReportAndClear() {
            String res = null;
            String dbg;
            synchronized (lock()) {
                if (isStateSet(Flags.READY)) {
                    res = m_screen;
                }
                dbg = this.toString();
                if (res != null) {
                    clear(false);
                }
            }
            S.log("ScreenFlags.getScreenForReportAndClear() " + dbg);
            return res;
        }

        /**
         * Wipes the screen and every bit; the argument only decides whether TELEMETRY_ALLOWED is
         * set again right afterward.
         */
        public void clear(boolean bTelemetryAllowed) {
            synchronized (lock()) {
                m_screen = null;
                clear();
                if (bTelemetryAllowed)
                    setState(Flags.TELEMETRY_ALLOWED);
            }
        }

        @Override
        public String toString() {
            return "ScrTelemetryFlags{" +
                    "screen='" + m_screen + '\'' +
                    ", allow='" + isStateSet(Flags.TELEMETRY_ALLOWED) + '\'' +
                    ", login_sent='" + isStateSet(Flags.LOGIN_SENT) + '\'' +
                    ", login_finished='" + isStateSet(Flags.LOGIN_FINISHED) + '\'' +
                    '}';
        }

        /**
         * Bit values 1, 2 and 4; READY is their OR, 7, used as a combined mask.
         */
        private static class Flags {
            static final long TELEMETRY_ALLOWED = 1;
            static final long LOGIN_SENT = 2;
            static final long LOGIN_FINISHED = 4;
            static final long READY = TELEMETRY_ALLOWED | LOGIN_SENT | LOGIN_FINISHED;
        }
    }

    /**
     * The flag is inverted: when pre-login screen actions are enabled, the allow bit ends up
     * cleared, and otherwise it is set again.
     */
    public void clearScreenTelemetryBeforeLogin(boolean preLoginScreenActionsEnabled) {
        S.log("LoginTelemetryManager clearPostLoginData()");
        m_screenFlags.clear(!preLoginScreenActionsEnabled);
    }

    /**
     * Sets one of the three READY bits and then tries the screen report, which goes out only if
     * the other bits and a screen are already present.
     */
    public void loginTelemetrySent() {
        m_screenFlags.setState(ScreenFlags.Flags.LOGIN_SENT);
        S.log("LoginTelemetryManager loginSent!");
        sendScreenTelemetryIfNeeded();
    }

    /**
     * Same pattern as loginTelemetrySent for the LOGIN_FINISHED bit; finish calls this after
     * queuing the FINISH upload.
     */
    public void loginFinished() {
        m_screenFlags.setState(ScreenFlags.Flags.LOGIN_FINISHED);
        LOG.log("loginFinished!");
        sendScreenTelemetryIfNeeded();
    }

    public static SimpleDateFormat createStartSocketFormatter() {
        SimpleDateFormat fmt = DateFormatHelper.fullTimeFormatEngInstance();
        fmt.setTimeZone(TimeZone.getTimeZone("EST5EDT"));
        return fmt;
    }

    /**
     * Order matters here. The old checkpoints are dropped first, and endPoint must be set before
     * addCheckPointImpl, because that method ignores checkpoints while m_endPoint is null. The
     * user name is stored encrypted and decrypted again only in uploadTelemetry. Session id, start
     * time and new-user status are refreshed for each attempt.
     */
    public void socketOpenStart(final String endpoint, final int port, final int attempt, final LoginParameters loginParameters, final String restApiUrl, final boolean powerSaveMode) {
        execute(() -> {
            cleanupCheckpoints();
            final UserCredentials creds = loginParameters != null ? loginParameters.userCredentials() : null;
            setUserName(creds != null ? UserCredentials.encrypt(creds.loginName()) : null);
            m_serverFarmName = loginParameters != null ? loginParameters.farmName() : null;
            m_restApiUrl = BaseUtils.isNotNull(restApiUrl) ? restApiUrl : "https://api.telemetry.example/proxy/telemetry/noAuthAdd";
            m_isPowerSave = powerSaveMode;
            generateSessionId(loginParameters);
            endPoint(endpoint);
            m_endPointPort = port;
            m_attempt = attempt;
            serverFarmName(loginParameters != null ? loginParameters.farmName() : null);
            setCurrentTime();
            m_isNewUser = CoreSettings.isNewUser(creds);
            addCheckPointImpl(Checkpoints.SOCKET_START);
        });
    }

    /**
     * Start time and payload timestamp share one reading, so "t" and "time_stamp" describe the
     * same instant.
     */
    public void setCurrentTime() {
        m_startTime = m_timeStamp = System.currentTimeMillis();
    }

    public void socketEnd() {
        addCheckPoint(Checkpoints.SOCKET_END);
    }

    /**
     * The action is chosen outside the lambda from the concurrent flag. The checkpoint gets extra
     * keys only when it was actually recorded, and addCheckPointImpl returns null when no endpoint
     * is set.
     */
    public void loginStart(boolean concurrent, final long token, final boolean regress) {
        final String a = concurrent ? Checkpoints.LOGIN_START_CONCURRENT : Checkpoints.LOGIN_START;
        execute(() -> {
            Checkpoint chp;
            if ((chp = addCheckPointImpl(a)) != null) {
                try {
                    chp.json().put("tokens", token);
                    chp.json().put("resume", String.valueOf(regress));
                } catch (Exception ex) {
                    LOG.err("Failed", ex);
                }
            }
        });
    }

    public void loginMsgResp() {
        addCheckPoint(Checkpoints.LOGIN_MESSAGE_RESP);
    }

    /**
     * Records the same LOGIN_MESSAGE_RESP action as loginMsgResp but adds resume="true" and both
     * tokens; JSON errors are swallowed, so the checkpoint stays without them.
     */
    public void loginMsgRespOnResume(long curTokenFromResponse, long respTokenFromResponse) {
        execute(() -> {
            Checkpoint chp;
            if ((chp = addCheckPointImpl(Checkpoints.LOGIN_MESSAGE_RESP)) != null) {
                try {
                    chp.json().put("resume", String.valueOf(true));
                    chp.json().put("cur_token", curTokenFromResponse);
                    chp.json().put("resp_token", respTokenFromResponse);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * The config is split on ";" keeping empty tokens; index 3 becomes the second-factor list and
     * index 4 the token. For example "a;b;c;SMS;42" gives token 42 and second_factor_list "SMS". A
     * non-numeric fifth field is logged and leaves the token at 0.
     */
    public void authConfig(final String config) {
        execute(() -> {
            Checkpoint chp;
            if ((chp = addCheckPointImpl(Checkpoints.AUTH_CONFIG)) != null) {
                final List<String> fields = StringUtils.parseToListRespectEmptyTokens(config, ";");
                long token = 0;
                try {
                    token = Long.parseLong(fields.get(4));
                } catch (Exception e) {
                    LOG.err("Failed to parse:" + config, e);
                }
                String secondFactorList = fields.get(3);
                try {
                    chp.json().put("token", token);
                    if (BaseUtils.isNotNull(secondFactorList)) {
                        chp.json().put("second_factor_list", secondFactorList);
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    public void xyzStart() {
        addCheckPoint(Checkpoints.XYZ_START);
    }

    public void xyzEnd() {
        addCheckPoint(Checkpoints.XYZ_END);
    }

    /**
     * Records FAIL through execute and then asks for an upload that appends USER_CANCEL with
     * success false. Both requests go through execute, so they run in the order execute gives
     * them.
     */
    public void loginInterruptedByUser() {
        addCheckPoint(Checkpoints.FAIL);
        addCheckPointAndUploadTelemetry(Checkpoints.USER_CANCEL, false, "interrupted by user");
    }

    public void secondFactorStart(final String factorName) {
        execute(() -> {
            Checkpoint chp;
            if ((chp = addCheckPointImpl(Checkpoints.SECOND_FACTOR_START)) != null) {
                try {
                    chp.json().put("type", factorName);
                } catch (Exception ex) {
                }
            }
        });
    }

    public void secondFactorEnd() {
        addCheckPoint(Checkpoints.SECOND_FACTOR_END);
    }

    /**
     * Unlike loginInterruptedByUser, no FAIL checkpoint precedes the cancel entry.
     */
    public void secondSecondFactorCanceled(){
        addCheckPointAndUploadTelemetry(Checkpoints.SECOND_FACTOR_CANCEL, false, "interrupted by user");
    }

    public void xstStart() {
        addCheckPoint(Checkpoints.XST_START);
    }

    public void xstEnd() {
        addCheckPoint(Checkpoints.XST_END);
    }

    public void nsFixStart(){
        addCheckPoint(Checkpoints.NS_FIX_START);
    }

    public void columnsDescriptorStart(){
        addCheckPoint(Checkpoints.COLUMNS_DESCRIPTOR_START);
    }

    public void columnsDescriptorEnd(){
        addCheckPoint(Checkpoints.COLUMNS_DESCRIPTOR_END);
    }

    public void setGetLinksStart(){
        addCheckPoint(Checkpoints.GET_LINKS_START);
    }

    public void setGetLinksEnd(){
        addCheckPoint(Checkpoints.GET_LINKS_END);
    }

    public void downloadWlbIconStart(){
        addCheckPoint(Checkpoints.DOWNLOAD_WLB_ICON_START);
    }

    public void downloadWlbIconEnd(){
        addCheckPoint(Checkpoints.DOWNLOAD_WLB_ICON_END);
    }

    public void homePagePreloadStart(){
        addCheckPoint(Checkpoints.HOME_PAGE_PRELOAD_START);
    }

    public void homePagePreloadEnd(){
        addCheckPoint(Checkpoints.HOME_PAGE_PRELOAD_END);
    }

    /**
     * Like loginInterruptedByUser, a FAIL checkpoint is queued before the upload that appends
     * CONMAN_REDIRECT with reason "redirect".
     */
    public void conmanRedirect() {
        addCheckPoint(Checkpoints.FAIL);
        addCheckPointAndUploadTelemetry(Checkpoints.CONMAN_REDIRECT, false, "redirect");
    }

    /**
     * The only success=true upload of the full checkpoint list; afterwards LOGIN_FINISHED is set,
     * which may release the pending screen report.
     */
    public void finish() {
        addCheckPointAndUploadTelemetry(Checkpoints.FINISH, true, null);
        loginFinished();
    }

    /**
     * Stores the screen and tries to send; nothing goes out unless ScreenFlags also reports READY.
     */
    public void reportPostLoginTelemetry(String screen) {
        m_screenFlags.screen(screen);
        sendScreenTelemetryIfNeeded();
    }

    /**
     * A screen report is a separate SCREEN-type upload holding one RESPONSE checkpoint, and it
     * does not touch m_checkPoints.
     */
    public final void sendScreenTelemetryIfNeeded() {
        String scr = m_screenFlags.getScreenForReportAndClear();
        if (scr != null) {
            addCheckPointAndUploadSingle(Checkpoints.RESPONSE, scr);
        }
    }

    /**
     * Queued variant for callers outside execute; code already running inside an execute lambda
     * calls addCheckPointImpl directly.
     */
    public final void addCheckPoint(final String action) {
        execute(() -> addCheckPointImpl(action));
    }

    /**
     * Records nothing and returns null while m_endPoint is null, which is the case before
     * socketOpenStart and after clear(). A JSON failure while building the checkpoint is logged,
     * and null is returned.
     */
    public final Checkpoint addCheckPointImpl(final String action) {
        Checkpoint checkpoint = null;
        if (!BaseUtils.isNull(m_endPoint)) {
            try {
                checkpoint = new Checkpoint(action);
                m_checkPoints.add(checkpoint);
            } catch (Exception e) {
                LOG.err("Failed", e);
            }
            LOG.log("addCheckPoint:" + action);
        }
        return checkpoint;
    }

    /**
     * Builds a one-element list, so the screen report does not carry the login checkpoints.
     */
    public final void addCheckPointAndUploadSingle(final String action, final String screen) {
        execute(() -> {
            try {
                final List checkpoints = new CopyOnWriteArrayList();
                checkpoints.add(new Checkpoint(action));
                uploadTelemetry(new LoginTelemetryDataHolder()
                        .type(LoginTelemetryDataHolder.TelemetryType.SCREEN)
                        .success(true)
                        .screen(screen)
                        .checkpoints(checkpoints));
            } catch (Exception e) {
                LOG.err("Failed addCheckPointAndUploadSingle", e);
            }
            LOG.log("addCheckPointAndUploadSingle:" + action);
        });
    }

    /**
     * Uploads only when at least one checkpoint exists and an endpoint is set, which in practice
     * means socketOpenStart has recorded SOCKET_START. Otherwise the final action is not even
     * added, so repeated terminal calls after an upload do nothing.
     */
    public final void addCheckPointAndUploadTelemetry(final String action, final boolean isSuccess, final String reason) {
        execute(() -> {
            if (!m_checkPoints.isEmpty() && BaseUtils.isNotNull(m_endPoint)) {
                addCheckPointImpl(action);
                uploadTelemetry(new LoginTelemetryDataHolder()
                        .success(isSuccess)
                        .reason(reason)
                        .checkpoints(m_checkPoints));
            }
        });
    }

    /**
     * When serialization fails, nothing is sent, but the checkpoints are still cleared at the end.
     * The auth-channel path sends the data object as built. The REST path decrypts the stored name
     * and wraps the data with user and device info through createRestJson, which serializes the
     * holder a second time.
     */
    public void uploadTelemetry(LoginTelemetryDataHolder loginTelemetryDataHolder) {
        JSONObject sendMsg = null;
        try {
            sendMsg = createData(loginTelemetryDataHolder);
        } catch (Throwable ex) {
            LOG.err("Failed", ex);
        }
        if (sendMsg != null) {
            if (isReadyToSendIntoAuthChannel()) {
                final String action = loginTelemetryDataHolder.type().action();
                control().getTelemetryManager().executeTelemetryTask(action, null, sendMsg);
            } else {
                final String userName;
                try {
                    userName = UserCredentials.decrypt(m_obfuscatedUserName);
                    uploadToRestImpl(createRestJson(loginTelemetryDataHolder, userName), userName);
                } catch (JSONException ex) {
                    LOG.err("Failed to upload telemetry", ex);
                }
            }
        }
        cleanupCheckpoints();
    }

    public final void cleanupCheckpoints() {
        m_checkPoints.clear();
    }

    /**
     * Clearing the endpoint makes later checkpoints and uploads no-ops until the next
     * socketOpenStart; -1 and 0 mark no attempt and no start time.
     */
    public void clear() {
        execute(() -> {
            endPoint(null);
            m_attempt = -1;
            m_startTime = 0L;
        });
    }

    public void setUserName(String userName) {
        m_obfuscatedUserName = userName;
    }

    /**
     * Subclass transport; the two-argument overload below always passes finish=false.
     */
    public abstract void sendRestTelemetry(final JSONObject json, final String userName, final boolean finish);

    public void sendRestTelemetry(final JSONObject json, final String userName) {
        sendRestTelemetry(json, userName, false);
    }

    /**
     * "user" falls back to "noname", and "sstm" falls back to the current time in seconds. "prod"
     * is 0 for simulated or paper trading and 1 otherwise. It uses the credentials from the
     * client's current login parameters and, if they are missing, asks isPaperTrading.
     */
    public final JSONObject createRestJson(LoginTelemetryDataHolder loginTelemetryDataHolder, String userName) throws JSONException {
        final JSONObject allData = new JSONObject();
        allData.put("user", BaseUtils.isNull(userName) ? "noname" : userName);
        allData.put("sstm", !S.isNull(m_sessionStartTime) ?
                m_sessionStartTime : (System.currentTimeMillis() / 1000L));
        final JSONObject info = new JSONObject();
        LoginParameters loginParams = BaseClient.instance().loginParameters();
        UserCredentials creds = loginParams != null ? loginParams.userCredentials() : null;
        info.put("prod", ((creds != null) ? creds.isSimulatedTradingSelected() : isPaperTrading()) ? 0 : 1);
        info.put("lang", getCurrentAppLang());
        info.put("device", deviceName());
        allData.put("info", info);
        allData.put("data", createData(loginTelemetryDataHolder));
        return allData;
    }

    /**
     * Format is "<telemetry name of the app>:<prefix><device id>", with each device part passed
     * through BaseUtils.notNull.
     */
    public static String deviceName() {
        final BaseDeviceInfo di = BaseDeviceInfo.instance();
        return AppType.currentApp().nameForExternalService(AppServiceType.TELEMETRY) + ":" +
                BaseUtils.notNull(di.appPrefix()) + BaseUtils.notNull(di.deviceIdentifier());
    }

    public abstract String getCurrentAppLang();

    /**
     * Builds the "data" object shared by both transports; per-attempt fields come from the manager
     * and per-upload fields from the holder.
     */
    public final JSONObject createData(LoginTelemetryDataHolder loginTelemetryDataHolder) throws JSONException {
        final JSONObject data = new JSONObject();
        data.put("a", loginTelemetryDataHolder.type().action());
        data.put("t", String.valueOf(m_startTime));
        data.put("signal", BaseDeviceInfo.instance().networkType());
        if (BaseUtils.isNotNull(m_serverFarmName)) {
            data.put("server_name", m_serverFarmName);
        }
        if (!BaseUtils.isNull(m_sessionId)) {
            data.put("user_session", m_sessionId);
        }
        data.put("power_save", String.valueOf(m_isPowerSave));
        data.put("time_stamp", s_trueTimeFormatter.format(m_timeStamp));

        JSONObject check_point = new JSONObject();
        data.put("check_point", check_point);
        check_point.put("end_point", m_endPoint);
        // SSO payloads carry no socket port or attempt number.
        if (loginTelemetryDataHolder.type() != LoginTelemetryDataHolder.TelemetryType.SSO) {
            check_point.put("port", m_endPointPort);
            check_point.put("attempt", m_attempt);
        }
        check_point.put("pre_login_sid", preLoginSid());
        JSONObject ext_id = new JSONObject();
        ext_id.put("adid", adsDeviceId());
        check_point.put("ext_id", ext_id);
        check_point.put("success", Boolean.toString(loginTelemetryDataHolder.success()));
        if (BaseUtils.isNotNull(loginTelemetryDataHolder.reason())) {
            check_point.put("reason", loginTelemetryDataHolder.reason());
        }
        if (BaseUtils.isNotNull(loginTelemetryDataHolder.screen())) {
            check_point.put("screen", loginTelemetryDataHolder.screen());
        }
        if (BaseUtils.isNotNull(loginTelemetryDataHolder.sso())) {
            check_point.put("sso", loginTelemetryDataHolder.sso());
        }
        if (BaseUtils.isNotNull(loginTelemetryDataHolder.providerName())) {
            check_point.put("provider_name", loginTelemetryDataHolder.providerName());
        }
        addBuildVersion(check_point);
        // For LOGIN payloads only; a missing tap time is replaced by now and stored, so later
        // LOGIN payloads in the same session repeat that value.
        if (BaseUtils.equals(loginTelemetryDataHolder.type(), LoginTelemetryDataHolder.TelemetryType.LOGIN)) {
            check_point.put("new_user", m_isNewUser);
            m_loginTapTime = m_loginTapTime > 0L ? m_loginTapTime : System.currentTimeMillis();
            check_point.put("login_tap_tr", s_trueTimeFormatter.format(m_loginTapTime));
            check_point.put("is_biometry", m_isBiometry);
            check_point.put("is_screen_reader_on", m_isScreenReaderOn);
        }
        // Checkpoints are serialized in list order, each as its own JSON object with "a", "tr" and
        // any extra keys.
        if (!S.isNull(loginTelemetryDataHolder.checkpoints())) {
            final JSONArray arr = new JSONArray();
            check_point.put("list", arr);
            for (Checkpoint c : (List<Checkpoint>) loginTelemetryDataHolder.checkpoints()) {
                arr.put(c.json());
            }
        }

        VulnerabilityStats vulnerabilityStats = BaseDeviceInfo.instance().vulnerabilityStats();
        // Device-integrity details are attached only to payloads without a screen, so SCREEN
        // reports never carry them, and only the fields that are set are included.
        if (BaseUtils.isNull(loginTelemetryDataHolder.screen()) && vulnerabilityStats != null && vulnerabilityStats.hasVulnerability()) {
            JSONObject vulnerabilityCheck = new JSONObject();
            check_point.put("vulnerability", vulnerabilityCheck);
            if (vulnerabilityStats.getCrashlyticsRooted()) {
                vulnerabilityCheck.put("crashlytics_rooted", true);
            }
            String buildProp = vulnerabilityStats.getBuildProperties();
            if (BaseUtils.isNotNull(buildProp)) {
                vulnerabilityCheck.put("build_prop", buildProp);
            }
            String rootedApk = vulnerabilityStats.getRootedApkPckg();
            if (BaseUtils.isNotNull(rootedApk)) {
                vulnerabilityCheck.put("rooted_apk", rootedApk);
            }
            String suBinaries = vulnerabilityStats.getSuBinaries();
            if (BaseUtils.isNotNull(suBinaries)) {
                vulnerabilityCheck.put("su_binaries", suBinaries);
            }
        }
        return data;
    }

    public static void addBuildVersion(JSONObject jsonObject) throws JSONException {
        jsonObject.put("version", BaseDeviceInfo.instance().buildIdForExtSrv());
    }

    public void fail(final String reason) {
        addCheckPointAndUploadTelemetry(Checkpoints.FAIL, false, BaseUtils.isNotNull(reason) ? reason : "internal error");
    }

    public void fail(BaseError err) {
        fail(err != null ? err.internalText() : "internal error");
    }

    /**
     * respCode stays 0 when the connection or write throws, so any exception, and any status other
     * than exactly 200 (even 204), returns false. Response details are logged on debug builds or
     * when printBody is set, and failures are always logged.
     */
    public static boolean doHttpUpload(byte[] sendDataBytes, Map properties, String restUrl, NamedLogger log, boolean printBody) {
        boolean success = false;
        int respCode = 0;
        String respMsg;
        try (BaseHttpConnection con = BaseHttpConnection.doUploadInstance(restUrl, "POST", properties)) {
            try (OutputStream out = con.getOutputStream()) {
                out.write(sendDataBytes);
                out.flush();
                respCode = con.getResponseCode();
                respMsg = con.getResponseMessage();
                if (printBody || BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                    log.log(String.format("uploadToRestImpl:API=%s respCode=%s, respMsg=%s", restUrl, respCode, respMsg), true);
                }
                if (respCode != 200) {
                    log.err(String.format("uploadToRestImpl:FAILED , API=%s respCode=%s, respMsg=%s", restUrl, respCode, respMsg));
                }
            }
        } catch (Throwable e) {
            log.err(String.format("uploadToRestImpl:FAILED , API=%s , errorMsg=%s", restUrl, e.getMessage()), e);
        }
        success = respCode == 200;
        return success;
    }

    public void uploadToRestImpl(final JSONObject allData, final String userName) {
        uploadToRestImpl(allData, userName, false);
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count, so for a body with
     * multi-byte characters it is larger than the string length. In the debug log the plain user
     * name is swapped for its encrypted form unless logging of auth secrets is enabled.
     */
    public void uploadToRestImpl(final JSONObject allData, final String userName, boolean printBody) {
        byte[] sendDataBytes;
        sendDataBytes = allData.toString().getBytes(StandardCharsets.UTF_8);
        final Hashtable props = new Hashtable();
        props.put("Accept", "application/json");
        props.put("Content-Type", "application/json");
        props.put("User-Agent", "Mozilla/5.0");
        props.put("Content-Length", Integer.toString(sendDataBytes.length));
        String urlToSend = m_restApiUrl;
        if (printBody || BaseDeviceInfo.instance().isDailyOrDevBuild()) {
            String sendMsg = allData.toString();
            if (!AuthenticationHandler.logAuthSecrets() && BaseUtils.isNotNull(userName)) {
                String encrypted = UserCredentials.encrypt(userName);
                sendMsg = sendMsg.replace(userName, encrypted);
            }
            LOG.log(String.format("uploadToRestImpl:sendMsg=%s", sendMsg), true);
        }
        // fall back to the default endpoint when no URL is set or the upload to a custom one failed
        if (BaseUtils.isNull(urlToSend) || !doHttpUpload(sendDataBytes, props, urlToSend, LOG, printBody)
                && !S.equalsIgnoreCase(urlToSend, "https://api.telemetry.example/proxy/telemetry/noAuthAdd")) {
            urlToSend = "https://api.telemetry.example/proxy/telemetry/noAuthAdd";
            doHttpUpload(sendDataBytes, props, urlToSend, LOG, printBody);
        }
    }

    /**
     * Platform hooks that subclasses implement; preLoginSid, adsDeviceId and isPaperTrading feed
     * createData and createRestJson.
     */
    public abstract void sendIbKeyPinMessage(boolean hasPin);

    public abstract void loginClickedRest();

    public abstract void signUpButtonClickedRest();

    public abstract void promotionNotificationTappedRest(String promotionName);

    public abstract void carouselInteractedRest();

    public abstract void firebaseNewTokenRest();

    public abstract void welcomeScreenOpenedRest();

    public abstract String preLoginSid();

    public abstract String adsDeviceId();

    public abstract boolean isPaperTrading();

    public void endPoint(String endPoint) {
        m_endPoint = endPoint;
    }


    public void serverFarmName(String serverFarmName) {
        m_serverFarmName = serverFarmName;
    }


    public void sessionId(String sessionId) {
        m_sessionId = sessionId;
    }


    /**
     * One timestamped entry; the constructor fixes "a" (action) and "tr" (formatted creation
     * time), and callers add further keys through json().
     */
    public static class Checkpoint {
        public final JSONObject m_checkPoint = new JSONObject();

        /**
         * The formatter is applied at construction, so "tr" reflects when the checkpoint was
         * created, not when it was uploaded.
         */
        public Checkpoint(String action) throws JSONException {
            m_checkPoint.put("a", action);
            m_checkPoint.put("tr", s_trueTimeFormatter.format(System.currentTimeMillis()));
        }

        @Override
        public String toString() {
            return BaseUtils.notNull(m_checkPoint.toString());
        }

        public JSONObject json() {
            return m_checkPoint;
        }
    }

    /**
     * Resetting the tap time to zero makes the next LOGIN payload use a fresh fallback time
     * instead of the previous session's.
     */
    public void clearOnLogout() {
        m_isBiometry = false;
        m_loginTapTime = 0;
    }

    public void isBiometry(boolean isBiometry) {
        m_isBiometry = isBiometry;
    }

    public void isScreenReaderOn(boolean isScreenReaderOn) {
        m_isScreenReaderOn = isScreenReaderOn;
    }
}
