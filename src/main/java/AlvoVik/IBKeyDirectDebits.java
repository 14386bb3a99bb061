/*
 * Runs the device side of direct-debit requests and scanned-check images, each as a method that
 * checks device state, talks to the management server and reports through a callback. Most
 * operations come in pairs: the PIN-taking form reads stored key data, sends the serial number and
 * hashed device id after an init request, while the Cached form skips the key read and the init,
 * sends null for both, and may first swap in a placeholder session id. Approve and reject also
 * sign the request id, an action tag and a counter with HMAC-SHA256 under the stored OCRA key, and
 * save the key data before sending. Every response goes through the same order of checks: parse
 * the JSON, fail on either error field, fail on a nonzero code, then map the result. The redact
 * helpers mask listed fields before lookup responses are logged.
 */
package AlvoVik;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does no work of its own at construction beyond wiring; every public operation takes a callback
 * and reports through it instead of returning a value.
 */
public final class IBKeyDirectDebits {

    /**
     * Source of the accessor, file utilities, preferences and management URL; mgmtUrl is read
     * again on each request, so it reflects its value at call time.
     */
    public IBKey theIBKey;
    /**
     * One HTTP client per instance, shared by every request method here; runInitRequest receives
     * it before the follow-up call, and corruptSessionId changes its session id, so both affect
     * later calls made on this instance.
     */
    public IBKeyHTTPClient theIBKeyHTTPClient;
    public IPlatformAccessor theAccessor;
    public FileUtils theFileUtils;
    public Preferences thePreferences;

    /**
     * Device id read once at construction; each flow checks it through uuidStatus, and the PIN
     * flows send a SHA-1 hash of it instead of the raw value.
     */
    public String uuid;

    /**
     * Constructor
     *
     * @param theIBKey {@link IBKey}
     */
    public IBKeyDirectDebits(IBKey theIBKey) {
        // The collaborator fields take the references held by theIBKey at this moment, so
        // replacing those fields on theIBKey later is not seen by this instance.
        this.theIBKey = theIBKey;
        theIBKeyHTTPClient = new IBKeyHTTPClient();
        theAccessor = theIBKey.theAccessor;
        theFileUtils = theIBKey.theFileUtils;
        thePreferences = theIBKey.thePreferences;

        // A device id that changes after this point is not picked up until a new instance is
        // built.
        uuid = theAccessor.getUUID();
    }

    public final void corruptSessionId() {
        // In this class it is called only by the Cached flows, just before their request; when the
        // accessor's flag is set the client's session id is replaced by a fixed placeholder, so
        // the next request goes out with that id, and otherwise nothing changes.
        boolean corruptSessionId = theIBKey.theAccessor.isCorruptSessionId();
        if (corruptSessionId) {
            theIBKeyHTTPClient.sessionId("fakeSessionId");
        }
    }

    /******
     * Direct Debits retrieve Accounts
     */

    public void directDebitsGetTransactions(boolean userInteractionRequired, int accountType, String pin, int days, int count, DirectDebitsAccountCallback callback) {
        // Fetches the account list with a fresh key read; days and count are each optional, with
        // -1 meaning absent, and at most one of them may be given.
        theAccessor.onLog("IBKey Direct Debits", 2, "directDebitsGetTransactions start");
        // Example: days 30 with count -1 passes and sends only days; days 30 with count 10 fails
        // here, before any device or network check is made.
        if (days != -1 && count != -1) {
            theAccessor.onLog("IBKey Direct Debits", 3,
                    "directDebitsGetTransactions does not support days and count parameter together");
            callback.fail(KeyCallbackError.ERROR);
            return;
        }

        // uuidStatus and activatedStatus report their own failure to the callback, so a false
        // result only needs a return here.
        if (!IBKeyCore.uuidStatus(userInteractionRequired, uuid, theAccessor, theIBKey, thePreferences, callback)) return; // early return

        if (!IBKeyCore.activatedStatus(userInteractionRequired, theAccessor, theIBKey, theFileUtils, callback)) return; // early return

        String theResponse;
        JSONObject jsonResponse;
        String error;
        String errorString;
        try {
            // The hash is computed with the algorithm named here, and this hash, not the raw uuid,
            // is what the request carries.
            String hashedUUID = IBKeyUtils.getHashedUUID("SHA-1", uuid);
            // Returns null on failure
            JSONObject serverProcessData = PhoneAuthUtils.phoneAuthReadKeys
                    (userInteractionRequired, pin, uuid, theFileUtils, thePreferences, theAccessor);
            // A null result means the PIN or the stored key data could not be read; it is reported
            // as FAILED_TO_READ_DATA rather than ERROR.
            if (serverProcessData == null) {
                callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
                return; // early return
            }

            // optString gives an empty string when serialNo is missing, so the request still goes
            // out, carrying an empty serial.
            String serialNo = serverProcessData.optString("serialNo");

            // The init request runs only after the key read succeeds, so a failed read stops the
            // flow before anything is sent; its tag names this operation and it reports its own
            // failure.
            if (!IBKeyCore.runInitRequest(userInteractionRequired, "DD_GET_TRANSACTIONS", theAccessor, theIBKeyHTTPClient, theIBKey, callback)) {
                return; // early return
            }

            // -1 becomes null so the client receives no value for that parameter; any other value,
            // including 0, is passed as its decimal string.
            String daysString = (days == -1) ? null : Integer.toString(days);
            String countString = (count == -1) ? null : Integer.toString(count);

            theResponse = theIBKeyHTTPClient.directDebitsGetTransactions(userInteractionRequired, accountType, serialNo, hashedUUID, daysString, countString,
                    theIBKey.mgmtUrl, theAccessor);
            // The response is logged only for user-driven calls, and through
            // redactDDArrayResponse, so the listed fields of each result entry are masked unless
            // devLogs is on.
            if (userInteractionRequired) {
                theAccessor.onLog("IBKey Direct Debits", 1, "directDebitsGetTransactions HTTP response: " + redactDDArrayResponse(theResponse));
            }

            jsonResponse = new JSONObject(theResponse);

            // Both spellings of the error key are checked; optString returns an empty string for a
            // missing key, so either one being non-empty fails the call.
            errorString = jsonResponse.optString("ERROR");
            error = jsonResponse.optString("error");

            if (!errorString.isEmpty() || !error.isEmpty()) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsGetTransactions error: " + theResponse);
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            // A missing code defaults to -1 and so counts as failure; only an explicit 0 lets
            // parsing go on.
            int code = jsonResponse.optInt("code", -1);
            if (code != 0) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsGetTransactions error code: " + code);
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            // getJSONArray throws JSONException when result is missing or not an array, which the
            // catch below turns into ERROR; an empty array yields an empty result array passed to
            // success.
            JSONArray jsonResultAccounts = jsonResponse.getJSONArray("result");

            DirectDebitsAccount retval[] = new DirectDebitsAccount[jsonResultAccounts.length()];

            for (int i = 0; i < retval.length; i++) {
                JSONObject jsonResultTran = jsonResultAccounts.getJSONObject(i);
                // accountType is handed to each entry's parsing together with its JSON; an
                // exception from any single entry abandons the whole list.
                retval[i] = DirectDebitsAccount.fromJSON(jsonResultTran, accountType);
            }
            if (userInteractionRequired) {
                theAccessor.onLog("IBKey Direct Debits", 1, "directDebitsGetTransactions result: " + Arrays.toString(retval));
            }
            callback.success(retval);
        } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            theAccessor.onLogError("IBKey Direct Debits", "directDebitsGetTransactions Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }  // end try catch
    } // end directDebitsGetTransactions()

    public void directDebitsGetTransactionsCached(boolean userInteractionRequired, int accountType, int days, int count, DirectDebitsAccountCallback callback) {
        // Same list request without a PIN: no key read and no init request, so serial number and
        // hashed uuid go out as null, and a server reply that no session exists is mapped to its
        // own error below.
        theAccessor.onLog("IBKey Direct Debits", 2, "directDebitsGetTransactionsCached start");
        if (days != -1 && count != -1) {
            theAccessor.onLog("IBKey Direct Debits", 3,
                    "directDebitsGetTransactions does not support days and count parameter together");
            callback.fail(KeyCallbackError.ERROR);
            return;
        }

        if (!IBKeyCore.uuidStatus(userInteractionRequired, uuid, theAccessor, theIBKey, thePreferences, callback)) return; // early return

        if (!IBKeyCore.activatedStatus(userInteractionRequired, theAccessor, theIBKey, theFileUtils, callback)) return; // early return

        String theResponse;
        JSONObject jsonResponse;
        String error;
        String errorString;
        try {
            // Runs before the request so that a set flag affects this very call.
            corruptSessionId();

            String daysString = (days == -1) ? null : Integer.toString(days);
            String countString = (count == -1) ? null : Integer.toString(count);

            // Passing null for serial and hash is what separates this call from the PIN form; the
            // days and count handling is the same.
            theResponse = theIBKeyHTTPClient.directDebitsGetTransactions(userInteractionRequired, accountType, null, null, daysString, countString,
                    theIBKey.mgmtUrl, theAccessor);
            if (userInteractionRequired) {
                theAccessor.onLog("IBKey Direct Debits", 1, "directDebitsGetTransactionsCached HTTP response: " + redactDDArrayResponse(theResponse));
            }

            jsonResponse = new JSONObject(theResponse);

            errorString = jsonResponse.optString("ERROR");
            error = jsonResponse.optString("error");

            if (!errorString.isEmpty() || !error.isEmpty()) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsGetTransactionsCached error: " + theResponse);

                // Report a missing Direct Debits session with its own error
                if (!errorString.isEmpty() && (errorString.equalsIgnoreCase("No existing session") || errorString.equalsIgnoreCase("No accounts found"))) {
                    callback.fail(KeyCallbackError.DIRECT_DEBIT_NO_EXISTING_SESSION);
                } else {
                    callback.fail(KeyCallbackError.ERROR);
                }
                return; // early return
            }

            int code = jsonResponse.optInt("code", -1);
            if (code != 0) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsGetTransactionsCached error code: " + code);
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            // From here on the parsing matches the PIN form exactly, including failure on a
            // missing or non-array result.
            JSONArray jsonResultAccounts = jsonResponse.getJSONArray("result");

            DirectDebitsAccount retval[] = new DirectDebitsAccount[jsonResultAccounts.length()];

            for (int i = 0; i < retval.length; i++) {
                JSONObject jsonResultTran = jsonResultAccounts.getJSONObject(i);
                retval[i] = DirectDebitsAccount.fromJSON(jsonResultTran, accountType);
            }
            if (userInteractionRequired) {
                theAccessor.onLog("IBKey Direct Debits", 1, "directDebitsGetTransactionsCached result: " + Arrays.toString(retval));
            }
            callback.success(retval);
        } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            theAccessor.onLogError("IBKey Direct Debits", "directDebitsGetTransactionsCached Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }  // end try catch
    } // end directDebitsGetTransactionsCached()

    /******
     * Direct Debits Get Request
     */

    public void directDebitsGetRequestById(boolean userInteractionRequired, String pin, String requestId,
                                    DirectDebitsGetRequestCallback callback) {
        // Same gate, key read and init steps as directDebitsGetTransactions, but with the
        // DD_GET_TRANSACTION tag, a request id instead of days and count, and a single request as
        // the result.
        theAccessor.onLog("IBKey Direct Debits", 2, "directDebitsGetRequestById start");
        if (!IBKeyCore.uuidStatus(userInteractionRequired, uuid, theAccessor, theIBKey, thePreferences, callback)) return; // early return

        if (!IBKeyCore.activatedStatus(userInteractionRequired, theAccessor, theIBKey, theFileUtils, callback)) return; // early return

        String theResponse;
        JSONObject jsonResponse;
        String error;
        String errorString;
        try {
            String hashedUUID = IBKeyUtils.getHashedUUID("SHA-1", uuid);
            // Returns null on failure
            JSONObject serverProcessData = PhoneAuthUtils.phoneAuthReadKeys
                    (userInteractionRequired, pin, uuid, theFileUtils, thePreferences, theAccessor);
            if (serverProcessData == null) {
                callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
                return; // early return
            }
            String serialNo = serverProcessData.optString("serialNo");

            if (!IBKeyCore.runInitRequest(userInteractionRequired, "DD_GET_TRANSACTION", theAccessor, theIBKeyHTTPClient, theIBKey, callback)) {
                return; // early return
            }

            // The request id is passed through unchanged; a null or unknown id is left to the
            // server to answer.
            theResponse = theIBKeyHTTPClient.directDebitsGetTransaction(userInteractionRequired, serialNo,
                    hashedUUID, requestId, theIBKey.mgmtUrl, theAccessor);
            if (userInteractionRequired) {
                // Uses redactDDResponse because result here is a single object rather than an
                // array.
                theAccessor.onLog("IBKey Direct Debits", 1, "directDebitsGetTransaction HTTP response: " + redactDDResponse(theResponse));
            }

            jsonResponse = new JSONObject(theResponse);

            errorString = jsonResponse.optString("ERROR");
            error = jsonResponse.optString("error");

            if (!errorString.isEmpty() || !error.isEmpty()) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsGetTransaction error: " + theResponse);
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            int code = jsonResponse.optInt("code", -1);
            if (code != 0) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsGetTransaction error code: " + code);
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            // result is read as a string: a JSON object value comes back as its text, which
            // fromJSON parses again, and a missing result gives an empty string.
            String strResult = jsonResponse.optString("result");

            // A parse failure in fromJSON lands in the catch below; toString is only called when
            // logging is on.
            DirectDebitsRequest retval = DirectDebitsRequest.fromJSON(strResult);
            if (userInteractionRequired) {
                theAccessor.onLog("IBKey Direct Debits", 1, "directDebitsGetRequestById result: " + retval.toString());
            }
            callback.success(retval);
        } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            theAccessor.onLogError("IBKey Direct Debits", "directDebitsGetRequestById Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }  // end try catch
    } // end directDebitsGetRequestById()

    public void directDebitsGetRequestByIdCached(boolean userInteractionRequired, String requestId,
                                          DirectDebitsGetRequestCallback callback) {
        // Cached form of the single lookup: no PIN, no key read, no init, null serial and hash,
        // with the same two-phrase session mapping as the cached list.
        theAccessor.onLog("IBKey Direct Debits", 2, "directDebitsGetRequestByIdCached start");
        if (!IBKeyCore.uuidStatus(userInteractionRequired, uuid, theAccessor, theIBKey, thePreferences, callback)) return; // early return

        if (!IBKeyCore.activatedStatus(userInteractionRequired, theAccessor, theIBKey, theFileUtils, callback)) return; // early return

        String theResponse;
        JSONObject jsonResponse;
        String error;
        String errorString;
        try {
            corruptSessionId();

            // Null serial and hash mirror the cached list call; the request id alone identifies
            // what to fetch.
            theResponse = theIBKeyHTTPClient.directDebitsGetTransaction(userInteractionRequired, null,
                    null, requestId, theIBKey.mgmtUrl, theAccessor);
            if (userInteractionRequired) {
                theAccessor.onLog("IBKey Direct Debits", 1, "directDebitsGetTransactionCached HTTP response: " + redactDDResponse(theResponse));
            }

            jsonResponse = new JSONObject(theResponse);

            errorString = jsonResponse.optString("ERROR");
            error = jsonResponse.optString("error");

            if (!errorString.isEmpty() || !error.isEmpty()) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsGetTransactionCached error: " + theResponse);
                // Report a missing Direct Debits session with its own error
                if (!errorString.isEmpty() && (errorString.equalsIgnoreCase("No existing session") || errorString.equalsIgnoreCase("No accounts found"))) {
                    callback.fail(KeyCallbackError.DIRECT_DEBIT_NO_EXISTING_SESSION);
                } else {
                    callback.fail(KeyCallbackError.ERROR);
                }
                return; // early return
            }

            int code = jsonResponse.optInt("code", -1);
            if (code != 0) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsGetTransactionCached error code: " + code);
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            String strResult = jsonResponse.optString("result");

            DirectDebitsRequest retval = DirectDebitsRequest.fromJSON(strResult);
            if (userInteractionRequired) {
                theAccessor.onLog("IBKey Direct Debits", 1, "directDebitsGetRequestByIdCached result: " + retval.toString());
            }
            callback.success(retval);
        } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            theAccessor.onLogError("IBKey Direct Debits", "directDebitsGetRequestByIdCached Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }  // end try catch
    } // end directDebitsGetRequestByIdCached()

    /******
     * Direct Debits Approve/Reject Transaction
     */

    public void directDebitsApproveTransaction(boolean userInteractionRequired, String pin, String requestId,
                                        long[] approvedAccountIDList, BasicBinaryCallback callback) {
        // Approves a request for the listed account ids; unlike the lookups it signs the action
        // and writes the key data back before sending.
        theAccessor.onLog("IBKey Direct Debits", 2, "directDebitsApproveTransaction start");
        if (!IBKeyCore.uuidStatus(userInteractionRequired, uuid, theAccessor, theIBKey, thePreferences, callback)) return; // early return

        if (!IBKeyCore.activatedStatus(userInteractionRequired, theAccessor, theIBKey, theFileUtils, callback)) return; // early return

        String theResponse;
        JSONObject jsonResponse;
        String error;
        String errorString;
        try {
            String hashedUUID = IBKeyUtils.getHashedUUID("SHA-1", uuid); // throws NoSuchAlgorithmException

            // Returns null on failure
            JSONObject serverProcessData = PhoneAuthUtils.phoneAuthReadKeys
                    (userInteractionRequired, pin, uuid, theFileUtils, thePreferences, theAccessor);
            if (serverProcessData == null) {
                callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
                return; // early return
            }

            String serialNo = serverProcessData.optString("serialNo");

            // Both values come from the stored key data; a missing value becomes an empty string
            // and still goes into the signature.
            String OCRAKey = serverProcessData.optString("ocraKey");
            String counter = serverProcessData.optString("counter");

            // The signed text joins request id, action tag and counter with colons; example:
            // request id 42 with counter 7 gives 42:APR:7 before trimming.
            String data = requestId + ":APR:" + counter;
            // srpTrim is applied to the text and CipherUtilitiesWeb.trim to the key bytes, so the
            // hash is taken over the trimmed forms, not the raw ones.
            data = ProtocolUtilWeb.srpTrim(data); // Need to trim data
            byte[] keyBytes = CipherUtilitiesWeb.OCRAhexToBytes(OCRAKey);
            keyBytes = CipherUtilitiesWeb.trim(keyBytes);
            // getBytes with no argument uses the platform default charset.
            byte[] dataBytes = data.getBytes();

            // A null result is treated as hashing failure; an unusable key raises
            // InvalidKeyException instead, caught below.
            byte[] hmacResult = ProtocolUtilWeb.hmacSHA256(keyBytes, dataBytes);
            if (hmacResult == null) {
                theAccessor.onLog("IBKey Direct Debits", 4, "Hashing failed");
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            // The signature is sent as hex text rather than raw bytes.
            String dataHash = CipherUtilitiesWeb.bytesToHex(hmacResult);

            // Save the keys before sending the request
            if (!PhoneAuthUtils.phoneAuthSaveKeys(userInteractionRequired, pin, uuid, serverProcessData, theFileUtils, thePreferences, theAccessor)) {
                theAccessor.onLog("IBKey Direct Debits", 4, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                callback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
                return; // early return
            }

            // Init comes after signing and saving, so a failing init leaves the saved key data in
            // place.
            if (!IBKeyCore.runInitRequest(userInteractionRequired, "DD_APPROVE_TRANSACTION", theAccessor, theIBKeyHTTPClient, theIBKey, callback)) {
                return; // early return
            }

            // A null id list sends an empty string; otherwise ArrayUtils writes the ids into the
            // builder.
            StringBuilder approvedAccountIDs = new StringBuilder();
            if (approvedAccountIDList != null) {
                ArrayUtils.writeArray(approvedAccountIDs, approvedAccountIDList);
            }

            theResponse = theIBKeyHTTPClient.directDebitsApproveTransaction(userInteractionRequired, serialNo, hashedUUID,
                    requestId, approvedAccountIDs.toString(), dataHash, theIBKey.mgmtUrl, theAccessor);
            if (userInteractionRequired) {
                theAccessor.onLog("IBKey Direct Debits", 1, "directDebitsApproveTransaction HTTP response: " + theResponse);
            }

            jsonResponse = new JSONObject(theResponse);

            errorString = jsonResponse.optString("ERROR");
            error = jsonResponse.optString("error");

            if (!errorString.isEmpty() || !error.isEmpty()) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsApproveTransaction error: " + theResponse);
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            // Nonzero codes map as follows: 2 gives DIRECT_DEBIT_REQUEST_EXPIRED, 3 gives
            // DIRECT_DEBIT_INVALID_REQUEST_ID, and anything else, including a missing code read as
            // -1, gives ERROR.
            int code = jsonResponse.optInt("code", -1);
            if (code != 0) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsApproveTransaction error code: " + code);

                KeyCallbackError error2 = KeyCallbackError.ERROR;

                if (code == 2) {
                    error2 = KeyCallbackError.DIRECT_DEBIT_REQUEST_EXPIRED;
                }
                if (code == 3) {
                    error2 = KeyCallbackError.DIRECT_DEBIT_INVALID_REQUEST_ID;
                }

                callback.fail(error2); // user informed via callback
                return; // early return
            }

            // A missing flag counts as false; its value is what success reports to the caller.
            boolean csrReviewRequired = jsonResponse.optBoolean("csr_review_required", false);

            theAccessor.onLog("IBKey Direct Debits", 2, "directDebitsApproveTransaction succeeded");
            callback.success(csrReviewRequired);
        } catch (JSONException | InvalidKeyException e) {
            theAccessor.onLogError("IBKey Direct Debits", "directDebitsApproveTransaction Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }  // end try catch
    } // end directDebitsApproveTransaction()

    public void directDebitsRejectTransaction(boolean userInteractionRequired, String pin, String requestId,
                                       BasicBinaryCallback callback) {
        // Rejects a request with the same signing, save and init steps as approval, but with the
        // REJ tag and no account list; on success the callback always receives false.
        theAccessor.onLog("IBKey Direct Debits", 2, "directDebitsRejectTransaction start");
        if (!IBKeyCore.uuidStatus(userInteractionRequired, uuid, theAccessor, theIBKey, thePreferences, callback)) return; // early return

        if (!IBKeyCore.activatedStatus(userInteractionRequired, theAccessor, theIBKey, theFileUtils, callback)) return; // early return

        String theResponse;
        JSONObject jsonResponse;
        String error;
        String errorString;
        try {
            String hashedUUID = IBKeyUtils.getHashedUUID("SHA-1", uuid); // throws NoSuchAlgorithmException

            // Returns null on failure
            JSONObject serverProcessData = PhoneAuthUtils.phoneAuthReadKeys
                    (userInteractionRequired, pin, uuid, theFileUtils, thePreferences, theAccessor);
            if (serverProcessData == null) {
                callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
                return; // early return
            }

            String serialNo = serverProcessData.optString("serialNo");

            String OCRAKey = serverProcessData.optString("ocraKey");
            String counter = serverProcessData.optString("counter");

            // Example: request id 42 with counter 7 gives 42:REJ:7, so the signed text for a
            // rejection always differs from the one for an approval of the same request.
            String data = requestId + ":REJ:" + counter;
            data = ProtocolUtilWeb.srpTrim(data); // Need to trim data
            byte[] keyBytes = CipherUtilitiesWeb.OCRAhexToBytes(OCRAKey);
            keyBytes = CipherUtilitiesWeb.trim(keyBytes);
            byte[] dataBytes = data.getBytes();

            byte[] hmacResult = ProtocolUtilWeb.hmacSHA256(keyBytes, dataBytes);
            if (hmacResult == null) {
                theAccessor.onLog("IBKey Direct Debits", 4, "Hashing failed");
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            String dataHash = CipherUtilitiesWeb.bytesToHex(hmacResult);

            // Save the keys before sending the request
            if (!PhoneAuthUtils.phoneAuthSaveKeys(userInteractionRequired, pin, uuid, serverProcessData, theFileUtils, thePreferences, theAccessor)) {
                theAccessor.onLog("IBKey Direct Debits", 4, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                callback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
                return; // early return
            }

            if (!IBKeyCore.runInitRequest(userInteractionRequired, "DD_REJECT_TRANSACTION", theAccessor, theIBKeyHTTPClient, theIBKey, callback)) {
                return; // early return
            }

            // Unlike approval, no account ids are sent; the request id and signature carry the
            // whole decision.
            theResponse = theIBKeyHTTPClient.directDebitsRejectTransaction(userInteractionRequired, serialNo, hashedUUID,
                    requestId, dataHash, theIBKey.mgmtUrl, theAccessor);
            if (userInteractionRequired) {
                theAccessor.onLog("IBKey Direct Debits", 1, "directDebitsRejectTransaction HTTP response: " + theResponse);
            }

            jsonResponse = new JSONObject(theResponse);

            errorString = jsonResponse.optString("ERROR");
            error = jsonResponse.optString("error");

            if (!errorString.isEmpty() || !error.isEmpty()) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsRejectTransaction error: " + theResponse);
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            int code = jsonResponse.optInt("code", -1);
            if (code != 0) {
                theAccessor.onLog("IBKey Direct Debits", 4, "directDebitsRejectTransaction error code: " + code);

                // Same code mapping as approval: 2 is expired, 3 is an invalid request id, and any
                // other nonzero value is ERROR.
                KeyCallbackError error2 = KeyCallbackError.ERROR;
                if (code == 2) {
                    error2 = KeyCallbackError.DIRECT_DEBIT_REQUEST_EXPIRED;
                }
                if (code == 3) {
                    error2 = KeyCallbackError.DIRECT_DEBIT_INVALID_REQUEST_ID;
                }

                callback.fail(error2); // user informed via callback
                return; // early return
            }

            theAccessor.onLog("IBKey Direct Debits", 2, "directDebitsRejectTransaction succeeded");
            // Reject has no review flag to read, so success is called with false.
            callback.success(false);
        } catch (JSONException | InvalidKeyException e) {
            theAccessor.onLogError("IBKey Direct Debits", "directDebitsRejectTransaction Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }  // end try catch
    } // end directDebitsRejectTransaction()

    /* Redact sensitive information (transaction_list, request_list, aggr_list, aggr_list_html_base64, amount, currency and from_bank) */
    public final void redactDDJSONObjectResponse(JSONObject jobj) throws JSONException {
        // Overwrites each listed key that is present with the text <redacted>, changing the object
        // in place; absent keys are not added, and a null object is ignored.
        if (jobj == null) return;

        if (jobj.has("transaction_list")) {
            jobj.put("transaction_list", "<redacted>");
        }

        if (jobj.has("request_list")) {
            jobj.put("request_list", "<redacted>");
        }

        if (jobj.has("aggr_list")) {
            jobj.put("aggr_list", "<redacted>");
        }

        if (jobj.has("aggr_list_html_base64")) {
            jobj.put("aggr_list_html_base64", "<redacted>");
        }

        if (jobj.has("amount")) {
            jobj.put("amount", "<redacted>");
        }

        if (jobj.has("currency")) {
            jobj.put("currency", "<redacted>");
        }

        if (jobj.has("from_bank")) {
            jobj.put("from_bank", "<redacted>");
        }
    }

    public final String redactDDArrayResponse(String log) {
        // Masks the listed fields in every object of the result array and returns the
        // re-serialized text; null input, or devLogs being on, returns the log unchanged.
        if (log == null || IBKey.devLogs == true) return log;

        try {
            JSONObject jsonResponse = new JSONObject(log);

            // optJSONArray gives null for a missing or non-array result, leaving the length at 0,
            // so the text is re-serialized with nothing masked.
            JSONArray jsonArray = jsonResponse.optJSONArray("result");
            int arrayLength = 0;

            if (jsonArray != null) {
                arrayLength = jsonArray.length();
            }

            for (int i = 0; i < arrayLength; i++) {
                    // getJSONObject throws if an entry is not an object; the whole log is then
                    // replaced by the fixed message below.
                    redactDDJSONObjectResponse(jsonArray.getJSONObject(i));
            }

            return jsonResponse.toString();
        } catch (JSONException e) {
            // Unparseable input is not echoed back; only this fixed text is returned.
            return "redactDDArrayResponse JSONException";
        }
    }

    public final String redactDDResponse(String log) {
        // Single-object form: masks the fields of result when it is an object; a missing or
        // non-object result reaches redactDDJSONObjectResponse as null and is ignored there.
        if (log == null || IBKey.devLogs == true) return log;

        try {
            JSONObject jsonResponse = new JSONObject(log);
            redactDDJSONObjectResponse(jsonResponse.optJSONObject("result"));

            return jsonResponse.toString();
        } catch (JSONException e) {
            return "redactDDResponse JSONException";
        }
    }

    /******
     * Scan Deposit Get Images
     */

    public void getCheckImages(boolean userInteractionRequired, String pin,
                        long transactionId, CheckScanDetailsCallback callback) {

        // Fetches the front and back images of a scanned check by transaction id, following the
        // same gate, key read and init steps as the lookups; the transaction id is logged at the
        // start.
        theAccessor.onLog("IBKey Direct Debits", 2, "Scan Check getCheckImages start with " + transactionId);
        if (!IBKeyCore.uuidStatus(userInteractionRequired, uuid, theAccessor, theIBKey, thePreferences, callback)) return; // early return

        if (!IBKeyCore.activatedStatus(userInteractionRequired, theAccessor, theIBKey, theFileUtils, callback)) return; // early return

        String theResponse;
        try {
            String hashedUUID = IBKeyUtils.getHashedUUID("SHA-1", uuid);
            // Returns null on failure
            JSONObject serverProcessData = PhoneAuthUtils.phoneAuthReadKeys
                    (userInteractionRequired, pin, uuid, theFileUtils, thePreferences, theAccessor);
            if (serverProcessData == null) {
                callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
                return; // early return
            }
            String serialNo = serverProcessData.optString("serialNo");

            // The init tag SCAN_CHECK_GET_IMAGES is the only difference in setup from the
            // direct-debit lookups.
            if (!IBKeyCore.runInitRequest(userInteractionRequired, "SCAN_CHECK_GET_IMAGES", theAccessor, theIBKeyHTTPClient, theIBKey, callback)) {
                return; // early return
            }

            theResponse = theIBKeyHTTPClient.checkScanGetImages(userInteractionRequired, transactionId, serialNo, hashedUUID,
                    theIBKey.mgmtUrl, theAccessor);
            if (userInteractionRequired) {
                theAccessor.onLog("IBKey Direct Debits", 1, "checkScanGetImages HTTP response: " + theResponse);
            }

            // Every outcome, success or failure, is reported by this shared parser, so both image
            // flows answer the callback the same way.
            processCheckImagesResult(theResponse, callback);

        } catch (JSONException e) {
            // Only errors raised before the parser is called land here; processCheckImagesResult
            // catches its own.
            theAccessor.onLogError("IBKey Direct Debits", "checkScanGetImages Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }  // end try catch
    } //end getCheckImages

    public void getCheckImagesCached(boolean userInteractionRequired,
                              long transactionId, CheckScanDetailsCallback callback) {
        // Cached image fetch: no key read and no init request, with null serial and hash, and the
        // response handed to the same parser as the PIN form.
        theAccessor.onLog("IBKey Direct Debits", 2, "Scan Check getCheckImages cached start with " + transactionId);
        if (!IBKeyCore.uuidStatus(userInteractionRequired, uuid, theAccessor, theIBKey, thePreferences, callback)) return; // early return

        if (!IBKeyCore.activatedStatus(userInteractionRequired, theAccessor, theIBKey, theFileUtils, callback)) return; // early return

        // Runs before the request so that a set flag affects this fetch.
        corruptSessionId();

        String theResponse = theIBKeyHTTPClient.checkScanGetImages(userInteractionRequired, transactionId, null, null,
                theIBKey.mgmtUrl, theAccessor);
        if (userInteractionRequired) {
            theAccessor.onLog("IBKey Direct Debits", 1, "checkScanGetImages HTTP response: " + theResponse);
        }

        processCheckImagesResult(theResponse, callback);
    } //end getCheckImagesCached


    public final void processCheckImagesResult(String response, CheckScanDetailsCallback callback) {
        // Shared by both image flows: checks the error fields, then the code, then parses the
        // result object, then decodes each image separately.
        String errorString;
        String error;

        try {
            JSONObject jsonResponse = new JSONObject(response);

            errorString = jsonResponse.optString("ERROR");
            error = jsonResponse.optString("error");

            if (!errorString.isEmpty() || !error.isEmpty()) {
                theAccessor.onLog("IBKey Direct Debits", 4, "checkScanGetImages error: " + response);

                // Only No existing session is matched here; No accounts found gives plain ERROR,
                // unlike in the cached direct-debit flows.
                if (!errorString.isEmpty() && errorString.equalsIgnoreCase("No existing session")) {
                    callback.fail(KeyCallbackError.DIRECT_DEBIT_NO_EXISTING_SESSION);
                } else {
                    callback.fail(KeyCallbackError.ERROR);
                }
                return; // early return
            }

            int code = jsonResponse.optInt("code", -1);
            if (code != 0) {
                theAccessor.onLog("IBKey Direct Debits", 4, "checkScanGetImages error code: " + code);
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            // optJSONObject returns null for a missing or non-object result, which fails the call
            // instead of throwing.
            JSONObject resultObject = jsonResponse.optJSONObject("result");
            if (resultObject == null) {
                theAccessor.onLog("IBKey Direct Debits", 3, "GET_CHECK_IMAGES has no RESULT: " + response);
                callback.fail(KeyCallbackError.ERROR);
                return; // early return
            }

            // Details are parsed before the images, so a details error skips image decoding
            // entirely.
            CheckScanDetails retval = CheckScanDetails.fromJSON(resultObject);

            String strFront = resultObject.optString("base64_front_image");
            String strBack = resultObject.optString("base64_back_image");
            byte frontImageBinary[] = null;
            byte backImageBinary[] = null;

            // An empty image is logged and passed on as null while the other image is still
            // returned; both empty still counts as success.
            if (strFront.isEmpty()) {
                theAccessor.onLog("IBKey Direct Debits", 3, "checkScanGetImages received empty front image");
            } else {
                // decodeBase64 may throw UnsupportedEncodingException, which the catch below
                // reports as ERROR.
                frontImageBinary = theAccessor.decodeBase64(strFront);
            }

            if (strBack.isEmpty()) {
                theAccessor.onLog("IBKey Direct Debits", 3, "checkScanGetImages received empty back image");
            } else {
                backImageBinary = theAccessor.decodeBase64(strBack);
            }

            callback.success(retval, frontImageBinary, backImageBinary);
        } catch (JSONException | UnsupportedEncodingException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException e) {
            // A failure on either image fails the whole call, so the caller never receives one
            // image without the details.
            theAccessor.onLogError("IBKey Direct Debits", "checkScanGetImages Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    } // end processCheckImagesResult()

} // end class IBKeyDirectDebits
