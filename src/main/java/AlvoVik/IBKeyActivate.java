package AlvoVik;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IBKeyActivate manages the activation flow
 */
public class IBKeyActivate {
    /**
     * Supplies the auth and management URLs, platform details, preferences and file utilities, and
     * parses error responses for every step.
     */
    public IBKey theIBKey;
    /**
     * The single HTTP client is created per instance and reused by every request here; its
     * sessionId() is read when the Bingo image URL is built.
     */
    public IBKeyHTTPClient theIBKeyHTTPClient;
    /**
     * Holds the SRP session: username, password, private a, public A, server B, salt, group
     * values, and the derived K, M1 and M2. K is read again in constructChallengeResponse, so that
     * step depends on a completed srpComplete.
     */
    public SRP srp;
    /**
     * The chosen second factor: cleared in initialize, set in srpComplete when the server offers
     * exactly one type, or by secondFactorChosen, and used as the default by the shorter
     * secondFactor overload.
     */
    public SecondFactorType m_sftype;
    /**
     * secondFactorTypeReturn writes "sftype" and "challenge" here, and secondFactor adds
     * "challengeResponse" and decides on the IBTK calculation from the cached "sftype". Values
     * from an earlier run stay until they are overwritten.
     */
    public JSONObject sf = new JSONObject(); //Cached second factor values
    /**
     * startOcraInitialization fills algo, exponent, modulus, hashAlgo and challenge.
     * constructChallengeResponse adds ocraKey and counter, and sendChallengeResponseAsFirstUser
     * adds the results and serial number before the whole object is handed to saveKeysAsFirstUser.
     */
    public JSONObject ocra = new JSONObject(); //Cached OCRA values
    /**
     * Counts srpInit restarts caused by mismatched server group values. initialize resets it, and
     * the fifth mismatch ends the flow.
     */
    public int srpInitLoopCounter = 0;

    /**
     * Initialize the activation library
     */
    public IBKeyActivate(IBKey ibKey) {
        // Keeps the caller's IBKey, whose URLs, device details, preferences and file utilities are
        // read throughout the flow.
        theIBKey = ibKey;
        theIBKeyHTTPClient = new IBKeyHTTPClient();
    }

    /**
     * Start the activation process
     *
     * @param username          User's username
     * @param password          User's password
     * @param environment       Server environment
     * @param callback          Callback implementation
     */
    public void initialize(boolean devLogs, boolean devLogsVerbose, String username, String password, ServerEnvironment environment,
                           IPlatformAccessor platformAccessor, StartKeyCallback callback) {
        // Any exception thrown further down the synchronous chain (srpInit, srpComplete,
        // secondFactorTypeReturn, isUserEnabled, getCellPhoneData) ends up here and is reported as
        // KeyCallbackError.ERROR instead of propagating to the caller.
        try {
            if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "Initialize called");

            // The environment is only tested for null here. A null value fails the flow before any
            // network call is made.
            if (environment == null) {
                platformAccessor.onLog("IBKey Activate", 4, "initialize(): No Server Environment.");
                callback.fail(KeyCallbackError.NO_SERVER_ENVIRONMENT);
                return;
            }

            //Check network connection
            if (!IBKeyCore.networkStatus(platformAccessor, callback)) {
                // This method makes no fail call of its own on this path; the callback was passed
                // to networkStatus.
                return;
            }

            //Initialize SRP
            if (srp == null || !IBKeyCore.exists(srp.getHash())) {
                // A new SRP is built only when none exists or IBKeyCore.exists rejects its hash.
                // Otherwise the earlier instance is reused, including any hash, N, g and proto it
                // adopted from the server in an earlier srpInit retry.
                srp = new SRP(platformAccessor);
            }

            //Start activation flow
            m_sftype = null;
            // m_sftype is cleared first so that secondFactor cannot pick up a type from a previous
            // run. A false result from the ENABLE_USER init request stops the flow here, and the
            // callback was handed to runInitRequest.
            if (!IBKeyCore.runInitRequest(devLogs, "ENABLE_USER", platformAccessor,
                    theIBKeyHTTPClient, theIBKey, callback)) {
                return;
            }
            // Resetting the counter here makes the five-attempt limit in srpInit apply to each
            // initialize call rather than to the life of the instance.
            srpInitLoopCounter = 0;
            srpInit(devLogs, devLogsVerbose, username, password, platformAccessor, callback);
        } catch (Exception e) {
            platformAccessor.onLog("IBKey Activate", 4, "initialize() failed");
            platformAccessor.onLogError("IBKey Activate", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Start of SRP protocol; get M1 to send server
     * @param username          User's username
     * @param password          User's password
     * @param platformAccessor  Abstracted Library Resources
     * @param callback          Callback for initialize();
     */
    public final void srpInit(boolean devLogs, boolean devLogsVerbose, String username, String password,
                         IPlatformAccessor platformAccessor, StartKeyCallback callback)
            throws InterruptedException, JSONException {
        if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "srpInit() called");
        // Username and password are set again on every retry, so a password shortened by the
        // long-password rule in an earlier attempt is restored before the next one.
        srp.setUsername(username);
        srp.setPassword(password);
        // A fresh private value a is drawn on every attempt. It is a non-negative number below
        // 2^256, and because A is recomputed from it, a retry never reuses a public value.
        srp.set_a(new BigInteger(256, new SecureRandom()));

        // A is computed from a with srp's current g and N, the server's after a retry.
        srp.setA(ProtocolUtilWeb.generateA(srp.get_a(), srp.getG(), srp.getN()));

        //httpAuth
        String httpAuthResponse = theIBKeyHTTPClient.httpAuth(devLogs, devLogsVerbose, username, srp.getA(),
                theIBKey.authUrl, platformAccessor);
        if(devLogs) platformAccessor.onLog("IBKey Activate", 2, "httpAuthResponse: " + httpAuthResponse);
        // A server-side error ends the flow: the message is mapped to a KeyCallbackError and
        // reported, and no SRP values are changed.
        if(theIBKey.checkResponseForErrors(httpAuthResponse)) {
            KeyCallbackError error = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpAuthResponse));
            platformAccessor.onLog("IBKey Activate", 4, "httpAuthResponse: " + httpAuthResponse);
            callback.fail(error);
            return;
        }

        //Check response values for our values
        if (!srp.getHash().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "hash", platformAccessor))
                || !srp.getN().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "N", platformAccessor))
                || !srp.getG().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "g", platformAccessor))
                || !srp.getProto().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "proto", platformAccessor))) {
            //re-initialize
            platformAccessor.onLog("IBKey Activate", 2,
                    "server values did not match with defaults, calling srpInit() again for try: " + srpInitLoopCounter);
            // Reached when any of hash, N, g or proto differs from the local value. The server's
            // four values replace the local ones and the handshake restarts, because an A built
            // from a different group would not match the server. The local getters must return
            // non-null values for the equals calls above to work.
            srp.setHash(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "hash", platformAccessor));
            srp.setN(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "N", platformAccessor));
            srp.setG(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "g", platformAccessor));
            srp.setProto(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "proto", platformAccessor));

            //Wait one second before retrying
            srpInitLoopCounter++;
            // Worked trace: the counter goes from 0 to 1 on the first mismatch, and each later
            // mismatch adds one. When it reaches 5, the flow fails after this one-second pause, so
            // at most five httpAuth requests and five pauses occur.
            TimeUnit.SECONDS.sleep(1);
            if(srpInitLoopCounter >= 5) {
                platformAccessor.onLog("IBKey Activate", 4, "srpInit() was called too many times. Executing callback.fail()");
                callback.fail(KeyCallbackError.SRPINIT_LOOP_SAFEGUARD);
                return;
            }
            // The restart is a recursive call, so depth is bounded by the counter. The return that
            // follows keeps this frame from going on with the B and salt of a response it has just
            // discarded.
            srpInit(devLogs, devLogsVerbose, username, password, platformAccessor, callback);
            return;
        }

        // If long passwords is not enabled, then use first 8 digits of the password.
        boolean longPasswordEnabled = Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "lp", platformAccessor));
        // Any lp value other than a case-insensitive "true", including a missing one, counts as
        // disabled under Boolean.parseBoolean.
        platformAccessor.onLog("IBKey Activate", 2, "long passwords enabled: " + longPasswordEnabled);
        // Example: with lp disabled, "abcdefghij" becomes "abcdefgh", while a password of 8 or
        // fewer characters is left alone. This must happen before srpComplete, because K and M1
        // are derived from srp's password.
        if (!longPasswordEnabled) {
            if (srp.getPassword().length() > 8) {
                srp.setPassword(srp.getPassword().substring(0, 8));
            }
        }

        //Set values to variables
        srp.setB(new BigInteger(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "B", platformAccessor), 16));
        // B above is parsed as base-16 text, so a non-hex value throws NumberFormatException,
        // which reaches initialize's catch and becomes ERROR. The salt is kept as the server sent
        // it.
        srp.setSalt(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "s", platformAccessor));
        srpComplete(devLogs, devLogsVerbose, username, platformAccessor, callback);
    }

    /**
     * Compute M1 and M2 with the given B and salt, send completeauth request
     */
    public final void srpComplete(boolean devLogs, boolean devLogsVerbose, String username,
                             IPlatformAccessor platformAccessor, StartKeyCallback callback) throws JSONException {
        if (devLogs) platformAccessor.onLog("IBKey Activate", 1, "srpComplete() called");
        // The order is required: K and M1 are computed from the same inputs (credentials, a, A,
        // salt, N, g, B as hex, hash), and M2 below needs both. K stays in srp for the OCRA key
        // derivation that comes later.
        srp.setK(ProtocolUtilWeb.generateK(srp.getUsername(), srp.getPassword(),
                srp.get_a().toString(16), srp.getA(), srp.getSalt(),
                srp.getN(), srp.getG(), srp.getB().toString(16),
                srp.getHash()));

        srp.setM1(ProtocolUtilWeb.generateM1(srp.getUsername(), srp.getPassword(),
                srp.get_a().toString(16), srp.getA(), srp.getSalt(),
                srp.getN(), srp.getG(), srp.getB().toString(16),
                srp.getHash(), platformAccessor));

        // This client-side M2 is only logged on a mismatch, as its padded form. Acceptance is
        // decided by verifyM2, which works from A, K and M1 itself.
        srp.setM2(ProtocolUtilWeb.generateM2(srp.getA(), srp.getK(), srp.getM1(), srp.getHash(), platformAccessor));

        // Session secrets are written only when both logging flags are set, and a and K pass
        // through the platform's log formatter.
        if (devLogs && devLogsVerbose) {
            platformAccessor.onLog("IBKey Activate", 2, "SRP username "
                    + platformAccessor.obfuscateForLog(srp.getUsername()));
            platformAccessor.onLog("IBKey Activate", 2, "SRP salt " + srp.getSalt());
            platformAccessor.onLog("IBKey Activate", 2, "SRP a "
                    + platformAccessor.obfuscateForLog(srp.get_a().toString(16)));
            platformAccessor.onLog("IBKey Activate", 2, "SRP A " + srp.getA());
            platformAccessor.onLog("IBKey Activate", 2, "SRP B " + srp.getB().toString(16));
            platformAccessor.onLog("IBKey Activate", 2, "SRP K "
                    + platformAccessor.obfuscateForLog(srp.getK().toString()));
            platformAccessor.onLog("IBKey Activate", 2, "SRP M1 " + srp.getM1().toString(16));
            platformAccessor.onLog("IBKey Activate", 2, "SRP M2 Client " + srp.getM2().toString(16));
        }

        //httpCompleteAuth
        String httpCompleteAuthResponse = theIBKeyHTTPClient.httpCompleteAuth(devLogs, devLogsVerbose, srp.getM1().toString(16),
                theIBKey.authUrl, platformAccessor);
        // A server error ends the flow here. The response is logged in full only when devLogs is
        // set and no error was found.
        if(theIBKey.checkResponseForErrors(httpCompleteAuthResponse)) {
            KeyCallbackError error = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpCompleteAuthResponse));
            platformAccessor.onLog("IBKey Activate", 4, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            callback.fail(error);
            return;
        } else if (devLogs) {
            platformAccessor.onLog("IBKey Activate", 2, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);
        }
        // The lockout flag is checked before M2 so that too many attempts is reported as
        // MAX_LOGINS_REACHED rather than as an M2 failure.
        if(IBKeyHTTPClient.jsonPropExists(httpCompleteAuthResponse, "reached_max_login", platformAccessor) &&
                Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(
                httpCompleteAuthResponse, "reached_max_login", platformAccessor))) {
            platformAccessor.onLog("IBKey Activate", 4, "Reached max login for " +
                    platformAccessor.obfuscateForLog(srp.getUsername())
                    + "when attempting to COMPLETEAUTH");
            callback.fail(KeyCallbackError.MAX_LOGINS_REACHED);
            return;
        } else if(IBKeyHTTPClient.jsonPropExists(httpCompleteAuthResponse, "M2", platformAccessor) &&
                IBKeyHTTPClient.getJSONValue(httpCompleteAuthResponse, "M2", platformAccessor).equalsIgnoreCase("null")) {
            // The server signals a rejected M1 by returning M2 as the text "null", in any case.
            // This is tested before verifyM2 so that it maps to M1_REJECTED rather than
            // CLIENT_SERVER_M2_MISMATCH.
            platformAccessor.onLog("IBKey Activate", 4, "Server rejected our M1");
            callback.fail(KeyCallbackError.M1_REJECTED);
            return;
        }

        String serverM2 = IBKeyHTTPClient.getJSONValue(httpCompleteAuthResponse, "M2", platformAccessor);

        //Verify the received SRP HMAC against what we calculated
        if (!ProtocolUtilWeb.verifyM2(
                serverM2,
                srp.getA(), srp.getK(), srp.getM1(), srp.getHash(), platformAccessor)) {
            // A mismatch means the two sides did not derive the same session; the flow stops
            // before any second-factor request is made.
            platformAccessor.onLog("IBKey Activate", 4, "verifyM2 failed, server and client M2 do not match.");
            platformAccessor.onLog("IBKey Activate", 4, "Server M2: " + serverM2);
            platformAccessor.onLog("IBKey Activate", 4, "Client M2: " + srp.getM2Padded());

            callback.fail(KeyCallbackError.CLIENT_SERVER_M2_MISMATCH);
            return;
        }
        platformAccessor.onLog("IBKey Activate", 2, "Server M2 verified successfully.");

        //Check second factor from httpCompleteAuths response
        if(IBKeyHTTPClient.jsonPropExists(httpCompleteAuthResponse, "sftypes", platformAccessor)) {
            //object is to get properties from the response
            JSONObject responseAsJSONObject = new JSONObject(httpCompleteAuthResponse);

            //this is the array to use when getting the sftypes mapping
            JSONArray sftypes;

            //We are checking if the type of the response is an array by looking at the first character of the value (for "sftypes")
            //If the first character is the open square bracket then it's an array
            String sftypesValue = responseAsJSONObject.getString("sftypes");

            //if it's an array, retrieve the array from response
            if(sftypesValue.charAt(0) == '['){
                // Example: a value of ["4.1","6"] is taken as a two-element array, while a plain 6
                // is wrapped below into a one-element array, so both shapes reach the same length
                // switch.
                sftypes = responseAsJSONObject.getJSONArray("sftypes");
                //otherwise, create an array that just has one element
            } else {
                sftypes = new JSONArray();
                sftypes.put(responseAsJSONObject.getString("sftypes"));
            }

            // An empty list is handled like an absent sftypes field: the flow goes straight to the
            // user-enabled check with a StartKeyCallback.
            if (sftypes.length() == 0) { //If no second factors were returned
                isUserEnabled(devLogs, callback, false, false, platformAccessor); //false -> not called from secondFactor(), don't skip phone data
            } else if (sftypes.length() == 1) { //Only one second factor type returned
                if(devLogs) platformAccessor.onLog("IBKey Activate", 2, "sftypes[0]: " + sftypes.getString(0));
                String sftype = sftypes.getString(0);
                // Setting m_sftype here lets the caller later use the secondFactor overload
                // without passing a type.
                m_sftype = SecondFactorType.fromString(sftype);

                //httpCompleteAuth2
                String httpCompleteAuth2Response = theIBKeyHTTPClient.httpCompleteAuth2(devLogs, sftype,
                        theIBKey.authUrl, platformAccessor);
                if (devLogs) {
                    platformAccessor.onLog("IBKey Activate", 2, "httpCompleteAuth2Response: "
                            + httpCompleteAuth2Response);
                }

                // The error check comes after the optional log, so in dev mode a failed response
                // is logged twice.
                if(theIBKey.checkResponseForErrors(httpCompleteAuth2Response)) {
                    KeyCallbackError error = IBKey.generalErrorInterpreter(
                            theIBKey.getResponseError(httpCompleteAuth2Response));
                    platformAccessor.onLog("IBKey Activate", 4, "httpCompleteAuth2Response: "
                            + httpCompleteAuth2Response);
                    callback.fail(error);
                    return;
                }
                // The challenge from the second request is passed along unchanged, and
                // secondFactorTypeReturn caches it in sf for secondFactor.
                secondFactorTypeReturn(devLogs, username,
                        IBKeyHTTPClient.getJSONValue(httpCompleteAuth2Response, "challenge", platformAccessor),
                        sftype, platformAccessor, callback);
            } else { //Multiple second factor types enabled! Caller should make a call to secondFactorChosen().
                // No request is sent for this case. The flow pauses until the caller passes one of
                // the listed types to secondFactorChosen, which resumes at the completeauth2 step.
                platformAccessor.onLog("IBKey Activate", 2,
                            "Multiple second factor devices enabled. Calling back with list of enabled devices: "
                                    + sftypes);
                ArrayList<SecondFactorType> sfList = new ArrayList<>();
                for(int i = 0; i < sftypes.length(); i++) {
                    // Each code is converted by SecondFactorType.fromString in server order, so
                    // the list handed to the caller keeps that order.
                    sfList.add(SecondFactorType.fromString(sftypes.getString(i)));
                }
                platformAccessor.onLog("IBKey Activate", 2, "Returning list of multiple second factor types.");
                callback.onMultipleSecondFactors(sfList);
            }
        } else { //sftypes is not present in response. Proceed as if no second factors are enabled.
            // Without sftypes, the flow moves on as if no second factor were enabled.
            isUserEnabled(devLogs, callback, false, false, platformAccessor);
        }
    }

    /**
     * Check to see if the user is enabled; get phone data if not present
     *
     * @param devLogs             boolean to enable development logging, should be false in production
     * @param callbackObj       either StartKeyCallback or SFKeyCallback
     * @param isSecondFactor    If called from secondFactor(), will always be true
     */
    public final void isUserEnabled(boolean devLogs, Object callbackObj,
                               boolean isSecondFactor, boolean suppressPhoneDataRetrieval, IPlatformAccessor platformAccessor)
            throws JSONException {
        // The cast of callbackObj depends on isSecondFactor: false expects a StartKeyCallback and
        // true an SFKeyCallback, and a wrong pairing throws ClassCastException.
        // suppressPhoneDataRetrieval also casts to SFKeyCallback, so the callers in srpComplete
        // pass false for both flags.
        if(devLogs) platformAccessor.onLog(
                "IBKey Activate",
                1,
                "isUserEnabled called with isSecondFactor = " + isSecondFactor);
        // The request carries the platform name from theIBKey.os and goes to the management URL,
        // not the auth URL.
        String isUserEnabledResponse = theIBKeyHTTPClient.httpUserEnabled(devLogs, theIBKey.os, theIBKey.mgmtUrl,
                platformAccessor);
        if(devLogs) platformAccessor.onLog("IBKey Activate", 2, "isUserEnabled()" +
                " response for platform " + theIBKey.os + ": " + isUserEnabledResponse);

        // Both branches map the same server error; they differ only in which callback type
        // receives fail.
        if(theIBKey.checkResponseForErrors(isUserEnabledResponse)) {
            if (!isSecondFactor) {
                KeyCallbackError error = IBKey.generalErrorInterpreter(
                        theIBKey.getResponseError(isUserEnabledResponse));
                platformAccessor.onLog("IBKey Activate", 4, "httpUserEnabledResponse: "
                        + isUserEnabledResponse);
                StartKeyCallback callback = (StartKeyCallback) callbackObj;
                callback.fail(error);
            } else {
                KeyCallbackError error = IBKey.generalErrorInterpreter(
                        theIBKey.getResponseError(isUserEnabledResponse));
                platformAccessor.onLog("IBKey Activate", 4, "(secondFactor) httpUserEnabledResponse: "
                        + isUserEnabledResponse);
                SFKeyCallback callback = (SFKeyCallback) callbackObj;
                callback.fail(error);
            }
            return;
        }

        // A missing USER_ALLOWED (null) or any value other than the exact string "0" is treated as
        // a user who is not enabled.
        String userAllowed = IBKeyHTTPClient.getJSONValue(isUserEnabledResponse, "USER_ALLOWED", platformAccessor);
        //USER_ALLOWED will be 0 if the user is allowed='true'
        if(userAllowed != null && userAllowed.equals("0")) {
            if(devLogs) platformAccessor.onLog("IBKey Activate", 2, "User is enabled. Calling getCellPhoneData()");
            // When the caller is changing its second factor, the current phone list is not fetched
            // and success receives null instead of a list.
            if(suppressPhoneDataRetrieval) {
                //Second factor is being changed, don't fetch current phone data
                ((SFKeyCallback)callbackObj).success(null);
            } else {
                // isSecondFactor is passed through so that getCellPhoneData casts callbackObj the
                // same way.
                getCellPhoneData(devLogs, callbackObj, isSecondFactor, platformAccessor);
            }
        } else {
            // The raw USER_ALLOWED value is logged to show what the server returned when the user
            // was refused.
            platformAccessor.onLog("IBKey Activate", 4, "User is not enabled. USER_ALLOWED = " + userAllowed);
            if(!isSecondFactor) {
                ((StartKeyCallback)callbackObj).fail(KeyCallbackError.USER_NOT_ALLOWED);
            } else {
                ((SFKeyCallback)callbackObj).fail(KeyCallbackError.USER_NOT_ALLOWED);
            }
        }
    }

    /**
     * Set the value of m_sftype and handle second factor return based on response from httpCompleteAuth2
     * @param sftype
     * @param callback
     */
    @SuppressWarnings("WeakerAccess")
    public void secondFactorChosen(boolean devLogs, boolean devLogsVerbose, String username,
                                   SecondFactorType sftype, IPlatformAccessor platformAccessor,
                                   StartKeyCallback callback) {
        // Exceptions are caught here, as in initialize, because this public entry point resumes
        // the chain after onMultipleSecondFactors and must report failures through the callback.
        try {
            if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "secondFactorChosen() called");
            // Stored before the request so that the shorter secondFactor overload answers for the
            // type chosen here.
            m_sftype = sftype;
            //httpCompleteAuth2
            String httpCompleteAuth2Response = theIBKeyHTTPClient.httpCompleteAuth2(devLogs, sftype.getType(),
                    theIBKey.authUrl, platformAccessor);
            if (devLogs) {
                platformAccessor.onLog("IBKey Activate", 2, "httpCompleteAuth2Response: "
                        + httpCompleteAuth2Response);
            }

            // Follows the same sequence as the single-type branch in srpComplete: request
            // completeauth2 for the chosen type, check for errors, then dispatch the challenge.
            if(theIBKey.checkResponseForErrors(httpCompleteAuth2Response)) {
                KeyCallbackError error = IBKey.generalErrorInterpreter(
                        theIBKey.getResponseError(httpCompleteAuth2Response));
                platformAccessor.onLog("IBKey Activate", 4, "httpCompleteAuth2Response: "
                        + httpCompleteAuth2Response);

                callback.fail(error);
                return;
            }
            // The type's string code is what the server and the switch in secondFactorTypeReturn
            // compare against.
            secondFactorTypeReturn(devLogs, username, IBKeyHTTPClient.getJSONValue(
                    httpCompleteAuth2Response, "challenge", platformAccessor), sftype.getType(),
                    platformAccessor, callback);
        } catch(Exception e) {
            platformAccessor.onLog("IBKey Activate", 4, "secondFactorChosen() hit an exception in execution");
            platformAccessor.onLogError("IBKey Activate", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     *
     * @param sftype - second factor type, pass in as "type" string
     * @param challenge - string of received second factor challenge
     */
    public final void secondFactorTypeReturn(boolean devLogs, String username, String challenge,
                                        String sftype, IPlatformAccessor platformAccessor,
                                        StartKeyCallback callback) throws JSONException {
        // The configuration is fetched for every type before dispatching, because each callback
        // except the unknown-type failure receives HAS_DYNAMIC_AUTHENTICATOR as a boolean. A
        // missing value parses as false.
        if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "secondFactorTypeReturn() called");

        //Fetch second factor config to see if we have dynamic authenticator for invalid response checking
        String httpSecondFactorConfigResponse = theIBKeyHTTPClient.httpSecondFactorConfig(devLogs, theIBKey.mgmtUrl,
                platformAccessor);
        if(devLogs) platformAccessor.onLog("IBKey Activate", 2, "httpSecondFactorConfigResponse: "
                + httpSecondFactorConfigResponse);
        // A configuration error ends the flow before sf is updated, so sf keeps the values of any
        // earlier challenge.
        if(theIBKey.checkResponseForErrors(httpSecondFactorConfigResponse)) {
            KeyCallbackError error = IBKey.generalErrorInterpreter(
                    theIBKey.getResponseError(httpSecondFactorConfigResponse));
            platformAccessor.onLog("IBKey Activate", 4, "httpSecondFactorConfigResponse: "
                    + httpSecondFactorConfigResponse);

            callback.fail(error);
            return;
        }

        String hasDynamicAuthenticatorStr = IBKeyHTTPClient.getJSONValue(httpSecondFactorConfigResponse,
                "HAS_DYNAMIC_AUTHENTICATOR", platformAccessor);

        // The type and challenge are cached before dispatching, and secondFactor later reads both
        // from sf.
        sf.put("sftype", sftype);
        sf.put("challenge", challenge);

        // The type codes are compared as strings ignoring case, so "5.2A" matches the same branch
        // as "5.2a".
        if (sftype.equalsIgnoreCase("6")) {
            //IBTK
            platformAccessor.onLog("IBKey Activate", 2, "Returning hasDynamicAuthenticator (" +
                    hasDynamicAuthenticatorStr + ") for IBTK/Temp");
            callback.onSecondFactorIBTK(Boolean.parseBoolean(hasDynamicAuthenticatorStr));
        } else if (sftype.equalsIgnoreCase("3")) {
            //Bingo
            String bingoImgPrefix;
            try {
                // The image prefix is derived from the management URL. A malformed URL is reported
                // as INCOMPLETE_SERVER_RESPONSE.
                bingoImgPrefix = IBKey.getPrefix(theIBKey.mgmtUrl);
            } catch (MalformedURLException e) {
                platformAccessor.onLogError("IBKey Activate", "Bingo image URL parse failed.", e);

                callback.fail(KeyCallbackError.INCOMPLETE_SERVER_RESPONSE);
                return;
            }
            if (devLogs) platformAccessor.onLog("IBKey Activate", 2, "bingoImgPrefix: " + bingoImgPrefix);

            if (devLogs) platformAccessor.onLog("IBKey Activate", 2, "bingoImg challenge: " + challenge);

            //Build the bingo image URL from the parts of the challenge before and after '?'
            String[] imageChallengeParts = challenge.split("\\?");
            // Example: a challenge "img/x.png?id=7" with prefix P gives P +
            // "img/x.png;jsessionid=" + session + "?id=7&USER=" + username + "&rand=" + random
            // double. A challenge without '?' leaves only one part, so index 1 throws and the
            // surrounding catch reports ERROR.
            String bingoImgUrl = bingoImgPrefix + imageChallengeParts[0] + ";jsessionid="
                    + theIBKeyHTTPClient.sessionId() + "?" + imageChallengeParts[1] + "&USER=" + username + "&rand=" +
                    new SecureRandom().nextDouble();
            // The raw challenge is returned alongside the URL so the caller has both.
            callback.onSecondFactorBingo(Boolean.parseBoolean(hasDynamicAuthenticatorStr), challenge, bingoImgUrl);
        } else if (sftype.equalsIgnoreCase("4.1")) {
            //Mobile Authenticator
            platformAccessor.onLog("IBKey Activate", 2, "Returning hasDynamicAuthenticator (" +
                    hasDynamicAuthenticatorStr + ") for SWTK/MobileAuthenticator/Silver");
            callback.onSecondFactorSWTK(Boolean.parseBoolean(hasDynamicAuthenticatorStr));
        } else if (sftype.equalsIgnoreCase("5") || sftype.equalsIgnoreCase("5.1")
                || sftype.equalsIgnoreCase("5.2a") || sftype.equalsIgnoreCase("5.2i")) {
            //Soft Certificate (Legacy)
            platformAccessor.onLog("IBKey Activate", 2, "Type " + sftype +
                    ", returning SWCR challenge: " + challenge);
            // The four legacy codes share one callback, and the parsed SecondFactorType tells the
            // caller which of them was offered.
            SecondFactorType type = SecondFactorType.fromString(sftype);
            callback.onSecondFactorSWCR(Boolean.parseBoolean(hasDynamicAuthenticatorStr), challenge, type);
        } else if (sftype.equalsIgnoreCase("4.2")) {
            //SMS
            platformAccessor.onLog("IBKey Activate", 2,
                    "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticatorStr + ") for SMS validation");
            callback.onSecondFactorSMS(Boolean.parseBoolean(hasDynamicAuthenticatorStr));
        } else { //Unknown second factor type
            // Any code not matched above fails the flow, after sftype and challenge have already
            // been cached in sf.
            callback.fail(KeyCallbackError.UNKNOWN_SECOND_FACTOR_TYPE);
        }
    }

    /**
     * Send challenge response to server
     *
     * @param challengeResponse response to server challenge
     * @param skipPhoneDataRetrieval boolean, set to true if second factor is being changed
     */
    @SuppressWarnings("WeakerAccess")
    public void secondFactor(boolean devLogs, boolean devLogsVerbose,
                             String username, String challengeResponse, boolean skipPhoneDataRetrieval,
                             IPlatformAccessor platformAccessor, SFKeyCallback callback) {
        // Uses the type stored by srpComplete or secondFactorChosen. If neither has set it since
        // initialize, the null check in the full overload fails with ERROR.
        secondFactor(devLogs, devLogsVerbose, username, challengeResponse, m_sftype,
                skipPhoneDataRetrieval, platformAccessor, callback);
    }

    /**
     * Overload with an explicit type. The type goes to the server, but whether the IBTK
     * calculation runs depends on the type cached in sf, not on this argument.
     */
    @SuppressWarnings("WeakerAccess")
    public void secondFactor(boolean devLogs, boolean devLogsVerbose,
                             String username, String challengeResponse,
                             SecondFactorType sftype, boolean skipPhoneDataRetrieval,
                             IPlatformAccessor platformAccessor, SFKeyCallback callback) {
        if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "secondFactor() called");

        // A null type is rejected before sf is touched or any request is sent.
        if (sftype == null) {
            // Log an error, as this is unexpected.
            platformAccessor.onLog("IBKey Activate", 4, "secondFactor() called with sftype=null");
            callback.fail(KeyCallbackError.ERROR);
            return;
        }

        try {
            // The response is stored uppercased. A null challengeResponse throws here, and the
            // catch reports ERROR.
            sf.put("challengeResponse", challengeResponse.toUpperCase());

            //Calculate IBTK challenge response
            if (sf.optString("sftype").equals("6")) {
                if (devLogs) {
                    platformAccessor.onLog("IBKey Activate", 2, "IBTK challenge: " +
                            sf.getString("challenge").replaceAll(" ", "") +
                                    ", IBTK response: " + sf.getString("challengeResponse"));
                }
                // For IBTK, the typed value is not sent as-is: OCRAcalculateIBTK derives the value
                // that replaces it from the challenge with spaces removed (for example "12 34 56"
                // becomes "123456") and the uppercased input.
                sf.put("challengeResponse", CipherUtilitiesWeb.OCRAcalculateIBTK(
                        sf.getString("challenge").replaceAll(" ", ""),
                        sf.getString("challengeResponse")));
                if (devLogs) {
                    platformAccessor.onLog("IBKey Activate", 2, "IBTK calculated challengeResponse: " + sf.get("challengeResponse"));
                }
            }

            //httpCompleteTwoFact
            String httpCompleteTwoFactResponse = theIBKeyHTTPClient.httpCompleteTwoFact(devLogs, devLogsVerbose, username,
                    sf.getString("challengeResponse"), sftype.getType(), theIBKey.authUrl, platformAccessor);
            // The response is logged before the error check, so failed responses appear twice when
            // devLogs is set.
            if(devLogs) platformAccessor.onLog("IBKey Activate", 2, "httpCompleteTwoFactResponse: "
                    + httpCompleteTwoFactResponse);
            if(theIBKey.checkResponseForErrors(httpCompleteTwoFactResponse)) {
                KeyCallbackError error = IBKey.generalErrorInterpreter(
                        theIBKey.getResponseError(httpCompleteTwoFactResponse));
                platformAccessor.onLog("IBKey Activate", 4, "httpCompleteTwoFactResponse: "
                        + httpCompleteTwoFactResponse);
                callback.fail(error);
                return;
            }

            // Only an auth_res of "true" passes; a false or missing value fails with
            // SECOND_FACTOR_AUTH_FAILED and logs the server's error field.
            boolean authRes = Boolean.parseBoolean(
                    IBKeyHTTPClient.getJSONValue(httpCompleteTwoFactResponse, "auth_res", platformAccessor));
            if (!authRes) {
                platformAccessor.onLog("IBKey Activate", 4,
                        "Challenge response is invalid, auth_res is false. Error: "
                                + IBKeyHTTPClient.getJSONValue(httpCompleteTwoFactResponse, "error", platformAccessor));
                callback.fail(KeyCallbackError.SECOND_FACTOR_AUTH_FAILED);
                return;
            }

            if (devLogs) platformAccessor.onLog("IBKey Activate", 2,
                    "Challenge response is valid. Calling isUserEnabled()");
            // isSecondFactor is true, so isUserEnabled reports to this SFKeyCallback and honors
            // skipPhoneDataRetrieval.
            isUserEnabled(devLogs, callback, true, skipPhoneDataRetrieval, platformAccessor);
        } catch(Exception e) {
            platformAccessor.onLog("IBKey Activate", 4, "secondFactor() hit an exception in execution");
            platformAccessor.onLogError("IBKey Activate", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Retrieve existing cell phone data from the server
     */
    public final void getCellPhoneData(boolean devLogs, Object callbackObj, boolean isSecondFactor,
                                  IPlatformAccessor platformAccessor) throws JSONException {
        // Shares the Object callback convention of isUserEnabled: isSecondFactor picks between
        // StartKeyCallback and SFKeyCallback.
        if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "getCellPhoneData() called");
        //httpGetCellPhoneData
        String httpCellPhoneResponse = theIBKeyHTTPClient.httpGetCellPhoneData(devLogs,
                theIBKey.mgmtUrl, platformAccessor);
        if(devLogs) platformAccessor.onLog("IBKey Activate", 2,
                "getCellPhoneData() response: " + httpCellPhoneResponse);
        // A successful reply is a JSON array, so the error check runs only when the body does not
        // start with '['. This keeps an array from being passed to checkResponseForErrors.
        if(httpCellPhoneResponse.charAt(0) != '[' &&
                theIBKey.checkResponseForErrors(httpCellPhoneResponse)) {
            platformAccessor.onLog("IBKey Activate", 4, "getCellPhoneData() error: "
                    + theIBKey.getResponseError(httpCellPhoneResponse));
            if(!isSecondFactor) {
                KeyCallbackError error = IBKey.generalErrorInterpreter(
                        theIBKey.getResponseError(httpCellPhoneResponse));
                platformAccessor.onLog("IBKey Activate", 4, "httpCellPhoneResponse: "
                        + httpCellPhoneResponse);
                StartKeyCallback callback = (StartKeyCallback) callbackObj;
                callback.fail(error);
            } else {
                KeyCallbackError error = IBKey.generalErrorInterpreter(
                        theIBKey.getResponseError(httpCellPhoneResponse));
                platformAccessor.onLog("IBKey Activate", 4, "(secondFactor) httpCellPhoneResponse: "
                        + httpCellPhoneResponse);
                SFKeyCallback callback = (SFKeyCallback) callbackObj;
                callback.fail(error);
            }
            return;
        }
        // Both branches parse the list the same way and differ only in the callback:
        // onNoSecondFactor during the initialize flow, success after a second factor.
        if(!isSecondFactor) {
            StartKeyCallback callback = (StartKeyCallback) callbackObj;
            JSONArray phoneArray = new JSONArray(httpCellPhoneResponse);
            ArrayList<PhoneData> phoneNumbers = new ArrayList<>();
            if (phoneArray.length() > 0) {
                for(int i = 0; i < phoneArray.length(); i++) {
                    // Each element is read through getString and parsed as its own JSONObject.
                    // Missing PHONE_NUM, PHONE_TYPE or COUNTRY_CD fields become empty strings
                    // through optString.
                    JSONObject phone = new JSONObject(phoneArray.getString(i));
                    phoneNumbers.add(new PhoneData(phone.optString("PHONE_NUM"),
                            PhoneType.fromString(phone.optString("PHONE_TYPE")),
                            phone.optString("COUNTRY_CD")));
                }
            } else {
                // An empty array is not a failure; the callback still receives an empty list.
                platformAccessor.onLog("IBKey Activate", 2, "No phone numbers listed");
            }
            // This message is logged even when the list is empty.
            platformAccessor.onLog("IBKey Activate", 2, "No existing second factors, returning phone numbers.");
            callback.onNoSecondFactor(phoneNumbers);
        } else {
            SFKeyCallback callback = (SFKeyCallback) callbackObj;
            JSONArray phoneArray = new JSONArray(httpCellPhoneResponse);
            ArrayList<PhoneData> phoneNumbers = new ArrayList<>();
            if(phoneArray.length() > 0) {
                for(int i = 0; i < phoneArray.length(); i++) {
                    JSONObject phone = new JSONObject(phoneArray.getString(i));
                    phoneNumbers.add(new PhoneData(phone.optString("PHONE_NUM"),
                            PhoneType.fromString(phone.optString("PHONE_TYPE")),
                            phone.optString("COUNTRY_CD")));
                }
            } else {
                platformAccessor.onLog("IBKey Activate", 2, "No phone numbers listed");
            }
            // For an SFKeyCallback this is a non-null list, possibly empty. Only isUserEnabled
            // with suppressed retrieval passes null to success.
            callback.success(phoneNumbers);
        }
    }

    /**
     * Sends phone data to the server
     *
     * @param number       phone number
     * @param phoneType    phone type
     * @param countryCode  country code
     * @param callback     Callback for sendCellPhoneData()
     */
    @SuppressWarnings("WeakerAccess")
    public void sendCellPhoneData(boolean devLogs, String number, PhoneType phoneType, String countryCode,
                                  IPlatformAccessor platformAccessor, PhoneSetCallback callback) {
        try {
            // Independent of the second-factor state; it needs only the management URL and the
            // HTTP client's session.
            if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "sendCellPhoneData() called");
            //httpSetPhoneData
            String httpSetPhoneDataResponse = theIBKeyHTTPClient.httpSetPhoneData(devLogs, number, phoneType.name(),
                    countryCode, theIBKey.mgmtUrl, platformAccessor);
            if(devLogs) platformAccessor.onLog("IBKey Activate", 2,
                    "sendCellPhoneData() response: " + httpSetPhoneDataResponse);
            if(theIBKey.checkResponseForErrors(httpSetPhoneDataResponse)) {
                KeyCallbackError error = IBKey.generalErrorInterpreter(
                        theIBKey.getResponseError(httpSetPhoneDataResponse));
                platformAccessor.onLog("IBKey Activate", 4, "httpSetPhoneDataResponse: "
                        + httpSetPhoneDataResponse);
                callback.fail(error);
                return;
            }

            // SET_PHONE_DATA must parse as true; any other value fails with PHONE_DATA_NOT_SET.
            boolean setPhoneData = Boolean.parseBoolean(
                    IBKeyHTTPClient.getJSONValue(httpSetPhoneDataResponse, "SET_PHONE_DATA", platformAccessor));
            if (!setPhoneData) {
                platformAccessor.onLog("IBKey Activate", 4,
                        "httpSetPhoneDataResponse is invalid. Failed to send cell phone data.");
                callback.fail(KeyCallbackError.PHONE_DATA_NOT_SET);
                return;
            }

            platformAccessor.onLog("IBKey Activate", 2, "sendCellPhoneData() succeeded for phone number: " + number);
            // The first argument is true on every path that reaches this line, because of the
            // check above. IS_VALID_PHONE and FORMATTED_NUMBER are passed through as the server
            // sent them.
            callback.success(Boolean.parseBoolean(
                    IBKeyHTTPClient.getJSONValue(httpSetPhoneDataResponse, "SET_PHONE_DATA", platformAccessor)),
                    Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpSetPhoneDataResponse,
                            "IS_VALID_PHONE", platformAccessor)),
                    IBKeyHTTPClient.getJSONValue(httpSetPhoneDataResponse, "FORMATTED_NUMBER", platformAccessor));
        } catch (Exception e) {
            platformAccessor.onLog("IBKey Activate", 4, "sendCellPhoneData() hit an exception in execution");
            platformAccessor.onLogError("IBKey Activate", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Entry to the key-activation leg, which needs a completed SRP exchange on this instance
     * because K is used later. The log call has its own try so that a logging failure also ends in
     * fail.
     */
    @SuppressWarnings("unused")
    public void checkUUID(boolean devLogs, String username, String uuid, String activationCode,
                          IPlatformAccessor platformAccessor, BasicCallback callback) {
        if(devLogs) {
            try { platformAccessor.onLog("IBKey Activate", 1, "checkUUID() called"); }
            catch (Exception e) {
                platformAccessor.onLog("IBKey Activate", 4, "activateFinish() hit an exception in execution");
                platformAccessor.onLogError("IBKey Activate", "Exception: ", e);
                callback.fail(KeyCallbackError.ERROR);
                return;
            }
        }

        try {
            // The same Preferences object is passed down the chain to saveKeysAsFirstUser, where
            // the activation flag is stored.
            Preferences preferences = theIBKey.thePreferences;
            // Only a true result continues to checkKeys. On false, no callback call is made here;
            // the callback was handed to uuidStatus.
            if (IBKeyCore.uuidStatus(devLogs, uuid, platformAccessor, theIBKey, preferences, callback)) {
                platformAccessor.onLog("IBKey Activate", 2, "UUID not changed, proceeding to call checkKeys()");
                checkKeys(devLogs, username, uuid, activationCode, platformAccessor, preferences, callback);
            }
        } catch (Exception e) {
            platformAccessor.onLog("IBKey Activate", 4, "activateFinish() hit an exception in execution");
            platformAccessor.onLogError("IBKey Activate", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Validate the activation code if one is given, then start OCRA initialization
     */
    public final void checkKeys(boolean devLogs, String username, String uuid, String activationCode,
                           IPlatformAccessor platformAccessor, Preferences mPrefs, BasicCallback callback) throws
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "checkKeys() called for first user");

        // Only null skips validation; any non-null code, even an empty one, is sent to the server
        // first.
        if(activationCode == null) {
            startOcraInitialization(devLogs, username, uuid, platformAccessor, mPrefs, callback);
        } else {
            validate(devLogs, username, uuid, activationCode, platformAccessor, mPrefs, callback);
        }
    }

    /**
     * Validates the activation code
     */
    public final void validate(boolean devLogs, String username, String uuid, String activationCode,
                          IPlatformAccessor platformAccessor, Preferences mPrefs, BasicCallback callback)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // A valid code leads to the same OCRA initialization that checkKeys runs directly when no
        // code is given.
        if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "validate() called");
        // validate Activation Code
        String httpAcValidationResponse = theIBKeyHTTPClient.httpValidateActivationCode(devLogs, activationCode,
                theIBKey.mgmtUrl, platformAccessor);
        if(devLogs) platformAccessor.onLog("IBKey Activate", 2,
                "activation code validation response: " + httpAcValidationResponse);
        if(theIBKey.checkResponseForErrors(httpAcValidationResponse)) {
            KeyCallbackError error = IBKey.generalErrorInterpreter(
                    theIBKey.getResponseError(httpAcValidationResponse));
            platformAccessor.onLog("IBKey Activate", 4, "acValidationResponse: " + httpAcValidationResponse);
            callback.fail(error);
            return;
        }

        String resultJSON = IBKeyHTTPClient.getJSONValue(httpAcValidationResponse, "RESULT", platformAccessor);
        // The comparison is exact and case-sensitive, and putting the constant first makes a null
        // RESULT simply count as invalid.
        if (!"true".equals(resultJSON)) {
            platformAccessor.onLog("IBKey Activate", 3, "Activation Code is invalid");
            // An invalid code ends the flow with SE_SMS_NOT_VALIDATED, and no OCRA request is
            // made.
            callback.fail(KeyCallbackError.SE_SMS_NOT_VALIDATED);
            return;
        }
        platformAccessor.onLog("IBKey Activate", 2, "Activation Code is valid");
        startOcraInitialization(devLogs, username, uuid, platformAccessor, mPrefs, callback);
    }

    /**
     * Fetches the OCRA parameters (algorithm, exponent, modulus, hash algorithm and challenge)
     * and sends them off to construct the user challenge response
     *
     */
    public final void startOcraInitialization(boolean devLogs, String username, String uuid,
                                         IPlatformAccessor platformAccessor, Preferences mPrefs,
                                         BasicCallback callback)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Each run replaces the cached OCRA values, so parameters from an earlier attempt are not
        // mixed with new ones.
        if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "startOcraInitialization() called");
        //httpInitialize
        String httpOcraInitializationResponse = theIBKeyHTTPClient.httpInitialize(devLogs, theIBKey.mgmtUrl,
                platformAccessor);
        if(devLogs) platformAccessor.onLog("IBKey Activate", 2,
                "ocraInitializationResponse: " + httpOcraInitializationResponse);
        if(theIBKey.checkResponseForErrors(httpOcraInitializationResponse)) {
            KeyCallbackError error = IBKey.generalErrorInterpreter(
                    theIBKey.getResponseError(httpOcraInitializationResponse));
            platformAccessor.onLog("IBKey Activate", 4, "ocraInitializationResponse: "
                    + httpOcraInitializationResponse);
            callback.fail(error);
            return;
        }

        //Cache response values to our ocra JSON object
        ocra.put("algo", IBKeyHTTPClient.getJSONValue(httpOcraInitializationResponse, "ALGO", platformAccessor));
        // The server's values are cached under lowercase keys for the later steps, and spaces are
        // removed from the challenge before it becomes the OCRA question.
        ocra.put("exponent", IBKeyHTTPClient.getJSONValue(httpOcraInitializationResponse, "EXPONENT", platformAccessor));
        ocra.put("modulus", IBKeyHTTPClient.getJSONValue(httpOcraInitializationResponse, "MODULUS", platformAccessor));
        ocra.put("hashAlgo", IBKeyHTTPClient.getJSONValue(httpOcraInitializationResponse, "HASH_ALGO", platformAccessor));
        ocra.put("challenge", IBKeyHTTPClient.getJSONValue(httpOcraInitializationResponse, "CHALLENGE",
                platformAccessor).replace(" ",""));
        if(devLogs) platformAccessor.onLog("IBKey Activate", 2, "ocra.exponent: " + ocra.getString("exponent"));
        if(devLogs) platformAccessor.onLog("IBKey Activate", 2, "ocra.modulus: " + ocra.getString("modulus"));

        //If GET_PARAMS modulus or exponent is empty, send failure message to callback
        if(ocra.getString("modulus") == null
                || ocra.getString("modulus").isEmpty()
                || ocra.getString("exponent") == null
                || ocra.getString("exponent").isEmpty()) {
            // Both values must be non-empty because sendChallengeResponseAsFirstUser parses them
            // as base-16 numbers for encryption.
            platformAccessor.onLog("IBKey Activate", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
            callback.fail(KeyCallbackError.MISSING_MODULUS_OR_EXPONENT);
            return;
        }
        constructChallengeResponse(devLogs, username, uuid, platformAccessor, mPrefs, callback);
    }

    /**
     * Constructs the OCRA challenge response and sends it to sendChallengeResponseAsFirstUser()
     */
    public final void constructChallengeResponse(boolean devLogs, String username, String uuid,
                                            IPlatformAccessor platformAccessor, Preferences mPrefs,
                                            BasicCallback callback)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "constructChallengeResponse() called");

        // The challenge is converted to an OCRA question, and the username is hashed with the
        // server's hash algorithm and uppercased for the data field.
        String question = ProtocolUtilWeb.challengeToQuestion(ocra.getString("challenge"));
        String hashedUsername = ProtocolUtilWeb.messageDigestMultiple(ocra.getString("hashAlgo"),
                new String[]{username}).toUpperCase();

        String hashedSK = new String(srp.getK().toByteArray());
        //hash K, then hash (hashedSK | uuid) to get the ocra key
        hashedSK = ProtocolUtilWeb.messageDigestFromBytes(ocra.getString("hashAlgo"),
                new byte[][]{srp.getK().toByteArray()});
        // The OCRA key is H(H(K bytes) text bytes followed by uuid bytes), using the server's hash
        // algorithm. K comes from srpComplete, so a missing SRP session makes this throw.
        // toByteArray is BigInteger's big-endian two's-complement form, which may begin with a
        // zero byte.
        ocra.put("ocraKey", ProtocolUtilWeb.messageDigestFromBytes(ocra.getString("hashAlgo"),
                new byte[][]{hashedSK.getBytes(), uuid.getBytes()}));

        // The counter starts at 1 and is passed below as hex text, so 1 becomes "1".
        ocra.put("counter", 1);

        // Key material is logged only when both this call's flag and the global IBKey flag are
        // set.
        if (devLogs && IBKey.devLogs) {
            platformAccessor.onLog("IBKey Activate", 2, "hashedSK: " + platformAccessor.obfuscateForLog(hashedSK));
            platformAccessor.onLog("IBKey Activate", 2, "ocraKey: "
                    + platformAccessor.obfuscateForLog(ocra.getString("ocraKey")));
        }
        // The arguments are, in order: the suite string from algo, the derived key, the counter in
        // hex, the question, and the username hash; the last two are null.
        String ocraValue = OCRAAlgorithm.generateOCRA(ocra.getString("algo"), ocra.getString("ocraKey"),
                Integer.toHexString(ocra.getInt("counter")), question, hashedUsername, null, null);
        if(devLogs) platformAccessor.onLog("IBKey Activate", 2, "Generated OCRA response: "
                + ocraValue);
        sendChallengeResponseAsFirstUser(devLogs, username, uuid, ocraValue, platformAccessor, mPrefs, callback);
    }

    /**
     * Send challenge to server as first user
     *
     * @param callback   Will distribute the results of the activation/challenge flow
     */
    public final void sendChallengeResponseAsFirstUser(boolean devLogs, String username, String uuid,
                                                  String ocraResponse, IPlatformAccessor platformAccessor,
                                                  Preferences mPrefs, BasicCallback callback)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "sendChallengeResponseAsFirstUser()");

        // The file utilities are taken here and passed through to the key save.
        FileUtils mFileUtils = theIBKey.theFileUtils;

        // The uuid and username are each encrypted with the server's modulus and exponent, parsed
        // as base-16 numbers, before the challenge request is built.
        String encryptedUuid = ProtocolUtilWeb.encryptWithModulusAndExponent(uuid,
                new BigInteger(ocra.getString("modulus"), 16),
                new BigInteger(ocra.getString("exponent"), 16));
        String encryptedUsername = ProtocolUtilWeb.encryptWithModulusAndExponent(username,
                new BigInteger(ocra.getString("modulus"), 16),
                new BigInteger(ocra.getString("exponent"), 16));

        // httpChallenge as first user
        String httpChallengeResponse = theIBKeyHTTPClient.httpChallenge(devLogs, ocraResponse, encryptedUsername,
                encryptedUuid, theIBKey.os, theIBKey.countryCode, theIBKey.carrierName, theIBKey.appVersion,
                theIBKey.storageType, platformAccessor.getIBKeyType(), theIBKey.mgmtUrl, platformAccessor);
        if(devLogs) platformAccessor.onLog("IBKey Activate", 2,
                "sendChallengeResponseAsFirstUser() response: " + httpChallengeResponse);

        JSONObject challengeResponse;
        try {
            // A reply that is not JSON is reported as ACTIVATION_FAILED rather than being thrown
            // to checkUUID's catch.
            challengeResponse = new JSONObject(httpChallengeResponse);
        } catch (JSONException e) {
            platformAccessor.onLog("IBKey Activate", 4, "httpChallengeResponse: "
                    + httpChallengeResponse);
            callback.fail(KeyCallbackError.ACTIVATION_FAILED);
            return;
        }
        if(theIBKey.checkResponseForErrors(challengeResponse)) {
            KeyCallbackError error = IBKey.generalErrorInterpreter(
                    IBKey.getResponseError(challengeResponse));
            platformAccessor.onLog("IBKey Activate", 4, "httpChallengeResponse: "
                    + httpChallengeResponse);
            callback.fail(error);
            return;
        }

        // optBoolean and optString treat missing fields as false and "". Cases: RESULT true with
        // ACTIVATION_RESULT false gives ACTIVATION_FAILED; RESULT false gives
        // ACTIVATION_FAILED_OCRA; both true with no SERIAL_NO gives ACTIVATION_FAILED; only both
        // true with a serial number goes on.
        boolean result = challengeResponse.optBoolean("RESULT");
        boolean activation_result = challengeResponse.optBoolean("ACTIVATION_RESULT");
        String serialNo = challengeResponse.optString("SERIAL_NO");

        if(result && !activation_result) {
            platformAccessor.onLog("IBKey Activate", 3, "sendChallengeResponse() could not activate, try again later");
            platformAccessor.onLog("IBKey Activate", 4, "httpChallengeResponse: "
                    + httpChallengeResponse);
            callback.fail(KeyCallbackError.ACTIVATION_FAILED);
            return;
        }
        if (!result) {
            platformAccessor.onLog("IBKey Activate", 3, "sendChallengeResponse() calculation failed");
            platformAccessor.onLog("IBKey Activate", 4, "httpChallengeResponse: "
                    + httpChallengeResponse);
            callback.fail(KeyCallbackError.ACTIVATION_FAILED_OCRA);
            return;
        }

        if (serialNo.isEmpty()) {
            platformAccessor.onLog("IBKey Activate", 4, "httpChallengeResponse has no SERIAL_NO");
            callback.fail(KeyCallbackError.ACTIVATION_FAILED);
            return;
        }

        // These results are written into the shared ocra object because saveKeysAsFirstUser
        // receives it whole.
        ocra.put("activation_result", activation_result);
        ocra.put("RESULT", result);
        ocra.put("serialNo", serialNo);

        saveKeysAsFirstUser(devLogs, username, uuid, ocra, platformAccessor, mFileUtils, mPrefs, callback);
    }

    /**
     * Save the ocra values as first user by calling phoneAuthSaveKeys() and phoneAuthSaveHUUID()
     *
     * @param callback   Will distribute the results of the activation/challenge flow
     */
    public static void saveKeysAsFirstUser(boolean devLogs, String username, String uuid, JSONObject ocra,
                                            IPlatformAccessor platformAccessor, FileUtils fileUtils, Preferences mPrefs, BasicCallback callback) {
        if(devLogs) platformAccessor.onLog("IBKey Activate", 1, "saveKeysAsFirstUser() called");
        // The activation flag is written only after phoneAuthSaveKeys reports success; if it
        // reports failure, the result is FAILED_TO_SAVE_DATA.
        if (PhoneAuthUtils.phoneAuthSaveKeys(devLogs, username, uuid, ocra, fileUtils, mPrefs, platformAccessor)) {
            // The flag is stored before the HUUID save, so it is already set if that save throws.
            mPrefs.storeStringValue("IBK_APP_ACTIVATED", "true");
            try {
                PhoneAuthUtils.phoneAuthSaveHUUID(devLogs, uuid, mPrefs, platformAccessor);
            } catch (Exception e) {
                platformAccessor.onLog("IBKey Activate", 4, "phoneAuthSaveHUUID() hit an exception in execution");
                platformAccessor.onLogError("IBKey Activate", "Exception: ", e);
                callback.fail(KeyCallbackError.ERROR);
            }

            platformAccessor.onLog("IBKey Activate", 2, "Activation keys saved. Activation successful.");
            // success takes no arguments; the saved keys and flag are the outcome of the flow.
            callback.success();
        } else {
            callback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
        }
    }
}
