/*
 * Runs the device-side key operations: checking a server challenge against a verifier, producing
 * an eight-digit OCRA response from the stored encrypted keys, fetching contact-help HTML, and
 * triggering a test push. The instance methods share static pre-flight helpers (UUID change,
 * activation, network). On failure each helper calls callback.fail itself and returns false, so
 * the caller just returns. Server-facing methods first call runInitRequest. It contacts the
 * management URL, may retry once against a backup or redirected URL, and hands the response to
 * theIBKey before the caller reads theIBKey.mgmtUrl. Keys are read and re-saved through
 * PhoneAuthUtils with the passcode and device UUID.
 */
package AlvoVik;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class IBKeyCore {

    /**
     * Keeps a reference to the shared IBKey, whose URLs and environment the methods read. It also
     * creates a separate HTTP client for this core's requests.
     */
    public IBKeyCore(IBKey ibKey) {
        this.theIBKey = ibKey;
        this.theIBKeyHTTPClient = new IBKeyHTTPClient();
    }

    public IBKey theIBKey;
    public IBKeyHTTPClient theIBKeyHTTPClient;

    /**
     * pingIBKeyHosts probes each of these entries; the array length is the denominator in its
     * "Passed n/m" report.
     */
    public static final String[] PING_URLS = {
            "https://www.trading-portal.example/sso/AuthenticatorMgr",
            "https://qa.trading-portal.example/sso/AuthenticatorMgr",
            "https://node1.trading-portal.example/sso/AuthenticatorMgr",
            "https://node2.trading-portal.example/sso/AuthenticatorMgr",
            "https://www.trading-portal-hk.example/sso/AuthenticatorMgr",
            "https://www.client-portal.example/sso/AuthenticatorMgr",
            "https://www.client-portal-hk.example/sso/AuthenticatorMgr",
            "https://192.168.79.10/sso/AuthenticatorMgr",
            "https://www.trading-portal-cn.example/sso/AuthenticatorMgr"
    };

    /**
     * Passes the SHA-1 hash of the device UUID, not the raw UUID, to the verifier check. Any
     * exception is logged and yields false, so false covers both a rejected challenge and a
     * failure to check it.
     */
    public boolean verifyChallenge(boolean devLogs, String challenge, String verifier, String deviceUUID, IPlatformAccessor theAccessor) {
        String classname = "IBKey Core";

        if (devLogs) theAccessor.onLog(classname, 2, "Using verifier " + verifier + " to verify challenge: " + challenge);

        boolean verified = false;
        try {
            verified = PhoneAuthUtils.phoneAuthVerifyTWSChallenge(devLogs, challenge, IBKeyUtils.getHashedUUID("SHA-1", deviceUUID), verifier, theAccessor);
        } catch(Exception e) {
            theAccessor.onLog(classname, 4, "verifyChallenge() hit an exception in execution");
            theAccessor.onLogError(classname, "Exception: ", e);
        }

        return verified;
    }

    /**
     * Control runs strip spaces, then pre-flight checks, then the optional test-OCRA check, then
     * key read, then OCRA computation, then key save, then callback. The response is delivered
     * only if the keys were saved again; every failure path ends in exactly one callback.fail.
     */
    public void generate(boolean devLogs, boolean returnFakeResponse, String passcode, String challenge, String testOCRA, String deviceUUID, IPlatformAccessor theAccessor, Preferences thePreferences, FileUtils theFileUtils, IIBKeyGeneratePasscodeCallback callback) {
        String classname = "IBKey Core";

        try {
            if (devLogs) theAccessor.onLog(classname, 1, "generate() called");
            theAccessor.onLog(classname, 2, "UUID given: " + deviceUUID);

            String ocra = "";
            // Removing spaces first means "12 34" and "1234" give the same question and the same
            // verification. A null challenge throws here and is reported as ERROR by the outer
            // catch.
            challenge = challenge.replaceAll(" ", ""); //remove any spaces that may have been entered
            String hexQuestion = ProtocolUtilWeb.challengeToQuestion(challenge);

            // Pre-flight checks
            if (!uuidStatus(devLogs, deviceUUID, theAccessor, theIBKey, thePreferences, callback)) return;
            // UUID is checked before activation; a changed UUID already resets activation data
            // inside uuidStatus, and either helper has sent its own failure callback before
            // returning false.
            if (!activatedStatus(devLogs, theAccessor, theIBKey, theFileUtils, callback)) return;

            // Verify OCRA challenge if given
            if (testOCRA != null && !testOCRA.isEmpty()) {
                if (devLogs) theAccessor.onLog(classname, 2, "Using verifier to verify test OCRA");

                // Uses the same verification as verifyChallenge, but a false result aborts
                // generation with COULD_NOT_VERIFY_CHALLENGE. An exception goes to the outer catch
                // as ERROR instead of counting as false.
                boolean verified = PhoneAuthUtils.phoneAuthVerifyTWSChallenge(devLogs, challenge, IBKeyUtils.getHashedUUID("SHA-1", deviceUUID), testOCRA, theAccessor);

                // If the challenge is not verified then return an error
                if (!verified) {
                    theAccessor.onLog(classname, 4, "Test OCRA challenge could not be verified.");
                    callback.fail(KeyCallbackError.COULD_NOT_VERIFY_CHALLENGE);
                    return;
                } else {
                    theAccessor.onLog(classname, 2, "Successfully verified server's test OCRA challenge");
                }
            }

            // Read the encrypted data
            JSONObject json = PhoneAuthUtils.phoneAuthReadKeys(devLogs, passcode, deviceUUID, theFileUtils, thePreferences, theAccessor);

            // A null result means the keys could not be read with this passcode and UUID; that
            // branch decides between a fake code and FAILED_TO_READ_DATA.
            if (json != null) {

                // The SHA-1 digest of the passcode, upper-cased, supplies the PSHA1 password input
                // of the OCRA suite below.
                String pinHash = ProtocolUtilWeb.messageDigestMultiple("SHA-1", new String[] {passcode}).toUpperCase();

                // generate response.
                String hexCounter = Integer.toHexString(json.getInt("counter"));
                // The counter goes in as unpadded lowercase hex, e.g. counter 26 becomes "1a". The
                // suite asks for an 8-digit HOTP-SHA1 result over counter, numeric question and
                // hashed PIN.
                ocra = OCRAAlgorithm.generateOCRA("OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", json.getString("ocraKey"), hexCounter, hexQuestion, pinHash, null, null);

                // update counter.
                if (PhoneAuthUtils.phoneAuthSaveKeys(devLogs, passcode, deviceUUID, json, theFileUtils, thePreferences, theAccessor)) {
                    // Exceptions thrown while logging or inside callback.success are reported as
                    // FAILED_TO_SAVE_DATA.
                    try {
                        theAccessor.onLog(classname, 2, "Resaved keys to update counter.");
                        theAccessor.onLog(classname, 2, "Successfully generated response to challenge " + challenge);
                        callback.success(ocra, false);
                    } catch (Exception e) {
                        theAccessor.onLog(classname, 4, "generate()'s inner function hit an exception in execution");
                        theAccessor.onLogError(classname, "Exception: ", e);
                        callback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
                    }
                } else {
                    theAccessor.onLog(classname, 2, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                    callback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
                }
            } else {
                // Only this path passes true as the second success argument, marking the random
                // code as fake.
                if (returnFakeResponse) {
                    callback.success(generateFakeResponse(), true);
                } else {
                    callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
                }
            }
        } catch(Exception e) {
            // Catches JSON failures such as a missing "counter" or "ocraKey", and failures from
            // the pre-flight helpers, reporting them as ERROR.
            theAccessor.onLog(classname, 4, "generate() hit an exception in execution");
            theAccessor.onLogError(classname, "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * currentEnvironment is only null-checked here; runInitRequest picks its URL from
     * theIBKey.serverEnvironment.
     */
    public void getContactUsHTMLIBKeyMode(boolean devLogs, String passcode, ServerEnvironment currentEnvironment, String deviceUUID, String eventCode, IPlatformAccessor theAccessor, Preferences thePreferences, FileUtils theFileUtils, ContactHTMLCallback callback) {
        String classname = "IBKey Core";

        try {
            if (currentEnvironment == null){
                theAccessor.onLog(classname, 4, "getContactInfo(): No Server Environment.");
                callback.fail(KeyCallbackError.NO_SERVER_ENVIRONMENT);
                return;
            }

            // Pre-flight checks
            if (!networkStatus(theAccessor, callback)) return;
            // Init has to run before getCustomHelp because the request below reads
            // theIBKey.mgmtUrl afterwards. A JSONException from init lands in the catch as ERROR.
            if (!runInitRequest(devLogs, "CUSTOM_HELP", theAccessor, theIBKeyHTTPClient, theIBKey, callback)) return;

            String httpCustomHelpResponse = "";

            // A serial number is sent only when a passcode is given and the keys decrypt. A null
            // passcode or unreadable keys both fall back to a request with null serial, i.e.
            // generic help.
            if (passcode != null) {
                JSONObject json = PhoneAuthUtils.phoneAuthReadKeys(devLogs, passcode, deviceUUID, theFileUtils, thePreferences, theAccessor);

                if (json != null) {
                    String serialNo = json.getString("serialNo");
                    httpCustomHelpResponse = theIBKeyHTTPClient.getCustomHelp(devLogs, IBKey.devLogs, IBKeyUtils.getHashedUUID("SHA-1", deviceUUID), serialNo, null, eventCode, theIBKey.mgmtUrl, theAccessor);
                } else {
                    theAccessor.onLog(classname, 3, "Failed to read data with PIN. Defaulting to generic help.");
                    httpCustomHelpResponse = theIBKeyHTTPClient.getCustomHelp(devLogs, IBKey.devLogs, IBKeyUtils.getHashedUUID("SHA-1", deviceUUID), null, null, eventCode, theIBKey.mgmtUrl, theAccessor);
                }
            } else {
                httpCustomHelpResponse = theIBKeyHTTPClient.getCustomHelp(devLogs, IBKey.devLogs, IBKeyUtils.getHashedUUID("SHA-1", deviceUUID), null, null, eventCode, theIBKey.mgmtUrl, theAccessor);
            }

            if (devLogs) theAccessor.onLog(classname, 2, "httpCustomHelpResponse: " + httpCustomHelpResponse);

            // Server-reported errors are turned into a KeyCallbackError by the general interpreter
            // and end the call.
            if (theIBKey.checkResponseForErrors(httpCustomHelpResponse)) {
                KeyCallbackError errorValue = IBKey.generalErrorInterpreter(theIBKey.getResponseError(httpCustomHelpResponse));
                theAccessor.onLog(classname, 4, "httpCustomHelpResponse: " + httpCustomHelpResponse);
                callback.fail(errorValue); //return error if error message is present.
                return;
            }

            // The reply must be JSON whose "RESULT" string is the HTML. Non-JSON text throws and
            // becomes ERROR; a missing key becomes SERVER_ERROR.
            JSONObject customHelpJSONObj = new JSONObject(httpCustomHelpResponse);

            if (customHelpJSONObj.has("RESULT")) {
                callback.successHTML(customHelpJSONObj.getString("RESULT"));
            } else {
                theAccessor.onLog(classname, 4, "GET_CUSTOM_HELP missing necessary parameters: " + httpCustomHelpResponse);
                callback.fail(KeyCallbackError.SERVER_ERROR);
            }

        } catch( Exception e ) {
            theAccessor.onLog(classname, 4, "getUrl() failed" );
            theAccessor.onLogError(classname, "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR );
        }
    }

    /**
     * Unlike the contact-help flow, this method runs no network pre-check. Keys are read before
     * init, so unreadable keys fail with FAILED_TO_READ_DATA without any server request.
     */
    public void pushNotificationTest(boolean devLogs, String passcode, String deviceUUID, IPlatformAccessor theAccessor, Preferences thePreferences, FileUtils theFileUtils, BasicBinaryCallback callback) {
        String classname = "IBKey Core";

        try {
            theAccessor.onLog(classname, 2, "pushNotificationTest start");
            theAccessor.onLog(classname, 2, "UUID given: " + deviceUUID);

            // Pre-flight checks
            if (!uuidStatus(devLogs, deviceUUID, theAccessor, theIBKey, thePreferences, callback)) return;
            if (!activatedStatus(devLogs, theAccessor, theIBKey, theFileUtils, callback)) return;

            JSONObject json = PhoneAuthUtils.phoneAuthReadKeys(devLogs, passcode, deviceUUID, theFileUtils, thePreferences, theAccessor);

            if (json != null) {
                String serialNo = json.getString("serialNo");
                String hashedUUID = IBKeyUtils.getHashedUUID("SHA-1", deviceUUID);

                // Init runs only after the serial number and hashed UUID are available, and must
                // precede the push request, which reads theIBKey.mgmtUrl.
                if (!runInitRequest(devLogs, "PUSH_TEST", theAccessor, theIBKeyHTTPClient, theIBKey, callback)) return;

                String sendTestPushResponse = theIBKeyHTTPClient.sendTestPushMessage(devLogs, serialNo, hashedUUID, theIBKey.mgmtUrl, theAccessor);
                theAccessor.onLog(classname, 1, "sendTestPushResponse: " + sendTestPushResponse);

                JSONObject sendTestPushJSONObj = new JSONObject(sendTestPushResponse);
                // optString returns "" when "ERROR" is absent, so an empty string means the server
                // reported no error.
                String errorString = sendTestPushJSONObj.optString("ERROR");

                if (!errorString.isEmpty()) {
                    KeyCallbackError errorValue = IBKey.generalErrorInterpreter(errorString);
                    theAccessor.onLog(classname, 4, "sendTestPushResponse: " + sendTestPushResponse);
                    callback.fail(errorValue); //return error if error message is present.
                    return;
                }

                // Success requires "RESULT" to be present and true; a present but non-boolean
                // value makes getBoolean throw, which is reported as ERROR.
                if (sendTestPushJSONObj.has("RESULT") && sendTestPushJSONObj.getBoolean("RESULT")) {
                    callback.success(true);
                } else {
                    callback.fail(KeyCallbackError.ERROR);
                }
            } else {
                callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
            }
        } catch(Exception e) {
            theAccessor.onLog(classname, 4, "pushNotificationTest() hit an exception in execution");
            theAccessor.onLogError(classname, "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Probes the URLs one after another and counts those that answer, e.g. 7 reachable of 9 yields
     * "Passed 7/9", which is logged and returned.
     */
    public static String pingIBKeyHosts(IPlatformAccessor accessor) {
        String classname = "IBKey Core";

        accessor.onLog(classname, 2, "******INITIATING HOST PINGS******");

        int successes = 0;

        String[] hosts = PING_URLS;

        for(String host : hosts) {
            if (IBKeyHTTPClient.pingHttpsConnection(host, accessor)) successes++;
        }

        String output = "Passed " + successes + "/" + PING_URLS.length;

        accessor.onLog(classname, 2, output);
        return output;
    }

    public static boolean exists(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * Returns false and resets the IBKey's activation data when the stored UUID no longer matches,
     * since the encrypted contents can then no longer be read. It sends no callback.
     */
    public static boolean uuidStatus(boolean devLogs, String deviceUUID, IPlatformAccessor theAccessor, IBKey theIBKey, Preferences thePreferences) {
        String classname = "IBKey Core";

        if (PhoneAuthUtils.phoneAuthHasUUIDChanged(devLogs, deviceUUID, thePreferences, theAccessor)) {
            theAccessor.onLog(classname, 4, "UUID changed. Encrypted contents no longer readable.");
            theIBKey.resetActivationData(devLogs);
            return false;
        }
        return true;
    }

    /**
     * On every false return this variant has called callback.fail once: UUID_CHANGED for a changed
     * UUID, ERROR for NoSuchAlgorithmException. Other exceptions propagate to the caller's catch.
     */
    public static boolean uuidStatus(boolean devLogs, String deviceUUID, IPlatformAccessor theAccessor, IBKey theIBKey, Preferences thePreferences, IBaseCallback callback) {
        boolean result = true;

        try {
            result = uuidStatus(devLogs, deviceUUID, theAccessor, theIBKey, thePreferences);
        } catch(Exception e) {
            // NoSuchAlgorithmException is not declared by the call above, so only that one is handled here
            if (!(e instanceof NoSuchAlgorithmException)) throw e;
            theAccessor.onLog("IBKey Core", 4, "NoSuchAlgorithmException exception while calling PhoneAuthUtils.phoneAuthHasUUIDChanged()");
            theAccessor.onLogError("IBKey Core", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
            return false;
        }
        if (!result) callback.fail(KeyCallbackError.UUID_CHANGED);
        return result;
    }


    /**
     * Fails with APP_NOT_ACTIVATED and returns false when the app is not activated, letting
     * callers stop with a bare return.
     */
    public static boolean activatedStatus(boolean devLogs, IPlatformAccessor theAccessor, IBKey theIBKey, FileUtils theFileUtils, IBaseCallback callback) {
        if (!theIBKey.isAppActivated(devLogs, theAccessor, theFileUtils)) {
            theAccessor.onLog("IBKey Core", 4, "Error: an activated app is required.");
            callback.fail(KeyCallbackError.APP_NOT_ACTIVATED);
            return false;
        }
        return true;
    }

    /**
     * Fails with NO_NETWORK_CONNECTIVITY and returns false when the platform reports no
     * connectivity.
     */
    public static boolean networkStatus(IPlatformAccessor theAccessor, IBaseCallback callback) {
        if (!theAccessor.getNetworkConnectivity()) {
            theAccessor.onLog("IBKey Core", 4, "Error: no network connectivity..");
            callback.fail(KeyCallbackError.NO_NETWORK_CONNECTIVITY);
            return false;
        }
        return true;
    }

    public static String generateFakeResponse() {
        // Math.random() is in [0,1), so the result spans 10000000 to 99999999, e.g. 0.5 gives
        // 55000000; it always has eight digits.
        return String.valueOf((int) ((Math.random() * 90000000) + 10000000));       //8 digit
    }

    public static boolean s_breakSerialNumber;

    /** Init call against the default management URL of the current environment */
    public static boolean runInitRequest(boolean devLogs, String mode, IPlatformAccessor theAccessor, IBKeyHTTPClient theIBKeyHTTPClient, IBKey theIBKey, IBaseCallback callback) throws JSONException {
        return runInitRequest(devLogs, mode, null, theAccessor, theIBKeyHTTPClient, theIBKey, callback);
    }

    /** This is the actual INIT method */
    public static boolean runInitRequest(boolean devLogs, String mode, String customMgmtUrl, IPlatformAccessor theAccessor, IBKeyHTTPClient theIBKeyHTTPClient, IBKey theIBKey, IBaseCallback callback) throws JSONException {
        if (devLogs) theAccessor.onLog("IBKey Core", 1, "runInitRequest() mode: " + mode + " ; customMgmtUrl: " + customMgmtUrl);
        if (mode == null) mode = "";
        // A null customMgmtUrl marks the first attempt. It selects the environment's default URL
        // and is the only case that allows the backup or redirect retries below. Each retry passes
        // a non-null URL, so a chain makes at most one extra request.
        String mgmtUrl = customMgmtUrl == null ? IBKeyNetwork.mgmtUrl(theIBKey.serverEnvironment) : customMgmtUrl;

        String httpInitResponse = theIBKeyHTTPClient.httpInit(devLogs, mode, mgmtUrl, theAccessor);
        // A null or empty reply becomes an empty object so the optString reads below work. Unless
        // a retry is made, getBoolean("VALID_VERSION") then throws JSONException to the caller.
        JSONObject httpInitResponseJSONObj = httpInitResponse == null || httpInitResponse.isEmpty() ? new JSONObject() : new JSONObject(httpInitResponse);

        //JSONException caught in calling method.
        String maskedIP = httpInitResponseJSONObj.optString("CLIENT_IP");
        // The client IP is masked in the parsed object before the object is logged.
        if (!maskedIP.isEmpty()) {
            httpInitResponseJSONObj.put("CLIENT_IP", IBKeyCore.maskIP(maskedIP));
        }

        theAccessor.onLog("IBKey Core", 2, "httpInitResponse: " + httpInitResponseJSONObj.toString());

        //If there is no response check for PROD env
        if (httpInitResponse == null || httpInitResponse.isEmpty() || theIBKey.checkResponseForErrors(httpInitResponseJSONObj)) {

            //if this is PROD or CN
            if ((theIBKey.serverEnvironment == ServerEnvironment.PROD || theIBKey.serverEnvironment == ServerEnvironment.CN) && customMgmtUrl == null) {
                // Only PROD or CN first attempts fall back. A non-empty "PROD_BACKUP_URL"
                // preference wins over the built-in backup URL.
                theAccessor.onLog("IBKey Core", 2, "Received an error, but attempting to use backup URL since this is production.");

                String prodBackupURL = theAccessor.fetchPrefStringValue("PROD_BACKUP_URL");

                if (prodBackupURL == null || prodBackupURL.isEmpty()) {
                    theAccessor.onLog("IBKey Core", 2, "Reverted to hardcoded backup URL. Note: Server may still have an error.");
                    mgmtUrl = "https://node2.trading-portal.example/sso/AuthenticatorMgr";
                } else {
                    theAccessor.onLog("IBKey Core", 2, "Reverted to backup URL in StoredPreferences. Note: Server may still have an error.");
                    mgmtUrl = prodBackupURL;
                }

                // The retry's result is returned as is; the failed first response is never checked
                // for "ERROR" or version.
                return IBKeyCore.runInitRequest(devLogs, mode, mgmtUrl, theAccessor, theIBKeyHTTPClient, theIBKey, callback);
            }
        }

        String errorString = httpInitResponseJSONObj.optString("ERROR");

        // Reached for non-production environments or after a retry; any server error is translated
        // and reported through the callback.
        if (!errorString.isEmpty()) {
            KeyCallbackError errorValue = IBKey.generalErrorInterpreter(errorString);
            theAccessor.onLog("IBKey Core", 4, "httpInitResponse: " + httpInitResponseJSONObj.toString());
            callback.fail(errorValue);
            return false;
        }

        // getBoolean throws JSONException if "VALID_VERSION" is missing.
        if (!httpInitResponseJSONObj.getBoolean("VALID_VERSION")) {
            theAccessor.onLog("IBKey Core", 4, "Server reported an invalid version.");
            callback.fail(KeyCallbackError.SERVER_INVALID_VERSION);
            return false;
        }

        //check if mgmtURl in response matches the mgmtUrl already there.
        String responseMgmtUrl = httpInitResponseJSONObj.optString("MGMT_URL");

        // If this is not a redirect request and the response is redirecting to a MgmtURL then rerun
        if (customMgmtUrl == null && !responseMgmtUrl.isEmpty() && !mgmtUrl.equalsIgnoreCase(responseMgmtUrl)) {
            theAccessor.onLog("IBKey Core", 2, "Redirect: " + mgmtUrl + " to " + responseMgmtUrl);
            // URLs are compared case-insensitively. A first attempt answered with a different
            // "MGMT_URL" is rerun against that URL, which is passed as customMgmtUrl, so a second
            // redirect is not followed.
            return IBKeyCore.runInitRequest(devLogs, mode, responseMgmtUrl, theAccessor, theIBKeyHTTPClient, theIBKey, callback);
        }

        // Store the URLs from the init response
        theIBKey.updateAuthAndOtherURLS(httpInitResponseJSONObj);

        // true is returned only after theIBKey has received this response's URLs; callers then
        // read theIBKey.mgmtUrl.
        return true;
    }

    public static String maskIP(String ip) {
        if (ip != null && !ip.isEmpty()) {
            int dot = ip.indexOf('.');
            // The characters before the first dot become asterisks of the same count and the rest
            // is kept, e.g. a value whose first dot is at index 3 gets a "***" prefix. No dot, or
            // a dot at index 0, yields "". Null or empty input is returned unchanged.
            ip = dot != -1 && dot != 0 ? new String(new char[dot]).replace('\0', '*') + ip.substring(dot) : "";
        }

        return ip;
    }

    public String getAccountManagementURL(ServerEnvironment currentEnv) {
        return theIBKeyHTTPClient.getAccountManagementURL(currentEnv);
    }

}
