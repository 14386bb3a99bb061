package AlvoVik;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//@formatter:off
/**
 * This class acts as a plugin for IBKey to provide additional functionality,
 * supplying the tools for getting a second user's keys (e.g., for a different
 * app user).
 */
//@formatter:on
public class IBKeyAdduser {

    /**
     * The library instance supplies URLs, stored files, preferences and error handling for every
     * request made here.
     */
    public IBKey theIBKey;
    public IBKeyHTTPClient theIBKeyHTTPClient;
    public boolean m_returnPhoneNumbers;
    public SecondFactorType m_sftype;
    public JSONObject sf = new JSONObject();
    public SRP srp;
    /**
     * ocra accumulates state across the add-user chain: keystore fields first, then the server
     * parameters, then the activation results.
     */
    public JSONObject ocra = new JSONObject(); // Store ocra key data and later passed to phoneAuthSaveKeys()
    /**
     * This counts srpInit retries. It is reset to 0 by initialize before each run.
     */
    public int srpInitLoopCounter = 0; // Increments when srpInit recursively calls itself.
    public String m_pin;
    public String m_uuid;

    public String m_serialNo;

    /**
     * Constructor stores local reference to base class.
     *
     * @param addIBKey
     *            The instance of the IBKey library.
     */
    public IBKeyAdduser(IBKey addIBKey) {
        // A separate HTTP client is used for this second user. Its session is what the later calls
        // in the chain continue on, including the bingo image URL.
        theIBKey = addIBKey;
        theIBKeyHTTPClient = new IBKeyHTTPClient();
    }

    /**
     * Initializes the IBKey AddUser with cell phone data enabled.
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param logSecrets
     *            When extended logging is enabled, this parameter determines whether secrets are logged or not.
     * @param m_username
     *            Username to be passed on to IBKey.
     * @param m_password
     *            Password to be passed on to IBKey.
     * @param m_serverEnvironment
     *            ServerEnvironment to be passed on to IBKey.
     * @param thePlatformAccessor
     *            Provides interface to device-specific functions from platform layer.
     * @param m_returnPhoneNumbers
     *            Set to true to return the user's stored phone number(s) in the StartKeyCallback's onNoSecondFactor()
     *            parameter after a successful keys retrieval.
     * @param callback
     *            The method to be called when finished
     */
    public void initializeWithPhoneNumber(boolean // NO_UCD
            extendedLog, boolean logSecrets, String m_username, String m_password, ServerEnvironment m_serverEnvironment, IPlatformAccessor thePlatformAccessor,
            boolean m_returnPhoneNumbers, StartKeyCallback callback) {
        // The flag is set before initialize so that isUserEnabled sees it when the user needs no
        // second factor.
        this.m_returnPhoneNumbers = m_returnPhoneNumbers;
        initialize(extendedLog, logSecrets, m_username, m_password, m_serverEnvironment, thePlatformAccessor, callback);
    }

    /**
     * Initializes the IBKey AddUser. If StartKeyCallback's onNoSecondFactor() is called, the user has been retrieved
     * successfully.
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param logSecrets
     *            When extended logging is enabled, this parameter determines whether secrets are logged or not.
     * @param m_username
     *            Username to be passed on to IBKey.
     * @param m_password
     *            Password to be passed on to IBKey.
     * @param m_serverEnvironment
     *            ServerEnvironment to be passed on to IBKey.
     * @param thePlatformAccessor
     *            Provides interface to device-specific functions from platform layer.
     * @param callback
     *            The method to be called when finished
     */
    public void initialize(boolean extendedLog, // NO_UCD
            boolean logSecrets,
            final String m_username,
            final String m_password,
            final ServerEnvironment m_serverEnvironment,
            final IPlatformAccessor thePlatformAccessor,
            final StartKeyCallback callback) {
        try {
            if (extendedLog) {
                // Log level 1 marks entry into a step, 2 marks detail, 3 marks a warning and 4
                // marks a failure, as used throughout this class.
                thePlatformAccessor.onLog("IBKey AddUser", 1, "Initialize called");
            }
            if (m_serverEnvironment == null) {
                thePlatformAccessor.onLog("IBKey AddUser", 4, "initialize(): No Server Environment.");
                callback.fail(KeyCallbackError.NO_SERVER_ENVIRONMENT);
                return;
            }
            // Check the network status.
            if (!IBKeyCore.networkStatus(thePlatformAccessor, callback)) {
                return;
            }
            // An SRP object is reused only while it still holds a hash. Otherwise a fresh one is
            // built, so parameters adopted from the server by an earlier srpInit retry carry over
            // into the next initialize call.
            if (srp == null || !IBKeyCore.exists(srp.getHash())) {
                srp = new SRP(thePlatformAccessor);
            }
            // The PIN, UUID and serial number are cleared here so that values left over from a
            // previous add-user run cannot reach checkKeys or saveKeys before checkUUID or
            // readKeystore sets them again.
            m_pin = "";
            m_uuid = "";
            m_serialNo = "";
            // The init request must succeed before any SRP traffic. It reports its own failure to
            // the callback.
            if (!IBKeyCore.runInitRequest(extendedLog, "ADD_USER", thePlatformAccessor, theIBKeyHTTPClient, theIBKey, callback)) {
                return;
            }
            // The retry counter is reset after the init request and just before srpInit. This way
            // the five-try cap counts attempts for this initialize call only, not attempts left
            // over from earlier runs.
            srpInitLoopCounter = 0;
            srpInit(extendedLog, logSecrets, m_username, m_password, thePlatformAccessor, callback);
        } catch (Exception e) {
            thePlatformAccessor.onLog("IBKey AddUser", 4, "start() failed during the method chain starting with initialize() ");
            thePlatformAccessor.onLogError("IBKey AddUser", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * initializes client values for SRP Authentication and sends an httpAuth
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param logSecrets
     *            When extended logging is enabled, this parameter determines whether secrets are logged or not.
     * @param m_username
     *            Username to be passed on to IBKeyCore.
     * @param m_password
     *            Password to be passed on to IBKeyCore.
     * @param thePlatformAccessor
     *            Provides interface to device-specific functions from platform layer.
     * @param callback
     *            The method to be called when finished
     */
    public final void srpInit(boolean extendedLog, boolean logSecrets, String m_username, String m_password,
            IPlatformAccessor thePlatformAccessor, final StartKeyCallback callback) throws InterruptedException, JSONException {
        if (extendedLog) {
            thePlatformAccessor.onLog("IBKey AddUser", 1, "srpInit() called");
        }
        /* set the username and password*/
        srp.setUsername(m_username);
        srp.setPassword(m_password);
        // A new 256-bit random private value is drawn on every attempt, including retries, and A
        // is recomputed from it with the current g and N.
        srp.set_a(new BigInteger(256, new SecureRandom()));
        srp.setA(ProtocolUtilWeb.generateA(srp.get_a(), srp.getG(), srp.getN()));
        String httpAuthResponse = theIBKeyHTTPClient.httpAuth(extendedLog, logSecrets, m_username, srp.getA(), theIBKey.recoveryAuthUrl, thePlatformAccessor);
        if (extendedLog) {
            thePlatformAccessor.onLog("IBKey AddUser", 2, "httpAuthResponse: " + httpAuthResponse);
        }
        if (theIBKey.checkResponseForErrors(httpAuthResponse)) {
            KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpAuthResponse));
            thePlatformAccessor.onLog("IBKey AddUser", 4, "(additional) httpAuthResponse: " + httpAuthResponse);
            callback.fail(returnedError);
            return;
        }
        // If any of hash, N, g or proto differs from what the client holds, the server's values
        // are adopted and the whole exchange is redone with a fresh private value. A, and
        // everything derived later, depends on g and N, so continuing with the old values would
        // produce a mismatched M1.
        if (!srp.getHash().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "hash", thePlatformAccessor))
                || !srp.getN().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "N", thePlatformAccessor))
                || !srp.getG().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "g", thePlatformAccessor))
                || !srp.getProto().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "proto", thePlatformAccessor))) {
            /* something didn't match, reinitialize these values and try this again. */
            thePlatformAccessor.onLog("IBKey AddUser", 2,
                    "server values did not match with defaults, calling srpInit() again for try: " + srpInitLoopCounter);
            srp.setHash(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "hash", thePlatformAccessor));
            srp.setN(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "N", thePlatformAccessor));
            srp.setG(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "g", thePlatformAccessor));
            srp.setProto(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "proto", thePlatformAccessor));
            // The counter is raised before the limit check and the check follows the sleep. The
            // first call runs with counter 0, so at most five httpAuth requests are made. The
            // fifth mismatch raises the counter to 5 and fails with SRPINIT_LOOP_SAFEGUARD after
            // one more second of waiting.
            srpInitLoopCounter++;
            TimeUnit.SECONDS.sleep(1);
            if (srpInitLoopCounter >= 5) { /* safeguard, in case we can't get a consensus on srpInit params */
                thePlatformAccessor.onLog("IBKey AddUser", 4, "srpInit() was called too many times. Executing callback.fail()");
                callback.fail(KeyCallbackError.SRPINIT_LOOP_SAFEGUARD);
                return;
            }
            // Each retry is a recursive call and returns at once, so only the innermost call
            // continues to srpComplete.
            srpInit(extendedLog, logSecrets, m_username, m_password, thePlatformAccessor, callback);
            return;
        }
        thePlatformAccessor.onLog("IBKey AddUser", 2,
                "long passwords enabled: " + Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "lp", thePlatformAccessor)));
        // When the server reports long passwords as off ("lp" not "true"), only the first 8
        // characters are used. For example "abcdefghij" becomes "abcdefgh". This must happen
        // before srpComplete, because K and M1 are computed from the stored password.
        if (!Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "lp", thePlatformAccessor)) && (srp.getPassword().length() > 8)) {
            srp.setPassword(srp.getPassword().substring(0, 8));
        }
        // The server sends B as a hexadecimal string. A non-hex or missing value throws
        // NumberFormatException here, which initialize catches and reports as ERROR.
        srp.setB(new BigInteger(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "B", thePlatformAccessor), 16));
        srp.setSalt(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "s", thePlatformAccessor));
        srpComplete(extendedLog, logSecrets, m_username, thePlatformAccessor, callback);
    }

    /**
     * Performs the last step of SRP authentication by sending M1 and verifying the M2 value returned by the server
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param logSecrets
     *            When extended logging is enabled, this parameter determines whether secrets are logged or not.
     * @param m_username
     *            Username to be passed on to IBKeyCore.
     * @param thePlatformAccessor
     *            Provides interface to device-specific functions from platform layer.
     * @param callback
     *            The method to be called when finished
     */
    public final void srpComplete(boolean extendedLog, boolean logSecrets, String m_username, IPlatformAccessor thePlatformAccessor, StartKeyCallback callback)
            throws JSONException {
        if (extendedLog) {
            thePlatformAccessor.onLog("IBKey AddUser", 1, "srpComplete() called");
        }
        // The order is fixed: K first, then M1, then M2, because M2 is computed from both K and
        // M1. All three use the possibly truncated password.
        srp.setK(ProtocolUtilWeb.generateK(srp.getUsername(), srp.getPassword(), srp.get_a().toString(16), srp.getA(), srp.getSalt(), srp.getN(), srp.getG(),
                srp.getB().toString(16), srp.getHash()));
        srp.setM1(ProtocolUtilWeb.generateM1(srp.getUsername(), srp.getPassword(), srp.get_a().toString(16), srp.getA(), srp.getSalt(), srp.getN(), srp.getG(),
                srp.getB().toString(16), srp.getHash(), thePlatformAccessor));
        srp.setM2(ProtocolUtilWeb.generateM2(srp.getA(), srp.getK(), srp.getM1(), srp.getHash(), thePlatformAccessor));
        if (extendedLog && logSecrets) {
            thePlatformAccessor.onLog("IBKey AddUser", 2, "SRP username " + thePlatformAccessor.obfuscateForLog(srp.getUsername()));
            thePlatformAccessor.onLog("IBKey AddUser", 2, "SRP salt " + srp.getSalt());
            thePlatformAccessor.onLog("IBKey AddUser", 2, "SRP a " + srp.get_a().toString(16));
            thePlatformAccessor.onLog("IBKey AddUser", 2, "SRP A " + srp.getA());
            thePlatformAccessor.onLog("IBKey AddUser", 2, "SRP B " + srp.getB().toString(16));
            thePlatformAccessor.onLog("IBKey AddUser", 2, "SRP K " + thePlatformAccessor.obfuscateForLog(srp.getK().toString()));
            thePlatformAccessor.onLog("IBKey AddUser", 2, "SRP M1 " + srp.getM1().toString(16));
            thePlatformAccessor.onLog("IBKey AddUser", 2, "SRP M2 Client " + srp.getM2().toString(16));
        }
        // Only M1 is sent. The client's own M2 is kept to check the server's reply below.
        String completeAuthResponse = theIBKeyHTTPClient.httpCompleteAuth(extendedLog, logSecrets, srp.getM1().toString(16), theIBKey.authUrl, thePlatformAccessor);
        if (theIBKey.checkResponseForErrors(completeAuthResponse)) {
            KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(completeAuthResponse));
            thePlatformAccessor.onLog("IBKey AddUser", 4, "(additional) httpCompleteAuthResponse: " + completeAuthResponse);
            callback.fail(returnedError);
            return;
        }
        if (extendedLog) {
            thePlatformAccessor.onLog("IBKey AddUser", 2, "(additionalUser) httpCompleteAuthResponse: " + completeAuthResponse);
        }
        // The max-login flag is checked before M2, so a locked account reports MAX_LOGINS_REACHED
        // rather than an M2 failure.
        if (IBKeyHTTPClient.jsonPropExists(completeAuthResponse, "reached_max_login", thePlatformAccessor) && Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(
                completeAuthResponse, "reached_max_login", thePlatformAccessor))) {
            thePlatformAccessor.onLog("IBKey AddUser", 4, "Reached max login for " + thePlatformAccessor.obfuscateForLog(srp.getUsername())
                    + "when attempting to COMPLETEAUTH");
            callback.fail(KeyCallbackError.MAX_LOGINS_REACHED);
            return;
        }
        // The server signals a rejected M1 by returning the literal text "null" for M2, compared
        // without regard to case. This check has to come before verifyM2.
        if (IBKeyHTTPClient.jsonPropExists(completeAuthResponse, "M2", thePlatformAccessor) && IBKeyHTTPClient.getJSONValue(completeAuthResponse, "M2", thePlatformAccessor).equalsIgnoreCase("null")) {
            thePlatformAccessor.onLog("IBKey AddUser", 4, "Server rejected our M1");
            callback.fail(KeyCallbackError.M1_REJECTED);
            return;
        }
        String server_m2 = IBKeyHTTPClient.getJSONValue(completeAuthResponse, "M2", thePlatformAccessor);
        // Matching M2 proves the server derived the same key. Only after this is any second-factor
        // or user-enabled step taken.
        if (!ProtocolUtilWeb.verifyM2(server_m2, srp.getA(), srp.getK(), srp.getM1(), srp.getHash(), thePlatformAccessor)) {
            thePlatformAccessor.onLog("IBKey AddUser", 4, "verifyM2 failed, server and client M2 do not match.");
            thePlatformAccessor.onLog("IBKey AddUser", 4, "Server M2: " + server_m2);
            thePlatformAccessor.onLog("IBKey AddUser", 4, "Client M2: " + srp.getM2Padded());
            callback.fail(KeyCallbackError.CLIENT_SERVER_M2_MISMATCH);
            return;
        } else {
            thePlatformAccessor.onLog("IBKey AddUser", 2, "Server M2 verified successfully.");
            // A missing or empty sftypes list means no second factor is needed. One entry is
            // chosen automatically. Two or more are handed back to the caller, who is expected to
            // pick one through secondFactorChosen.
            if (IBKeyHTTPClient.jsonPropExists(completeAuthResponse, "sftypes", thePlatformAccessor)) {
                JSONArray sftypes = new JSONObject(completeAuthResponse).getJSONArray("sftypes");
                if (sftypes.length() == 0) {
                    isUserEnabled(extendedLog, callback, false, false, thePlatformAccessor);
                } else if (sftypes.length() == 1) {
                    if (extendedLog) {
                        thePlatformAccessor.onLog("IBKey AddUser", 2, "sftypes[0]: " + sftypes.getString(0));
                    }
                    // The raw type string is what the server and secondFactorTypeReturn use. The
                    // enum form is kept in the field for the later secondFactor call that takes no
                    // type.
                    String m_sftype = sftypes.getString(0);
                    this.m_sftype = SecondFactorType.fromString(m_sftype);
                    String httpCompleteAuth2Response = theIBKeyHTTPClient.httpCompleteAuth2(extendedLog, m_sftype, theIBKey.authUrl, thePlatformAccessor);
                    if (extendedLog) {
                        thePlatformAccessor.onLog("IBKey AddUser", 2, "(additionalUser) httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                    }
                    if (theIBKey.checkResponseForErrors(httpCompleteAuth2Response)) {
                        KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpCompleteAuth2Response));
                        thePlatformAccessor.onLog("IBKey AddUser", 4, "(additionalUser) httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                        callback.fail(returnedError);
                        return;
                    }
                    secondFactorTypeReturn(extendedLog, m_username, IBKeyHTTPClient.getJSONValue(httpCompleteAuth2Response, "challenge", thePlatformAccessor), m_sftype,
                            thePlatformAccessor, callback);
                } else {
                    thePlatformAccessor.onLog("IBKey AddUser", 2,
                            "Multiple second factor devices enabled. Calling back with list of enabled devices: " + sftypes);
                    // The list keeps the server's order. Entries are converted one by one with
                    // SecondFactorType.fromString.
                    ArrayList<SecondFactorType> sftypesList = new ArrayList<>();
                    for (int i = 0; i < sftypes.length(); i++) {
                        sftypesList.add(SecondFactorType.fromString(sftypes.getString(i)));
                    }
                    thePlatformAccessor.onLog("IBKey AddUser", 2, "Returning list of multiple second factor types.");
                    callback.onMultipleSecondFactors(sftypesList);
                }
            } else {
                isUserEnabled(extendedLog, callback, false, false, thePlatformAccessor);
            }
        }
    }

    /**
     * Checks to see if the user is enabled for the system on which it is running. Will callback error if any error
     * occurred durring request. (isSecondFactor is only not when called directly from srpComplete(), but not harmful to
     * call when called from somewhere else when the user does not required a second factor.)
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param callback
     *            The method to be called when finished
     * @param isSecondFactor
     *            true if being called after second factor authentication
     * @param fromEnroll
     *            Passed on by the caller; not used here
     * @param thePlatformAccessor
     *            Provides interface to device-specific functions from platform layer.
     */
    public final void isUserEnabled(boolean extendedLog, Object callback, boolean isSecondFactor, boolean fromEnroll, IPlatformAccessor thePlatformAccessor) {
        if (extendedLog) {
            thePlatformAccessor.onLog("IBKey AddUser", 1, "isUserEnabled called with isSecondFactor = " + isSecondFactor);
        }
        String httpUserEnabledResponse = theIBKeyHTTPClient.httpUserEnabled(extendedLog, theIBKey.os, theIBKey.mgmtUrl, thePlatformAccessor);
        if (extendedLog) {
            thePlatformAccessor.onLog("IBKey AddUser", 2, "isUserEnabled() response for platform " + theIBKey.os + ": " + httpUserEnabledResponse);
        }
        if (theIBKey.checkResponseForErrors(httpUserEnabledResponse)) {
            // Which callback type is cast depends on isSecondFactor. When false, the object must
            // be a StartKeyCallback, or the cast throws ClassCastException.
            if (!isSecondFactor) { // isUserEnabled() called from srpComplete()
                StartKeyCallback startKeyCallback = (StartKeyCallback)callback;
                KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpUserEnabledResponse));
                thePlatformAccessor.onLog("IBKey AddUser", 4, "httpUserEnabledResponse: " + httpUserEnabledResponse);
                startKeyCallback.fail(returnedError);
            } else { //isUserEnabled() called from secondFactor() after the correct challenge response has been entered
                KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpUserEnabledResponse));
                thePlatformAccessor.onLog("IBKey AddUser", 4, "(secondFactor) httpUserEnabledResponse: " + httpUserEnabledResponse);
                ((IBaseCallback)callback).fail(returnedError);
            }
            return;
        }
        String userAllowed = IBKeyHTTPClient.getJSONValue(httpUserEnabledResponse, "USER_ALLOWED", thePlatformAccessor);
        // A USER_ALLOWED value of "0" means the user is enabled. Any other value, including a
        // missing one, is treated as not allowed.
        if (userAllowed != null && userAllowed.equals("0")) {
            if (extendedLog) {
                thePlatformAccessor.onLog("IBKey AddUser", 2, "User is enabled.");
            }
            // Both instanceof checks run independently, so a callback implementing both interfaces
            // gets both notifications.
            if (callback instanceof StartKeyCallback) {
                final StartKeyCallback mcallback = (StartKeyCallback) callback;
                // With phone numbers requested, onNoSecondFactor is deferred until the cell-phone
                // lookup finishes, and a lookup failure is reported through the same start
                // callback.
                if (m_returnPhoneNumbers) {
                    getCellPhoneData(extendedLog, new SFKeyCallback() {
                        @Override
                        public void success(ArrayList phoneNumbers) {
                            mcallback.onNoSecondFactor(phoneNumbers);
                        }

                        @Override
                        public void fail(KeyCallbackError ex) {
                            mcallback.fail(ex);
                        }
                    }, thePlatformAccessor);
                } else {
                    // Without phone numbers requested, onNoSecondFactor receives null rather than
                    // an empty list.
                    mcallback.onNoSecondFactor(null); // Retrieve user setup success without needing to retrieve phone number(s) at this time
                }
            }
            if (callback instanceof BasicCallback) {
                ((BasicCallback)callback).success();
            }
        } else {
            thePlatformAccessor.onLog("IBKey AddUser", 4, "User is not enabled. USER_ALLOWED = " + userAllowed);
            if (!isSecondFactor) {
                ((StartKeyCallback)callback).fail(KeyCallbackError.USER_NOT_ALLOWED);
            } else {
                ((IBaseCallback)callback).fail(KeyCallbackError.USER_NOT_ALLOWED);
            }
        }
    }

    /**
     * Once a second factor device has been chosen, this method is called
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param logSecrets
     *            When extended logging is enabled, this parameter determines whether secrets are logged or not.
     * @param m_username
     *            Username to be passed on to IBKey.
     * @param m_sftype
     *            The chosen second factor device
     * @param thePlatformAccessor
     *            Provides interface to device-specific functions from platform layer.
     * @param callback
     *            The method to be called when finished
     */
    public void secondFactorChosen(boolean extendedLog, boolean logSecrets, String m_username, SecondFactorType m_sftype,
            IPlatformAccessor thePlatformAccessor, final StartKeyCallback callback) {
        try {
            if (extendedLog) {
                thePlatformAccessor.onLog("IBKey AddUser", 1, "secondFactorChosen() called");
            }
            this.m_sftype = m_sftype;
            // The chosen type is stored before the request, so a later secondFactor call without a
            // type uses it even if this request fails.
            String httpCompleteAuth2Response = theIBKeyHTTPClient.httpCompleteAuth2(extendedLog, m_sftype.getType(), theIBKey.authUrl, thePlatformAccessor);
            if (extendedLog) {
                thePlatformAccessor.onLog("IBKey AddUser", 2, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
            }
            if (theIBKey.checkResponseForErrors(httpCompleteAuth2Response)) {
                KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpCompleteAuth2Response));
                thePlatformAccessor.onLog("IBKey AddUser", 4, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                callback.fail(returnedError);
                return;
            }
            String challenge = IBKeyHTTPClient.getJSONValue(httpCompleteAuth2Response, "challenge", thePlatformAccessor);
            secondFactorTypeReturn(extendedLog, m_username, challenge, m_sftype.getType(), thePlatformAccessor, callback);
        } catch (Exception e) {
            thePlatformAccessor.onLog("IBKey AddUser", 4, "secondFactorChosen() hit an exception in execution");
            thePlatformAccessor.onLogError("IBKey AddUser", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * After the HTTP request is complete, the success or fail Callbacks are executed.
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param m_username
     *            Username to be passed on to IBKey.
     * @param challenge
     *            The challenge provided by the server
     * @param sftype
     *            The chosen second factor device
     * @param thePlatformAccessor
     *            Provides interface to device-specific functions from platform layer.
     * @param callback
     *            The method to be called when finished
     */
    public final void secondFactorTypeReturn(boolean extendedLog, String m_username, String challenge, String sftype, IPlatformAccessor thePlatformAccessor, // NO_UCD
            final StartKeyCallback callback) throws JSONException {
        if (extendedLog) {
            thePlatformAccessor.onLog("IBKey AddUser", 1, "secondFactorTypeReturn() called");
        }
        // HAS_DYNAMIC_AUTHENTICATOR is read for every type and passed to the matching callback as
        // a boolean. Any value other than "true" counts as false.
        String httpSecondFactorConfigResponse = theIBKeyHTTPClient.httpSecondFactorConfig(extendedLog, theIBKey.mgmtUrl, thePlatformAccessor);
        if (extendedLog) {
            thePlatformAccessor.onLog("IBKey AddUser", 2, "httpSecondFactorConfigResponse: " + httpSecondFactorConfigResponse);
        }
        if (theIBKey.checkResponseForErrors(httpSecondFactorConfigResponse)) {
            KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpSecondFactorConfigResponse));
            thePlatformAccessor.onLog("IBKey AddUser", 4, "httpSecondFactorConfigResponse: " + httpSecondFactorConfigResponse);
            callback.fail(returnedError);
            return;
        }
        String hasDynamicAuthenticator;
        hasDynamicAuthenticator = IBKeyHTTPClient.getJSONValue(
                httpSecondFactorConfigResponse, "HAS_DYNAMIC_AUTHENTICATOR", thePlatformAccessor);
        // The type and challenge are kept in sf because secondFactor later reads them back, in
        // particular to compute the type "6" response from the stored challenge.
        sf.put("sftype", sftype); // store the sf type to be used in futher steps
        sf.put("challenge", challenge); // store the challenge to be used to verify a challenge response
        // The type strings are matched without regard to case. Anything not listed here fails with
        // UNKNOWN_SECOND_FACTOR_TYPE after sf has already been updated.
        if (sftype.equalsIgnoreCase("6")) {
            thePlatformAccessor.onLog("IBKey AddUser", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for IBTK/Temp");
            callback.onSecondFactorIBTK(Boolean.parseBoolean(hasDynamicAuthenticator));
        } else if (sftype.equalsIgnoreCase("3")) { // bingo
            String bingoImgPrefix = "";
            try {
                bingoImgPrefix = IBKey.getPrefix(theIBKey.mgmtUrl);
            } catch (MalformedURLException ex) {
                thePlatformAccessor.onLogError("IBKey AddUser", "Bingo image URL parse failed.", ex);
                callback.fail(KeyCallbackError.INCOMPLETE_SERVER_RESPONSE);
                return;
            }
            if (extendedLog) {
                thePlatformAccessor.onLog("IBKey AddUser", 2, "bingoImgPrefix: " + bingoImgPrefix);
            }
            if (extendedLog) {
                thePlatformAccessor.onLog("IBKey AddUser", 2, "bingoImg challenge: " + challenge);
            }
            // The session id goes between the challenge path and its query string
            String[] bingoPredent = challenge.split("\\?");
            // The random number makes each image URL distinct from earlier ones.
            String bingoPostDent = "&USER=" + m_username + "&rand=" + String.valueOf(new SecureRandom().nextDouble());
            String bingoImageURLJSESSIONID = bingoImgPrefix + bingoPredent[0] + ";jsessionid=" + theIBKeyHTTPClient.sessionId() + "?" + bingoPredent[1] + bingoPostDent;
            callback.onSecondFactorBingo(Boolean.parseBoolean(hasDynamicAuthenticator), challenge, bingoImageURLJSESSIONID);
        } else if (sftype.equalsIgnoreCase("4.1")) { // either MobileAuth or SWTK
            thePlatformAccessor.onLog("IBKey AddUser", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SWTK/MobileAuthenticator/Silver");
            callback.onSecondFactorSWTK(Boolean.parseBoolean(hasDynamicAuthenticator));
        } else if (sftype.equalsIgnoreCase("5") || sftype.equalsIgnoreCase("5.1") || sftype.equalsIgnoreCase("5.2a")
                || sftype.equalsIgnoreCase("5.2i")) { // Types should all work the same way, retrieve the SWCR ocra app challenge
            thePlatformAccessor.onLog("IBKey AddUser", 2, "Type " + sftype + ", returning SWCR challenge: " + challenge);
            SecondFactorType chosenSF = SecondFactorType.fromString(sftype);
            callback.onSecondFactorSWCR(Boolean.parseBoolean(hasDynamicAuthenticator), challenge, chosenSF);
        } else if (sftype.equalsIgnoreCase("4.2")) {
            thePlatformAccessor.onLog("IBKey AddUser", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SMS validation");
            callback.onSecondFactorSMS(Boolean.parseBoolean(hasDynamicAuthenticator));
        } else {
            callback.fail(KeyCallbackError.UNKNOWN_SECOND_FACTOR_TYPE);
        }
    }

    /**
     * Completes 2-factor authentication once a correct type of challenge response has been entered. Performs the HTTP
     * request and executes the success or fail callbacks. The current challenge and its sftype are stored in locally in
     * this library when secondFactorChosen() is called, so there is no need to store this data in tbe application.
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param logSecrets
     *            When extended logging is enabled, this parameter determines whether secrets are logged or not.
     * @param m_username
     *            Username to be passed on to IBKey.
     * @param challengeResponse
     *            The response the server challenged with matching the sftype
     * @param isFinishPhoneAuth
     *            Passed on to isUserEnabled()
     * @param thePlatformAccessor
     *            Provides interface to device-specific functions from platform layer.
     * @param callback
     *            The method to be called when finished
     */
    public void secondFactor(boolean extendedLog, boolean logSecrets, String m_username,
            String challengeResponse, boolean isFinishPhoneAuth, IPlatformAccessor thePlatformAccessor, final BasicCallback callback) {
        // This overload uses the type stored by secondFactorChosen or srpComplete. If neither ran,
        // m_sftype is null and the call fails with ERROR.
        secondFactor(extendedLog, logSecrets, m_username, challengeResponse, m_sftype, isFinishPhoneAuth, thePlatformAccessor, callback);
    }

    /**
     * Completes 2-factor authentication once a correct type of challenge response has been entered. Performs the HTTP
     * request and executes the success or fail callbacks.
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param logSecrets
     *            When extended logging is enabled, this parameter determines whether secrets are logged or not.
     * @param m_username
     *            Username to be passed on to IBKey.
     * @param challengeResponse
     *            The response the server challenged with matching the sftype
     * @param sftype
     *            The second factor type to apply the secondFactor challenge
     * @param isFinishPhoneAuth
     *            Passed on to isUserEnabled()
     * @param thePlatformAccessor
     *            Provides interface to device-specific functions from platform layer.
     * @param callback
     *            The method to be called when finished
     */
    public void secondFactor(boolean extendedLog, boolean logSecrets,
            String m_username, String challengeResponse,
            SecondFactorType sftype, boolean isFinishPhoneAuth,
            IPlatformAccessor thePlatformAccessor, final BasicCallback callback) {
        if (extendedLog) {
            thePlatformAccessor.onLog("IBKey AddUser", 1, "secondFactor() called");
        }
        if (sftype == null) {
            thePlatformAccessor.onLog("IBKey AddUser", 4, "secondFactor() called with sftype=null");
            callback.fail(KeyCallbackError.ERROR);
            return;
        }
        try {
            // The response is stored upper-cased. For type "6" it is then replaced by an OCRA
            // value computed from the stored challenge with spaces removed, so what is sent is
            // never the typed value for that type.
            sf.put("challengeResponse", challengeResponse.toUpperCase());
            // The decision uses the type stored in sf, not the sftype argument. The argument only
            // decides the type sent to the server.
            if (sf.optString("sftype").equals("6")) { // if IBTK/Temp then require OCRA CR calculation
                if (extendedLog) {
                    thePlatformAccessor.onLog("IBKey AddUser", 2, "IBTK challenge: " + sf.getString("challenge").replaceAll(" ", "") + ", IBTK response: " + sf.getString("challengeResponse"));
                }
                sf.put("challengeResponse", CipherUtilitiesWeb.OCRAcalculateIBTK(sf.getString("challenge").replaceAll(" ", ""), sf.getString("challengeResponse")));
                if (extendedLog) {
                    thePlatformAccessor.onLog("IBKey AddUser", 2, "IBTK calculated challengeResponse: " + sf.get("challengeResponse"));
                }
            }
            String httpCompleteTwoFactResponse = theIBKeyHTTPClient.httpCompleteTwoFact(extendedLog, logSecrets, m_username, sf.getString("challengeResponse"), sftype.getType(), theIBKey.authUrl, thePlatformAccessor);
            if (extendedLog) {
                thePlatformAccessor.onLog("IBKey AddUser", 2, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
            }
            if (theIBKey.checkResponseForErrors(httpCompleteTwoFactResponse)) {
                KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpCompleteTwoFactResponse));
                thePlatformAccessor.onLog("IBKey AddUser", 4, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
                callback.fail(returnedError);
                return;
            }
            // An "auth_res" that is missing or anything other than "true" is treated as a failed
            // challenge response.
            boolean authResponse = Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpCompleteTwoFactResponse, "auth_res", thePlatformAccessor));
			if (!authResponse) {
				thePlatformAccessor.onLog("IBKey AddUser", 4, "Challenge response is invalid, auth_res is false. Error: " + IBKeyHTTPClient.getJSONValue(httpCompleteTwoFactResponse, "error", thePlatformAccessor));
				callback.fail(KeyCallbackError.SECOND_FACTOR_AUTH_FAILED);
				return;
			}
			if (extendedLog) {
				thePlatformAccessor.onLog("IBKey AddUser", 2, "Challenge response is valid. Calling isUserEnabled()");
			}
            // isUserEnabled is called with isSecondFactor true, so its error paths treat the
            // callback as the second-factor kind.
            isUserEnabled(extendedLog, callback, true, isFinishPhoneAuth, thePlatformAccessor);
        } catch (Exception e) {
            thePlatformAccessor.onLog("IBKey AddUser", 4, "secondFactor() hit an exception in execution");
            thePlatformAccessor.onLogError("IBKey AddUser", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Makes httpGetCellPhoneDataResponse request and if successful, parses response into phoneData objects and calls
     * back with them
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param callback
     *            The SFKeyCallback that is called back
     * @param thePlatformAccessor
     *            Provides interface to device-specific functions from platform layer
     */
    public void getCellPhoneData(boolean extendedLog, final SFKeyCallback callback, IPlatformAccessor thePlatformAccessor) {
        try {
            if (extendedLog) {
                thePlatformAccessor.onLog("IBKey AddUser", 1, "getCellPhoneData() called");
            }
            String response = theIBKeyHTTPClient.httpGetCellPhoneData(extendedLog, theIBKey.mgmtUrl, thePlatformAccessor);
            if (extendedLog) {
                thePlatformAccessor.onLog("IBKey AddUser", 2, "getCellPhoneData() response: " + response);
            }
            // Check if first char is '['
            if (response.charAt(0) != '[' && theIBKey.checkResponseForErrors(response)) {
                thePlatformAccessor.onLog("IBKey AddUser", 4, "getCellPhoneData() error: " + theIBKey.getResponseError(response));
                KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(response));
                thePlatformAccessor.onLog("IBKey AddUser", 4, "(secondFactor) httpCellPhoneResponse: " + response);
                callback.fail(returnedError);
                return;
            }
            // The response is a JSON array of objects with PHONE_NUM, PHONE_TYPE and COUNTRY_CD
            JSONArray responseArray = new JSONArray(response);
            PhoneData phoneData;
            ArrayList<PhoneData> phoneNumberList = new ArrayList<>();
            if (responseArray.length() > 0) {
                for (int i = 0; i < responseArray.length(); i++) {
                    // Each element is read as a string and parsed again. Missing fields become
                    // empty strings through optString.
                    JSONObject phoneNumber = new JSONObject(responseArray.getString(i));
                    phoneData = new PhoneData(phoneNumber.optString("PHONE_NUM"), PhoneType.fromString(phoneNumber.optString("PHONE_TYPE")),
                            phoneNumber.optString("COUNTRY_CD"));
                    phoneNumberList.add(phoneData);
                }
            } else {
                thePlatformAccessor.onLog("IBKey AddUser", 2, "No phone numbers listed");
            }
            // An empty list still counts as success, so the caller receives an empty list, not a
            // failure.
            callback.success(phoneNumberList);
        } catch (JSONException e) {
            thePlatformAccessor.onLogError("IBKey AddUser", "Exception", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Makes Direct HTTP SET_PHONE_DATA call given phone number, type and country code. Then parses the response and
     * calls the success or fail callback methods.
     *
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param phoneNumber
     *            Phone number
     * @param phoneType
     *            Type of phone
     * @param countryCode
     *            Country code prefix
     * @param thePlatformAccessor
     *            Provides interface to device-specific functions from platform layer
     * @param callback
     *            The PhoneSetCallback that is called back
     */
    public void sendCellPhoneData(boolean extendedLog, String phoneNumber, PhoneType phoneType, String countryCode, IPlatformAccessor thePlatformAccessor, PhoneSetCallback callback) {
        try {
            if (extendedLog) {
                thePlatformAccessor.onLog("IBKey AddUser", 1, "sendCellPhoneData() called");
            }
            String response = theIBKeyHTTPClient.httpSetPhoneData(extendedLog, phoneNumber, phoneType.name(), countryCode, theIBKey.mgmtUrl, thePlatformAccessor);
            if (extendedLog) {
                thePlatformAccessor.onLog("IBKey AddUser", 2, "sendCellPhoneData() response: " + response);
            }
            if (theIBKey.checkResponseForErrors(response)) {
                KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(response));
                thePlatformAccessor.onLog("IBKey AddUser", 4, "httpSetPhoneDataResponse: " + response);
                callback.fail(returnedError);
                return;
            }
            // A response without errors still fails unless SET_PHONE_DATA is "true".
            if (!Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(response, "SET_PHONE_DATA", thePlatformAccessor))) {
                thePlatformAccessor.onLog("IBKey AddUser", 4, "httpSetPhoneDataResponse is invalid. Failed to send cell phone data.");
                callback.fail(KeyCallbackError.PHONE_DATA_NOT_SET);
                return;
            }
            thePlatformAccessor.onLog("IBKey AddUser", 2, "sendCellPhoneData() succeeded for phone number: " + phoneNumber);
            callback.success(Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(response, "SET_PHONE_DATA", thePlatformAccessor)),
                    Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(response, "IS_VALID_PHONE", thePlatformAccessor)), IBKeyHTTPClient.getJSONValue(response, "FORMATTED_NUMBER", thePlatformAccessor));
        } catch (Exception e) {
            thePlatformAccessor.onLog("IBKey AddUser", 4, "sendCellPhoneData() hit an exception in execution");
            thePlatformAccessor.onLogError("IBKey AddUser", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Checks the UUID and activation status, then reads the keys for the given PIN and UUID.
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param addUserPin
     *            PIN
     * @param addUserUUID
     *            String UUID
     * @param theAccessor
     *            The accessor for device-specific functions such as reading keys
     * @param callback
     *            The method to be called when finished
     */
    public void checkUUID(boolean extendedLog,
            String addUserUUID, String addUserPin,
            IPlatformAccessor theAccessor, BasicCallback callback) {
        try {
            if (extendedLog) {
                theAccessor.onLog("IBKey AddUser", 1, "checkUUID() called");
            }
            FileUtils theFileUtils = theIBKey.theFileUtils;
            // The UUID status is checked before the activation status. Each helper reports its own
            // failure to the callback, so this method only returns.
            if (!IBKeyCore.uuidStatus(extendedLog, addUserUUID, theAccessor, theIBKey, theIBKey.thePreferences, callback)) {
                return;
            }
            if (!IBKeyCore.activatedStatus(extendedLog, theAccessor, theIBKey, theFileUtils, callback)) {
                return;
            }
            // The PIN and UUID are stored before checkKeys, because checkKeys and saveKeys read
            // them from these fields rather than from parameters.
            m_pin = addUserPin;
            m_uuid = addUserUUID;
            checkKeys(extendedLog, theAccessor, callback);
        } catch (Exception e) {
            theAccessor.onLog("IBKey AddUser", 4, "additionalUserFinish() checkUUID() hit an exception in execution");
            theAccessor.onLogError("IBKey AddUser", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Read keys from keystore given PIN and UUID after checking key status
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param theAccessor
     *            The accessor for device-specific functions such as reading keys
     * @param callback
     *            The method to be called when finished
     */
    public final void checkKeys(boolean extendedLog, IPlatformAccessor theAccessor, BasicCallback callback) throws JSONException {
        if (extendedLog) {
            theAccessor.onLog("IBKey AddUser", 1, "checkKeys() called");
        }
        FileUtils theFileUtils = theIBKey.theFileUtils;
        Preferences thePreferences = theIBKey.thePreferences;
        // A null result, meaning the keys could not be read for this PIN and UUID, ends the flow
        // with FAILED_TO_READ_DATA.
        JSONObject adduserKeys = PhoneAuthUtils.phoneAuthReadKeys(extendedLog, m_pin, m_uuid, theFileUtils, thePreferences, theAccessor);
        if (adduserKeys != null) {
            // Key, serial number and counter are copied into ocra. Later steps take them from
            // there: key and counter for the OCRA value, serial number for COMPLETE_SETUP_ADD, and
            // all of them for saveKeys.
            ocra.put("ocraKey", adduserKeys.get("ocraKey"));
            ocra.put("serialNo", adduserKeys.get("serialNo"));
            ocra.put("counter", adduserKeys.get("counter"));
            startOcraInitialization(extendedLog, theAccessor, callback);
        } else {
            callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
        }
    }

    /**
     * Based on PIN and UUID, reads keys from keystore and validates activation code. If activation is successful,
     * proceeds to complete OCRA initialization. If validation failed, callback.fail is executed
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param newPin
     *            PIN
     * @param newUuid
     *            String UUID
     * @param activationCode
     *            Activation code (e.g., "123456")
     * @param theAccessor
     *            The accessor for device-specific functions such as reading keys
     * @param callback
     *            The method to be called when finished
     */
    public void validate(final boolean extendedLog, String newPin, String newUuid,
            final String activationCode, final IPlatformAccessor theAccessor,
            final BasicCallback callback) {
        // The keystore is read first, filling the PIN, UUID, serial and ocra fields. Only then is
        // the activation code sent, so OCRA initialization has the key material it needs.
        readKeystore(extendedLog, newPin, newUuid, theAccessor, new BasicCallback() {
            @Override
            public void success() {
                validate(extendedLog, activationCode, theAccessor, callback);
            }

            @Override
            public void fail(KeyCallbackError ex) {
                callback.fail(ex);
            }

        });
    }

    /**
     * Given validation code, calls VALIDATE.
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param activationCode
     *            Activation code (e.g., "123456")
     * @param theAccessor
     *            The accessor for device-specific functions such as reading keys
     * @param callback
     *            The method to be called when finished
     */
    public void validate(boolean extendedLog, String activationCode,
            IPlatformAccessor theAccessor, BasicCallback callback) {
        if (extendedLog) {
            theAccessor.onLog("IBKey AddUser", 1, "validate() called");
        }
        String acValidationResponse = theIBKeyHTTPClient.httpValidateActivationCode(extendedLog, activationCode, theIBKey.mgmtUrl, theAccessor);
        if (extendedLog) {
            theAccessor.onLog("IBKey AddUser", 2, "(additional user) activation code validation response: " + acValidationResponse);
        }
        if (theIBKey.checkResponseForErrors(acValidationResponse)) {
            KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(acValidationResponse));
            theAccessor.onLog("IBKey AddUser", 4, "(additional) acValidationResponse: " + acValidationResponse);
            callback.fail(returnedError);
            return;
        }
        // Only the exact text "true" in RESULT counts as valid. Anything else fails with
        // SE_SMS_NOT_VALIDATED.
        if ("true".equals(IBKeyHTTPClient.getJSONValue(acValidationResponse, "RESULT", theAccessor))) {
            theAccessor.onLog("IBKey AddUser", 2, "Activation Code is valid");
            startOcraInitialization(extendedLog, theAccessor, callback);
        } else {
            theAccessor.onLog("IBKey AddUser", 3, "Activation Code is invalid");
            callback.fail(KeyCallbackError.SE_SMS_NOT_VALIDATED);
        }
    }

    /**
     * Starts OCRA initialization by making HTTP request to get parameters
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param theAccessor
     *            The accessor for device-specific functions such as reading keys
     * @param callback
     *            The method to be called when finished
     */
    public final void startOcraInitialization(boolean extendedLog, IPlatformAccessor theAccessor, BasicCallback callback) {
        if (extendedLog) {
            theAccessor.onLog("IBKey AddUser", 1, "startOcraInit() called");
        }
        try { // Send start call to begin OCRA initialization flow
            String httpInitialize = theIBKeyHTTPClient.httpInitialize(extendedLog, theIBKey.mgmtUrl, theAccessor);
            if (extendedLog) {
                theAccessor.onLog("IBKey AddUser", 2, "(addiitonal user) ocraInitializationResponse: " + httpInitialize);
            }
            if (theIBKey.checkResponseForErrors(httpInitialize)) {
                KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpInitialize));
                theAccessor.onLog("IBKey AddUser", 4, "(additional) ocraInitializationResponse: " + httpInitialize);
                callback.fail(returnedError);
                return;
            }
            ocra.put("algo", IBKeyHTTPClient.getJSONValue(httpInitialize, "ALGO", theAccessor));
            ocra.put("exponent", IBKeyHTTPClient.getJSONValue(httpInitialize, "EXPONENT", theAccessor));
            ocra.put("modulus", IBKeyHTTPClient.getJSONValue(httpInitialize, "MODULUS", theAccessor));
            ocra.put("hashAlgo", IBKeyHTTPClient.getJSONValue(httpInitialize, "HASH_ALGO", theAccessor));
            // Spaces are removed from the challenge before it is stored, because the question is
            // derived from this compact form.
            ocra.put("challenge", IBKeyHTTPClient.getJSONValue(httpInitialize, "CHALLENGE", theAccessor).replace(" ", ""));
            if (extendedLog) {
                theAccessor.onLog("IBKey AddUser", 2, "ocra.exponent: " + ocra.getString("exponent"));
                theAccessor.onLog("IBKey AddUser", 2, "ocra.modulus: " + ocra.getString("modulus"));
            }
            // The OCRA flow stops here if the server gives no modulus or exponent, before any
            // response is computed.
            if (ocra.getString("modulus") == null || ocra.getString("modulus").isEmpty() || ocra.getString("exponent") == null
                    || ocra.getString("exponent").isEmpty()) {
                theAccessor.onLog("IBKey AddUser", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
                callback.fail(KeyCallbackError.MISSING_MODULUS_OR_EXPONENT);
                return;
            }
            constructChallengeResponse(extendedLog, theAccessor, callback);
        } catch (JSONException | NoSuchAlgorithmException e) {
            theAccessor.onLogError("IBKey AddUser", "Exception", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Generates OCRA challenge response
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param theAccessor
     *            The accessor for device-specific functions such as reading keys
     * @param callback
     *            The method to be called when finished
     */
    public final void constructChallengeResponse(boolean extendedLog, IPlatformAccessor theAccessor, BasicCallback callback) throws NoSuchAlgorithmException, JSONException {
        if (extendedLog) {
            theAccessor.onLog("IBKey AddUser", 1, "constructChallengeResponse() called");
        }
        String question = ProtocolUtilWeb.challengeToQuestion(ocra.getString("challenge"));
        // The PIN is hashed with the algorithm the server named and upper-cased before being
        // passed to the OCRA calculation.
        String hashedPin = ProtocolUtilWeb.messageDigestMultiple(ocra.getString("hashAlgo"), new String[] { m_pin }).toUpperCase();
        // The counter is passed as lower-case hex without padding. For example, counter 26 becomes
        // "1a". The value stored by readKeystore is a string and must be numeric for getInt to
        // succeed.
        String ocraResponse = OCRAAlgorithm.generateOCRA(ocra.getString("algo"), ocra.getString("ocraKey"), Integer.toHexString(ocra.getInt("counter")), question, hashedPin, null, null);
        if (extendedLog) {
            theAccessor.onLog("IBKey AddUser", 2, "Generated OCRA response: " + ocraResponse);
        }
        sendChallengeResponse(extendedLog, ocraResponse, theAccessor, callback);
    }

    /**
     * Sends the challenge response for completing setup
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param ocraResponse
     *            OCRA response
     * @param theAccessor
     *            The accessor for device-specific functions such as reading keys
     * @param callback
     *            The method to be called when finished
     */
    public final void sendChallengeResponse(boolean extendedLog, String ocraResponse, IPlatformAccessor theAccessor, BasicCallback callback) throws JSONException {
        if (extendedLog) {
            theAccessor.onLog("IBKey AddUser", 1, "sendChallengeResponse() called");
        }
        //send challenge response with COMPLETE_SETUP_ADD
        String httpAddResponse = theIBKeyHTTPClient.httpAdd(extendedLog, IBKey.devLogs, ocraResponse, ocra.getString("serialNo"), theIBKey.mgmtUrl, theAccessor);
        if (extendedLog) {
            theAccessor.onLog("IBKey AddUser", 2, "sendChallengeResponse() COMPLETE_SETUP_ADD response: " + httpAddResponse);
        }
        if (theIBKey.checkResponseForErrors(httpAddResponse)) {
            KeyCallbackError returnedError = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpAddResponse));
            theAccessor.onLog("IBKey AddUser", 4, "httpAddResponse: " + httpAddResponse);
            callback.fail(returnedError);
            return;
        }
        ocra.put("activation_result", IBKeyHTTPClient.getJSONValue(httpAddResponse, "ACTIVATION_RESULT", theAccessor));
        ocra.put("RESULT", IBKeyHTTPClient.getJSONValue(httpAddResponse, "RESULT", theAccessor));
        // The order matters. RESULT true with ACTIVATION_RESULT false means the response was
        // accepted but activation did not happen (ACTIVATION_FAILED). RESULT false means the OCRA
        // value itself was rejected (ACTIVATION_FAILED_OCRA). Only when both are true are the keys
        // saved.
        if ((Boolean.parseBoolean(ocra.getString("RESULT"))) && (!Boolean.parseBoolean(ocra.getString("activation_result")))) {
            theAccessor.onLog("IBKey AddUser", 3, "sendChallengeResponse() could not activate, try again later");
            callback.fail(KeyCallbackError.ACTIVATION_FAILED);
            return;
        }
        if ((!Boolean.parseBoolean(ocra.getString("RESULT")))) {
            theAccessor.onLog("IBKey AddUser", 3, "sendChallengeResponse() calculation failed");
            callback.fail(KeyCallbackError.ACTIVATION_FAILED_OCRA);
            return;
        }
        saveKeys(extendedLog, ocra, theAccessor, callback);
    }

    /**
     * Saves the keys to the keystore
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param ocra
     *            The addUser's provided keys read from the keystore
     * @param theAccessor
     *            The accessor for device-specific functions such as reading keys
     * @param callback
     *            The method to be called when finished
     */
    public final void saveKeys(boolean extendedLog, JSONObject ocra, IPlatformAccessor theAccessor, BasicCallback callback) {
        if (extendedLog) {
            theAccessor.onLog("IBKey AddUser", 1, "saveKeys() called");
        }
        FileUtils theFileUtils = theIBKey.theFileUtils;
        Preferences thePreferences = theIBKey.thePreferences;
        // The keys are saved under the PIN and UUID held in the fields, set earlier by checkUUID
        // or readKeystore, together with everything accumulated in ocra.
        if (PhoneAuthUtils.phoneAuthSaveKeys(extendedLog, m_pin, m_uuid, ocra, theFileUtils, thePreferences, theAccessor)) {
            theAccessor.onLog("IBKey AddUser", 2, "Additional user's keys saved. Add user successful.");
            callback.success();
        } else {
            callback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
        }
    }

    /**
     * Given PIN and UUID, reads keystore data and executes success or fail callback
     *
     * @param extendedLog
     *            Determines if extended logging to the provided platformAccessor is enabled or not
     * @param pin
     *            PIN
     * @param uuid
     *            String UUID
     * @param theAccessor
     *            The accessor for device-specific functions such as reading keys
     * @param callback
     *            The method to be called when finished
     */
    public final void readKeystore(boolean extendedLog, String pin, String uuid, IPlatformAccessor theAccessor, BasicCallback callback) {
        try {
            JSONObject keystore = PhoneAuthUtils.phoneAuthReadKeys(extendedLog, pin, uuid, theIBKey.theFileUtils, theIBKey.thePreferences, theAccessor);
            if (keystore != null) {
                // A missing serial number, key or counter becomes an empty string rather than
                // failing the read.
                final String serialNo = keystore.optString("serialNo", "");
                m_pin = pin;
                m_uuid = uuid;
                // The serial number is kept in a field as well as in ocra.
                m_serialNo = serialNo;
                ocra.put("ocraKey", keystore.optString("ocraKey", ""));
                ocra.put("serialNo", serialNo);
                ocra.put("counter", keystore.optString("counter", ""));
                callback.success();
            } else {
                callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
            }
        } catch (JSONException e) {
            theAccessor.onLogError("IBKey AddUser", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

}
