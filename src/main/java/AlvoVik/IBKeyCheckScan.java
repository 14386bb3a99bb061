/*
 * Submits a scanned check for verification and later fetches its result. send checks the device
 * UUID and activation, then runs an init request. It signs the check number with an HMAC-SHA256
 * OCRA value built from the stored keys, posts the check images, and keeps the returned request
 * key in m_requestKey. details reads that key, so it must follow a successful send on the same
 * instance; it reports errors, a pending state or parsed details to its callback. A static helper
 * marks locally stored check scan accounts as disclaimer-signed.
 */
package AlvoVik;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IBKeyCheckScan {
    private static final String TAG = "IBKey Check Scan";

    public IBKey theIBKey;
    public IBKeyHTTPClient theIBKeyHTTPClient;
    public IPlatformAccessor theAccessor;
    public FileUtils theFileUtils;
    public Preferences thePreferences;
    /**
     * Read once from the accessor at construction and reused by every send and details call for
     * status checks, key storage and the hashed user id.
     */
    public String uuid;
    /**
     * State shared between send and details: send stores the server's "key" here, and details
     * passes it to checkScanDetails, so calling details first sends a null key.
     */
    public String m_requestKey;

    /**
     * Accessor, file utils and preferences are taken from the given IBKey, so this object reads
     * and writes the same key storage; only the HTTP client is created fresh.
     */
    public IBKeyCheckScan(IBKey _theIBKey) {
        theIBKey = _theIBKey;
        theIBKeyHTTPClient = new IBKeyHTTPClient();
        theAccessor = theIBKey.theAccessor;
        theFileUtils = theIBKey.theFileUtils;
        thePreferences = theIBKey.thePreferences;
        this.uuid = theAccessor.getUUID();
        m_requestKey = null;
    }

    public void send(final boolean isDebugLog, final String SerialNumber, final String CheckNumber, final double Amount,
                     final byte[] Front, final byte[] Back, final BasicCallback callback) {
        theAccessor.onLog(TAG, 2, "Check Scan Send start");

        // Each guard reports its own failure through the callback and returns false, so this
        // method just stops without calling the callback again.
        if (!IBKeyCore.uuidStatus(isDebugLog, uuid, theAccessor, theIBKey, thePreferences, callback)) {
            return;
        }
        if (!IBKeyCore.activatedStatus(isDebugLog, theAccessor, theIBKey, theFileUtils, callback)) {
            return;
        }

        try {
            if (!IBKeyCore.runInitRequest(isDebugLog, "SCAN_CHECK_VERIFY", theAccessor, theIBKeyHTTPClient, theIBKey, callback)) {
                return;
            }

            // Cleared only after the init request succeeds, so any failure further down leaves no
            // key from an earlier send for details to reuse.
            m_requestKey = null;

            String userId = IBKeyUtils.getHashedUUID("SHA-1", uuid);
            JSONObject jsonObj = PhoneAuthUtils.phoneAuthReadKeys(isDebugLog, SerialNumber, uuid, theFileUtils, thePreferences, theAccessor);
            if (jsonObj == null) {
                callback.fail(KeyCallbackError.FAILED_TO_READ_DATA); // FAILED_TO_READ_DATA
                return;
            }
            // optString with a null default gives null when the field is missing or JSON null,
            // rather than an empty string.
            String serialNo = jsonObj.optString("serialNo", null);
            String ocraKey = jsonObj.optString("ocraKey", null);
            String counter = jsonObj.optString("counter", null);
            // The challenge joins the check number, a fixed tag and the stored counter; for
            // CheckNumber "1001" and counter "5" it is "1001:CHSC:5" before srpTrim.
            String buffer = CheckNumber + ":CHSC:" + counter;
            buffer = ProtocolUtilWeb.srpTrim(buffer);

            byte[] hs;
            byte[] ba;

            // algorithm = SRP_OCRA_SHA256 (Hash256) + cres1 (Data)
            ba = CipherUtilitiesWeb.OCRAhexToBytes(ocraKey);
            ba = CipherUtilitiesWeb.trim(ba);
            // The OCRA key hex is turned into bytes and used as the HMAC-SHA256 key over the
            // challenge bytes.
            hs = ProtocolUtilWeb.hmacSHA256(ba, buffer.getBytes()); // OCRA

            // A null MAC ends the send with a generic error before anything is saved or sent to
            // the server.
            if (hs == null) {
                theAccessor.onLog(TAG, 4, "Hashing failed");
                callback.fail(KeyCallbackError.ERROR);
                return;
            }
            String s = CipherUtilitiesWeb.bytesToHex(hs);
            // The keys object is written back before the HTTP call, so a save failure stops the
            // send without contacting the server.
            if (!PhoneAuthUtils.phoneAuthSaveKeys(isDebugLog, SerialNumber, uuid, jsonObj, theFileUtils, thePreferences, theAccessor)) {
                theAccessor.onLog(TAG, 4, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                callback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA); // FAILED_TO_SAVE_DATA
                return;
            }
            // The hex MAC goes to the server as the OCRA response, next to the hashed user id, the
            // stored serial number, the amount and both image byte arrays.
            String respStr = theIBKeyHTTPClient.checkScanVerify(isDebugLog, userId, serialNo, CheckNumber, Amount, Front, Back, s, theIBKey.mgmtUrl, theAccessor);
            if (isDebugLog) { theAccessor.onLog(TAG, 1, "checkScanVerify HTTP response: " + respStr); }

            if ((respStr == null) || respStr.isEmpty()) {
                theAccessor.onLog(TAG, 4, "checkScanVerify response is empty");
                callback.fail(KeyCallbackError.ERROR);
                return;
            }
            else {
                JSONObject jsonRespObj = new JSONObject(respStr);
                // Any ERROR field, whatever its shape, becomes CHECK_SCAN_ERROR; a key present in
                // the same response is then ignored.
                if (jsonRespObj.has("ERROR")) {
                    theAccessor.onLog(TAG, 4, "Check Scan Verify error: " + jsonRespObj.get("ERROR"));
                    callback.fail(KeyCallbackError.CHECK_SCAN_ERROR); // Check Scan Error
                    return;
                }

                m_requestKey = jsonRespObj.optString("key", null);
                if (m_requestKey == null) {
                    theAccessor.onLog(TAG,4,"checkScanVerify response has no KEY");
                    callback.fail(KeyCallbackError.ERROR);
                    return;
                } else if (isDebugLog) {
                    theAccessor.onLog(TAG,2,"Request KEY saved: " + m_requestKey );
                }

                // success is reported only after m_requestKey holds a non-null key, so details can
                // use it.
                callback.success();
            }
        } catch (GeneralSecurityException | JSONException e) {
            theAccessor.onLogError(TAG, "Check Scan Send Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Uses the key from the last successful send. A response with ERROR goes to completed or fail.
     * A pending state with no check number goes to inProgress, and anything else is parsed into
     * CheckScanDetails.
     */
    public void details(final boolean isDebugLog, final CheckScanResultCallback callback) {
        theAccessor.onLog(TAG, 2, "Check Scan Details start");

        if (!IBKeyCore.uuidStatus(isDebugLog, uuid, theAccessor, theIBKey, thePreferences, callback)) {
            return;
        }
        if (!IBKeyCore.activatedStatus(isDebugLog, theAccessor, theIBKey, theFileUtils, callback)) {
            return;
        }

        try {
            String respStr = theIBKeyHTTPClient.checkScanDetails(isDebugLog, m_requestKey, theIBKey.mgmtUrl, theAccessor);
            if (isDebugLog) { theAccessor.onLog(TAG, 1, "checkScanDetails HTTP response: " + respStr); }

            // Check for errors
            JSONObject jsonRespObj = new JSONObject(respStr);
            if (jsonRespObj.has("ERROR")) {
                Object iter = jsonRespObj.get("ERROR");
                // An ERROR array counts as completed only if every entry has a non-empty
                // localizedDescription; one blank entry turns the whole reply into a failure. An
                // empty array passes and completes with zero errors.
                if (iter instanceof JSONArray) {

                    JSONArray errors = (JSONArray) iter;
                    int size = errors.length();
                    boolean allErrorsValid = true;

                    CheckScanError[] checkScanErrors = new CheckScanError[size];
                    for (int i = 0; i < size; i++) {
                        checkScanErrors[i] = CheckScanError.fromJSON(errors.getJSONObject(i));

                        String desc = checkScanErrors[i].localizedDescription;
                        allErrorsValid &= desc != null && desc.length() > 0;
                    }

                    theAccessor.onLog(TAG, 4, "Check Scan Details errors: " + Arrays.toString(checkScanErrors));
                    if (allErrorsValid) {
                        callback.completed(checkScanErrors);
                    } else {
                        callback.fail(KeyCallbackError.CHECK_SCAN_ERROR); // Check Scan Error
                    }
                } else {
                    // An ERROR that is not an array, such as a plain string, always fails.
                    theAccessor.onLog(TAG, 4, "Check Scan Details error: " + iter.toString());
                    callback.fail(KeyCallbackError.CHECK_SCAN_ERROR); // Check Scan Error
                }

                return;
            }

            final String state = jsonRespObj.optString("state", null);
            final String checkNumber = jsonRespObj.optString("check_number", null);
            // The scan counts as in progress only while the state is PENDING in any letter case
            // and no check number has been assigned. For example, {"state":"pending"} calls
            // inProgress, but {"state":"PENDING","check_number":"1001"} is parsed as completed.
            if (state != null && state.equalsIgnoreCase("PENDING") && checkNumber == null) {
                callback.inProgress();
            } else {
                callback.completed(CheckScanDetails.fromJSON(jsonRespObj));
            }
        } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            theAccessor.onLogError(TAG, "Check Scan Details Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Static and independent of any instance: it builds its own Preferences from the given
     * accessor. It returns true only when accounts were stored and parsed; a stored empty array
     * still counts.
     */
    public static boolean disclaimerReviewedLocal(final IPlatformAccessor accessor) {
        // Marks every stored check scan account as having its disclaimer signed
        // and records that the pending disclaimer review has been done.
        accessor.onLog(TAG, 2, "disclaimerReviewed() Save Reviewed Pending");

        Preferences localPreferences = new Preferences();
        localPreferences.initialize(accessor);

        String data = localPreferences.fetchStringValue("CHECK_SCAN_ACCOUNTS");
        if (data != null && !data.isEmpty()) {
            try {
                JSONArray accounts = new JSONArray(data);
                int accountsLength = accounts.length();
                // Each account object is updated in place in the parsed array, and the whole array
                // is written back once the loop finishes.
                for (int i = 0; i < accountsLength; i++) {
                    JSONObject account = accounts.getJSONObject(i);
                    account.put("is_disclaimer_signed", true);
                    accounts.put(i, account);
                }

                // Both values are stored only after every account parsed, so a JSONException
                // leaves stored preferences unchanged and the method returns false.
                localPreferences.storeStringValue("CHECK_SCAN_ACCOUNTS", String.valueOf(accounts));
                localPreferences.storeStringValue("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED", String.valueOf(true));

                return true;
            } catch (JSONException e) {
                accessor.onLogError(IBKeyCheckScan.TAG, "disclaimerReviewedLocal Exception: ", e);
            }
        } else {
            accessor.onLog(IBKeyCheckScan.TAG, 4, "disclaimerReviewedLocal() No accounts found");
        }

        return false;
    }
}
