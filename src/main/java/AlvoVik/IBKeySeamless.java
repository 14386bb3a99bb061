/*
 * Drives seamless authentication from an incoming URL in two stages. startSeamless checks
 * activation and a three-minute freshness window, then processSeamlessAuthURL sorts the URL into
 * seamless mode or mobile TWS mode and stores the mode flag and base URL on the shared IBKey. In
 * seamless mode seamlessRequest fetches a challenge and verifier over HTTP and hands them to the
 * caller; in mobile TWS mode the challenge is decoded from the URL itself and verified locally.
 * finishSeamlessOutsideSource comes afterwards and posts the caller's response to the base URL
 * stored in the first stage.
 */
package AlvoVik;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains support for the seamless mode of IBKey.
 */

public final class IBKeySeamless {

    private static final String LOG_MSG_TAG = "IBKey Seamless";

    /**
     * Path segments that mark a seamless URL; processSeamlessAuthURL looks for one at index 2, or
     * at index 3 after an http or https scheme.
     */
    public static final String[] SEAMLESS_IDS = new String[] {"sa", "sa2", "wa", "wa2"};
    /**
     * Compared with the first split segment, which keeps its trailing colon, so the entries are
     * "http:" and "https:".
     */
    public static final String[] SEAMLESS_SCHEMES_WITH_PUSH_NOTIFICATION = new String[] {"http:", "https:"};
    /**
     * parseSeamlessParams matches these as substrings of the host part: a host containing any of
     * them gets neither a port nor the mobile id in its base URL.
     */
    public static final String[] SEAMLESS_DOMAINS = new String[]
            {
                    "interactivebrokers.com", "interactivebrokers.eu", "interactivebrokers.com.hk",
                    "ibkr.com",
                    "ibkr.com.cn",
                    "interactivebrokers.hk",
                    "ibkr.com.hk",
                    "ibkr.hk",
                    "lannelor.com"
            };
    /**
     * Shared state: its accessor and preferences are read here, and its integrationModeSeamless
     * and seamlessURL are written here.
     */
    public IBKey theIBKey;
    public IBKeyHTTPClient theIBKeyHTTPClient;
    /**
     * Lets seamlessRequest fetch parameters at most once per startSeamless call; startSeamless
     * clears it.
     */
    public boolean seamlessRequested = false;

    public IBKeySeamless(IBKey key) {
        theIBKey = key;
        theIBKeyHTTPClient = new IBKeyHTTPClient();
    }

    /**
     * Every outcome goes through callback, and any exception, including JSON errors from the
     * methods it calls, becomes KeyCallbackError.ERROR.
     */
    public void startSeamless(boolean logenable, final String url, Date receivedTime, final String cryptoUUID, final StartSeamlessCallback callback) {

        final IPlatformAccessor accessor = theIBKey.theAccessor;
        final Preferences preferences = theIBKey.thePreferences;

        seamlessRequested = false;
        try {
            if (logenable) {
                accessor.onLog(LOG_MSG_TAG, 1,"startSeamless() called");
            }

            accessor.onLog(LOG_MSG_TAG, 2, "seamless incoming url: " + url);
            accessor.onLog(LOG_MSG_TAG, 2, "seamless initially received on phone at: " + receivedTime);

            boolean activated = IBKey.isAppActivatedLite(logenable, accessor);
            if (!activated) {
                accessor.onLog(LOG_MSG_TAG,  4,"Error: an activated app is required.");
                callback.fail(KeyCallbackError.APP_NOT_ACTIVATED);
                return;
            }

            // Example: a notification received 180000 ms ago is rejected, one received 179999 ms
            // ago passes, and a receivedTime in the future gives a negative difference and passes.
            final long MSEC_IN_3MIN = 3 * 60 * 1000;
            Date now = new Date();
            long seamlessTimeDifference = now.getTime() - receivedTime.getTime();
            if (seamlessTimeDifference >= MSEC_IN_3MIN) {
                accessor.onLog(LOG_MSG_TAG, 4, "Error: the seamless auth notification arrived over 3 minutes ago, it has probably expired.");
                callback.fail(KeyCallbackError.SEAMLESS_AUTH_EXPIRED);
                return;
            }

            // Null only when the URL has fewer than four slash-separated segments; the mobile TWS
            // case returns an empty string, which still counts as valid here.
            String resultURLfromTWS = processSeamlessAuthURL(logenable, url, accessor);

            if (resultURLfromTWS != null) {
                // Passes the raw url rather than the returned base URL, because the mobile TWS
                // branch reads its token from the last segment of the original URL.
                runSeamlessRequest(logenable, url, cryptoUUID, accessor, preferences, callback);
            } else {
                callback.fail(KeyCallbackError.INVALID_SEAMLESS_AUTH_URL);
            }
        }
        catch(Exception e) {
            accessor.onLog(LOG_MSG_TAG, 4, "startSeamless() hit an exception in execution");
            accessor.onLogError(LOG_MSG_TAG, "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    public String processSeamlessAuthURL(boolean logenable, String seamlessURL, IPlatformAccessor accessor) {
        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 1,"processSeamlessAuthURL() called with " + seamlessURL);
        }
        // A limit of 0 drops trailing empty strings, so a URL ending in '/' adds no empty last
        // segment.
        String[] parsed = seamlessURL.split("/",0);
        if (parsed.length < 4) {
            return null;
        }

        String mobileId;
        if (Arrays.asList(SEAMLESS_IDS).contains(parsed[2])) { // seamless id
            if (logenable) {
                accessor.onLog(LOG_MSG_TAG, 2, "seamless id");
            }
            theIBKey.integrationModeSeamless = true;
            mobileId = parsed[2];
            theIBKey.seamlessURL = parseSeamlessParams(logenable, parsed[3], mobileId, Arrays.copyOfRange(parsed, 4, parsed.length), accessor);
        } else if (Arrays.asList(SEAMLESS_SCHEMES_WITH_PUSH_NOTIFICATION).contains(parsed[0]) &&
                Arrays.asList(SEAMLESS_IDS).contains(parsed[3])) { // seamless scheme with push notification
            if (logenable) {
                accessor.onLog(LOG_MSG_TAG, 2, "seamless scheme with push notification");
            }
            theIBKey.integrationModeSeamless = true;
            mobileId = parsed[3];
            theIBKey.seamlessURL = parseSeamlessParams(logenable, parsed[2], mobileId, Arrays.copyOfRange(parsed, 4, parsed.length), accessor);
        } else {
            if (logenable) {
                accessor.onLog(LOG_MSG_TAG, 2, "mobileTWS");
            }
            // Any other shape counts as mobile TWS; the empty base URL makes runSeamlessRequest
            // decode the token from the original URL instead.
            theIBKey.integrationModeSeamless = false;
            theIBKey.seamlessURL = "";
        }


        // Needs at least six segments. It edits the base URL already built: "/sa2" is removed, and
        // when index 3 holds "localhost" each "https" becomes "http".
        if (parsed.length > 5 && parsed[5].contains("TestOcra")) {
            accessor.onLog(LOG_MSG_TAG, 2, "TestOcra mocked URL noted");
            theIBKey.seamlessURL = theIBKey.seamlessURL.replace("/sa2", "");
            if (parsed[3].contains("localhost")) {
                accessor.onLog(LOG_MSG_TAG, 2, "Using localhost for testing, switching to http.");
                theIBKey.seamlessURL = theIBKey.seamlessURL.replace("https" , "http");
            }
        }

        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 2, "Seamless base url is: " + theIBKey.seamlessURL);
        }

        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 2, "Integration mode is seamless: " + theIBKey.integrationModeSeamless);
        }

        return theIBKey.seamlessURL;
    }

    /**
     * Relies on integrationModeSeamless and seamlessURL having been set by processSeamlessAuthURL
     * for this same URL.
     */
    public final void runSeamlessRequest(boolean logenable, String seamlessURL, final String cryptoUUID , final IPlatformAccessor accessor, final Preferences preferences, final StartSeamlessCallback callback) throws JSONException {
        if (theIBKey.integrationModeSeamless) {
            seamlessRequest(logenable, theIBKey.seamlessURL, cryptoUUID, accessor, preferences, callback);
        } else {
            // mobile TWS.
            String[] parsed = seamlessURL.split("/",0);
            // The token must be base64 text that decodes to a JSON object; bad input throws, which
            // startSeamless reports as KeyCallbackError.ERROR.
            String operator_token = parsed[parsed.length - 1];
            byte[] decoded = Base64.decode(operator_token.getBytes(), Base64.DEFAULT);
            String parsed_value = new String(decoded);
            JSONObject parsedjson = new JSONObject(parsed_value);

            if (logenable) {
                accessor.onLog(LOG_MSG_TAG, 2, "parsed: " + parsedjson);
            }

            seamlessMobileTWSRequest(logenable, parsedjson, cryptoUUID, accessor, callback);
        }
    }

    /**
     * The checks run in order (required keys, verifier for subtype 2, challenge, callback), and
     * the first failure reports its own error code and stops. callback.mobileTWS is called only
     * when every check passes.
     */
    public final void seamlessMobileTWSRequest(boolean logenable, JSONObject json, final String cryptoUUID, final IPlatformAccessor accessor, final StartSeamlessCallback callback) throws JSONException {
        boolean hasChallenge = json.has("challenge");
        boolean hasTokenSubtype = json.has("tokenSubtype");
        boolean hasCallback = json.has("callback");
        if (!hasChallenge || !hasTokenSubtype || !hasCallback) {
            accessor.onLog(LOG_MSG_TAG, 4, "The challenge object from mobile TWS is incomplete: " + json);
            callback.fail(KeyCallbackError.SEAMLESS_FROM_TWS_INCOMPLETE);
            return;
        }

        int tokenSubtype = json.getInt("tokenSubtype");
        if ((tokenSubtype == 2) && (!json.has("verifier"))) {
            accessor.onLog(LOG_MSG_TAG, 4, "The challenge object from mobile TWS specified a tokenSubtype of 2, but lacks a verifier.");
            callback.fail(KeyCallbackError.SEAMLESS_FROM_TWS_NO_VERIFIER);
            return;
        }

        // Spaces are stripped before the challenge is verified and passed on, so "12 34" and
        // "1234" are treated alike.
        String challenge = json.getString("challenge").replaceAll(" ", "");
        String callback_ = json.getString("callback");
        String verifier = json.optString("verifier", null);
        // The challenge is checked against a SHA-1 hex digest of the device UUID, not the raw
        // UUID.
        String cryptoUUIDHashed = IBKeyUtils.getHashedUUID("SHA-1", cryptoUUID);

        if (!PhoneAuthUtils.phoneAuthVerifyTWSChallenge(logenable, challenge, cryptoUUIDHashed, verifier, accessor)) {
            callback.fail(KeyCallbackError.COULD_NOT_VERIFY_CHALLENGE);
            return;
        }

        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 1, "Seamless from TWS: Challenge verified. Attempting to verify callback.");
        }

        if (!PhoneAuthUtils.phoneAuthVerifyTWSCallback(logenable, callback_, accessor)) {
            accessor.onLog(LOG_MSG_TAG, 4, "Callback verification failed.");
            callback.fail(KeyCallbackError.SEAMLESS_FROM_TWS_INVALID_CALLBACK);
            return;
        }

        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 1, "Seamless from TWS: Callback verified. Checking if chgdev is enabled.");
        }

        boolean chgdev = false;
        // A missing key, or any value other than "enabled" (case ignored), leaves chgdev false.
        if (json.has("chgdev") && json.getString("chgdev").equalsIgnoreCase("enabled")) {
            chgdev = true;
        }

        callback.mobileTWS(challenge, callback_, verifier, chgdev);
    }

    public final String parseSeamlessParams(boolean logenable, String urlPrefix, String mobileId, String[] completeArr, IPlatformAccessor accessor) {
        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 1,"parseSeamlessParams() called");
        }

        String basePrefix = urlPrefix.contains(":15000") ? "http:" : "https:";
        basePrefix = basePrefix + "//" + urlPrefix;

        boolean canonical = false;
        for (String domain: SEAMLESS_DOMAINS) {
            if (urlPrefix.contains(domain)) {
                canonical = true;
                break;
            }
        }

        if (!canonical) {
            accessor.onLog(LOG_MSG_TAG, 2, "doesn't contain predefined domain");
            // Any colon counts as a port, so "example.org:8443" keeps its own port.
            if (!urlPrefix.contains(":")) {
                final String defaultSeamlessPort = ":4001";
                basePrefix = basePrefix + defaultSeamlessPort;
            }

            basePrefix = basePrefix + "/" + mobileId;
        }

        String seamlessURL = basePrefix;
        if (accessor.isUnitTest()) {
            // Unit tests join the path parts by hand instead of using TextUtils.
            for (String s : completeArr) {
                seamlessURL += "/" + s;
            }
        } else {
            seamlessURL += "/" + TextUtils.join("/", completeArr);
        }

        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 2, "parseSeamlessParams() result: " + seamlessURL);
        }

        return seamlessURL;
    }

    /**
     * Passes the challenge, with spaces stripped, and the verifier to callback.outsideSeamless.
     * Once the guard is set, further calls return without calling any callback method.
     */
    public final void seamlessRequest(boolean logenable, String url, final String cryptoUUID, final IPlatformAccessor accessor, final Preferences preferences, final StartSeamlessCallback callback) throws JSONException {
        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 1,"seamlessRequest() called");
        }
        if (seamlessRequested) {
            accessor.onLog(LOG_MSG_TAG, 2,"seamlessRequested is true, returning");
            return;
        }
        // Set before the HTTP call, so the guard stays set even when the fetch or the checks below
        // fail.
        seamlessRequested = true;
        String generatorSeamlessGetParamsResponse = theIBKeyHTTPClient.seamlessGetParams(logenable, url, accessor);

        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 2,"generatorSeamlessGetParamsResponse: " + generatorSeamlessGetParamsResponse);
        }

        // Server-reported errors are mapped through generalErrorInterpreter and passed to fail
        // before any JSON parsing.
        if (theIBKey.checkResponseForErrors(generatorSeamlessGetParamsResponse)) {
            KeyCallbackError error = IBKey.generalErrorInterpreter(theIBKey.getResponseError(generatorSeamlessGetParamsResponse));
            accessor.onLog(LOG_MSG_TAG, 4,"(seamless) generatorSeamlessGetParamsResponse: " + generatorSeamlessGetParamsResponse);
            callback.fail(error);
            return;
        }

        JSONObject json = new JSONObject(generatorSeamlessGetParamsResponse);
        if (!json.has("challenge") || !json.has("verifier")) {
            accessor.onLog(LOG_MSG_TAG, 4, "generatorSeamlessGetParamsResponse lacks either a challenge, a verifier, or both");
            callback.fail(KeyCallbackError.INCOMPLETE_SERVER_RESPONSE);
            return;
        }


        // A false status ends the method without a further callback from here; uuidStatus is given
        // the callback itself.
        if (!IBKeyCore.uuidStatus(logenable, cryptoUUID, accessor, theIBKey, preferences, callback)) {
            return;
        }

        callback.outsideSeamless(json.getString("challenge").replaceAll(" ", ""), json.getString("verifier"));
    }

    /**
     * Posts to theIBKey.seamlessURL, so processSeamlessAuthURL must have stored a base URL
     * beforehand.
     */
    public void finishSeamlessOutsideSource(boolean logenable, String outsideChallengeResponse, final BasicBinaryCallback callback) {
        final IPlatformAccessor accessor = theIBKey.theAccessor;

        try {
            if (logenable) {
                accessor.onLog(LOG_MSG_TAG, 1,"finishSeamless() called. Preparing to send seamless challenge response to server");
            }

            String seamlessPostResponse = theIBKeyHTTPClient.seamlessPostResponse(logenable, outsideChallengeResponse, theIBKey.seamlessURL, accessor);

            if (logenable) {
                accessor.onLog(LOG_MSG_TAG, 2,"seamlessPostResponse: " + seamlessPostResponse);
            }
            if (theIBKey.checkResponseForErrors(seamlessPostResponse)) {
                KeyCallbackError error = IBKey.generalErrorInterpreter(theIBKey.getResponseError(seamlessPostResponse));
                accessor.onLog(LOG_MSG_TAG, 4,"(seamless) seamlessPostResponse: " + seamlessPostResponse);
                callback.fail(error);
                return;
            }

            JSONObject json = new JSONObject(seamlessPostResponse);
            boolean result;
            // "retval" takes priority: only the value 1 succeeds, and any other integer falls
            // through to INVALID_CHALLENGE_RESPONSE.
            if (json.has("retval")) {
                result = json.getInt("retval") == 1;
                if (result) {
                    callback.success(true);
                    return;
                }
            } else {
                // Responses without "retval" carry the result in "result" or "auth_res".
                if (json.has("result")) {
                    // "result" wins over "auth_res" when both are present; getBoolean also accepts
                    // the strings "true" and "false".
                    result = json.getBoolean("result");
                } else if (json.has("auth_res")) {
                    result = json.getBoolean("auth_res");
                } else {
                    accessor.onLog(LOG_MSG_TAG, 4, "The seamless post response lacks a result.");
                    callback.fail(KeyCallbackError.INVALID_CHALLENGE_RESPONSE);
                    return;
                }

                if (result) {
                    callback.success(true);
                    return;
                }
            }

            callback.fail(KeyCallbackError.INVALID_CHALLENGE_RESPONSE);
        } catch (Exception e) {
            accessor.onLog(LOG_MSG_TAG, 4, "finishSeamless() hit an exception in execution");
            accessor.onLogError(LOG_MSG_TAG, "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }
}
