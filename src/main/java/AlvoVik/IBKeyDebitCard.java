package AlvoVik;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Contains all API methods based around debit card functionality.
 *
 */
public final class IBKeyDebitCard {

    public IBKey theIBKey;
    public IBKeyHTTPClient theIBKeyHTTPClient;
    // Internal object used for storing info relating to TOTP code generation
    public JSONObject ocra = new JSONObject();

    /** Constructor; Sets IBKey and IBKeyHTTPClient references
     *
     * @param inputIBKey reference to the parent IBKey class
     */
    public IBKeyDebitCard(IBKey inputIBKey) {
        theIBKey = inputIBKey;
        // Each instance owns its own HTTP client. The parent IBKey supplies the accessor,
        // preferences, file utilities and management URL.
        theIBKeyHTTPClient = new IBKeyHTTPClient();
    }

    /** Check to see if a debit card in question will have an authorization approved given the provided circumstances
     *
     * @param debugLogs will dev logs be output in addition to standard logs (true = dev logs, false = no dev logs)
     * @param isDevelopmentConn flag passed along to the authorization request
     * @param merchant Merchant requesting debit card authorization
     * @param userPRN [Required]: The card PRN that will be pre-authorized
     * @param transactionAmount [Required]: The amount that will be spent
     * @param pmtType [Required]: The type of transaction that will be taking place
     * @param currency Currency in which the transaction will take place
     * @param userID [Required]: The user's ID stored in local storage
     * @param UUID [Required]: The UUID of this device the user is on
     * @param callback returns if the card will be authorized to perform given transaction
     */
    public void preAuthorizeDebitCardTransaction(boolean debugLogs, boolean isDevelopmentConn, String merchant, String userPRN, final String transactionAmount, PaymentType pmtType, String currency, String userID, String UUID, final DebitCardAuthCallback callback) {
        final IPlatformAccessor tmpAccessor = theIBKey.theAccessor;
        String httpUUID;
        String sNum;
        String jsonKey;
        String conData;
        String DCJSONString;
        JSONObject storedKeys;
        String otpp = "DC_PRE_AUTH";

        try {
            if (debugLogs)
                tmpAccessor.onLog("IBKey Debit Card", 1, "preAuthorizeDebitCardTransaction() called");

            // check if activated keys are saved on the device & complete idk validation step
            if (IBKeyCore.uuidStatus(debugLogs, UUID, tmpAccessor, theIBKey, theIBKey.thePreferences, callback) && IBKeyCore.activatedStatus(debugLogs, tmpAccessor, theIBKey, theIBKey.theFileUtils, callback)) {
                // get hashed UUID
                httpUUID = IBKeyUtils.getHashedUUID("SHA-1", UUID);

                // collect necessary data from persistent storage, if present
                storedKeys = PhoneAuthUtils.phoneAuthReadKeys(debugLogs, userID, UUID, theIBKey.theFileUtils, theIBKey.thePreferences, tmpAccessor);
                if (storedKeys != null) {
                    // temporarily store sNum, jsonKey, conData and DCJSONString
                    ocra.put("ocraKey", storedKeys.get("ocraKey"));
                    ocra.put("serialNo", storedKeys.get("serialNo"));
                    // sNum is read back from ocra rather than from storedKeys. getString throws if
                    // the value is missing, and the outer catch reports that as ERROR.
                    sNum = ocra.getString("serialNo");
                    ocra.put("counter", storedKeys.get("counter"));
                    jsonKey = ocra.getString("ocraKey");
                    // The HMAC message joins PRN, merchant, amount and the stored counter with
                    // colons, e.g. PRN "123", merchant "M1", amount "10.00" and counter "7" give
                    // "123:M1:10.00:7". The server can only match DCJSONString if it builds the
                    // message from the same fields in the same order.
                    conData = userPRN + ":" + merchant + ":" + transactionAmount + ":" + ocra.getString("counter");
                    conData = ProtocolUtilWeb.srpTrim(conData);
                    // The stored hex key is converted to bytes and trimmed, then used as the
                    // HMAC-SHA256 key over the message bytes. The hex result is sent along as
                    // DCJSONString.
                    DCJSONString = CipherUtilitiesWeb.bytesToHex(ProtocolUtilWeb.hmacSHA256(CipherUtilitiesWeb.trim(CipherUtilitiesWeb.OCRAhexToBytes(jsonKey)), conData.getBytes()));

                    // The keys are written back before any network call. If this save fails, no
                    // request is sent and the caller gets FAILED_TO_SAVE_DATA.
                    if (PhoneAuthUtils.phoneAuthSaveKeys(debugLogs, userID, UUID, ocra, theIBKey.theFileUtils, theIBKey.thePreferences, tmpAccessor)) {
                        try {
                            if (debugLogs)
                                tmpAccessor.onLog("IBKey Debit Card", 2, "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to init with server.");

                            // The network check runs only in this flow. The lock and balance flows
                            // go straight to the init request.
                            if (!IBKeyCore.networkStatus(tmpAccessor, callback))
                                return;

                            // send init request to management server
                            if (IBKeyCore.runInitRequest(debugLogs, otpp, tmpAccessor, theIBKeyHTTPClient, theIBKey, callback)) {
                                sendDebitCardAuthorization(debugLogs, isDevelopmentConn, httpUUID, sNum, userPRN, merchant, transactionAmount, pmtType, currency, DCJSONString, tmpAccessor, callback);
                            }
                        }
                        // inner method hit an exception in execution
                        catch (Exception E) {
                            tmpAccessor.onLog("IBKey Debit Card", 4, "preAuthorizeDebitCardTransaction()'s inner function hit an exception in execution");
                            tmpAccessor.onLogError("IBKey Debit Card", "Exception: ", E);
                            callback.fail(KeyCallbackError.ERROR);
                        }
                    }
                    // unable to save to persistent storage
                    else
                        callback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
                }
                // unable to read key from persistent storage
                else
                    callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
            }
        }
        // inner method hit an exception in execution
        catch (Exception e) {
            tmpAccessor.onLog("IBKey Debit Card", 4, "preAuthorizeDebitCardTransaction() hit an exception in execution");
            tmpAccessor.onLogError("IBKey Debit Card", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /** Collects data to send to the CK Management Server to preAuthorize a debit card transaction
     *
     * @param debugLogs will dev logs be output in addition to standard logs (true = dev logs, false = no dev logs)
     * @param isDevelopmentConn flag passed along to the authorization request
     * @param httpUUID [Required]: The hashed UUID of this device the user is on
     * @param sNum The serialNumber used in the TOTP generation
     * @param userPRN The card PRN that will be pre-authorized
     * @param merchantID Merchant requesting debit card authorization
     * @param transactionAmount [Required]: The amount that will be spent
     * @param pmtType [Required]: The type of transaction that will be taking place
     * @param currency Currency in which the transaction will take place
     * @param DCJsonString hex HMAC created from the ocra values
     * @param callback returns if the card will be authorized to perform given transaction
     */
    public final void sendDebitCardAuthorization(boolean debugLogs, boolean isDevelopmentConn, String httpUUID, String sNum, String userPRN, String merchantID, String transactionAmount, PaymentType pmtType, String currency, String DCJsonString, IPlatformAccessor tmpAccessor, DebitCardAuthCallback callback) {
        String preAuthorizeDCResponse;

        if (debugLogs)
            tmpAccessor.onLog("IBKey Debit Card", 1, "sendDebitCardAuthorization() called");

        // send request to CK server to determine if the specified transaction should be approved
        preAuthorizeDCResponse = theIBKeyHTTPClient.httpAuthorizeDebitCard(debugLogs, isDevelopmentConn, httpUUID, sNum, userPRN, merchantID, transactionAmount, pmtType.name(), currency, DCJsonString, theIBKey.mgmtUrl, tmpAccessor);
        if (debugLogs)
            tmpAccessor.onLog("IBKey Debit Card", 2, "httpAuthorizeDCResponse: " + preAuthorizeDCResponse);

        // check server response for errors
        if (theIBKey.checkResponseForErrors(preAuthorizeDCResponse)) {
            // The server error code is translated for the callback, and the raw code is logged.
            KeyCallbackError error = dcErrorInterpreter(theIBKey.getResponseError(preAuthorizeDCResponse));
            tmpAccessor.onLog("IBKey Debit Card", 4, "sendDebitCardAuthorization() error: " + theIBKey.getResponseError(preAuthorizeDCResponse));
            callback.fail(error);
        }
        // no error present, pass along debit card authorization result and expiration date
        else {
            // A RESULT value other than "true", in any letter case, parses as false. That means
            // the authorization was declined, not that the call failed.
            callback.success(Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(preAuthorizeDCResponse, "RESULT", tmpAccessor)),
                    IBKeyHTTPClient.getJSONValue(preAuthorizeDCResponse, "EXPIRATION", tmpAccessor));
        }
    }

    /** Locks or unlocks the debit card based on user input.
     *
     * @param debugLogs will dev logs be output in addition to standard logs (true = dev logs, false = no dev logs)
     * @param userID [Required]: The user's ID stored in local storage
     * @param UUID [Required]: The UUID of this device the user is on
     * @param userPRN [Required]: The user's PRN stored in local storage
     * @param lockOrUnlock [Required]: if the card should be locked (true) or unlocked (false)
     * @param callback returns true if the server reported success, false if it reported failure
     */
    public void debitCardLockOrUnlock(boolean debugLogs, String userID, String UUID, String userPRN, boolean lockOrUnlock, final BasicBinaryCallback callback) {
        final IPlatformAccessor tmpAccessor = theIBKey.theAccessor;
        String httpUUID;
        String sNum;
        String jsonKey;
        String conData;
        String DCJSONString;
        JSONObject storedKeys;
        final String otpp = "DC_LOCK";

        try {
            if (debugLogs)
                tmpAccessor.onLog("IBKey Debit Card", 1, "debitCardLockOrUnlock() called with lock = " + lockOrUnlock);

            // check if activated keys are saved on the device & complete idk validation step
            if (IBKeyCore.uuidStatus(debugLogs, UUID, tmpAccessor, theIBKey, theIBKey.thePreferences, callback) && IBKeyCore.activatedStatus(debugLogs, tmpAccessor, theIBKey, theIBKey.theFileUtils, callback)) {
                // get hashed UUID
                httpUUID = IBKeyUtils.getHashedUUID("SHA-1", UUID);

                // collect necessary data from persistent storage
                storedKeys = PhoneAuthUtils.phoneAuthReadKeys(debugLogs, userID, UUID, theIBKey.theFileUtils, theIBKey.thePreferences, tmpAccessor);
                if (storedKeys != null) {
                    // temporarily store sNum, jsonKey, conData and DCJSONString
                    ocra.put("ocraKey", storedKeys.get("ocraKey"));
                    ocra.put("serialNo", storedKeys.get("serialNo"));
                    sNum = ocra.getString("serialNo");
                    ocra.put("counter", storedKeys.get("counter"));
                    jsonKey = ocra.getString("ocraKey");
                    // The lock message contains only the PRN and the counter, e.g. "123:7". It has
                    // no merchant or amount, so its HMAC differs from the pre-authorization one
                    // even for the same card and counter.
                    conData = userPRN + ":" + ocra.getString("counter");
                    conData = ProtocolUtilWeb.srpTrim(conData);
                    DCJSONString = CipherUtilitiesWeb.bytesToHex(ProtocolUtilWeb.hmacSHA256(CipherUtilitiesWeb.trim(CipherUtilitiesWeb.OCRAhexToBytes(jsonKey)), conData.getBytes()));

                    if (PhoneAuthUtils.phoneAuthSaveKeys(debugLogs, userID, UUID, ocra, theIBKey.theFileUtils, theIBKey.thePreferences, tmpAccessor)) {
                        try {
                            // The init request must succeed before the lock call. When it returns
                            // false, this method returns without calling the callback again.
                            if (!IBKeyCore.runInitRequest(debugLogs, otpp, tmpAccessor, theIBKeyHTTPClient, theIBKey, callback))
                                return;

                            if (debugLogs)
                                tmpAccessor.onLog("IBKey Debit Card", 2, "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to lockOrUnlock debit card with lock: " + lockOrUnlock);

                            String getLockDebitCardResponse = theIBKeyHTTPClient.lockOrUnlockDebitCard(debugLogs, IBKey.devLogs, httpUUID, sNum, userPRN, lockOrUnlock, DCJSONString, theIBKey.mgmtUrl, tmpAccessor);
                            if (debugLogs)
                                tmpAccessor.onLog("IBKey Debit Card", 2, "debitCardLockResponse: " + getLockDebitCardResponse);

                            if (theIBKey.checkResponseForErrors(getLockDebitCardResponse)) {
                                KeyCallbackError error = dcErrorInterpreter(theIBKey.getResponseError(getLockDebitCardResponse));
                                tmpAccessor.onLog("IBKey Debit Card", 4, "checkDebitCardResponse() error: " + theIBKey.getResponseError(getLockDebitCardResponse));
                                callback.fail(error);
                                return;
                            }
                            else {
                                // all is well and the debit card has been locked/unlocked as requested
                                if (Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(getLockDebitCardResponse, "RESULT", tmpAccessor))) {
                                    // Local card state is updated only after the server reports
                                    // RESULT true. A server-side failure leaves DEBIT_CARDS
                                    // unchanged.
                                    ArrayList<DebitCard> cards = IBKey.getStoredDebitCards(debugLogs, tmpAccessor);
                                    if(debugLogs && IBKey.devLogs)
                                        tmpAccessor.onLog("IBKey Debit Card", 2, "pre, debit card pref string: " + theIBKey.thePreferences.fetchStringValue("DEBIT_CARDS"));
                                    if(cards != null) {

                                        // Every stored card with a matching PRN has its locked
                                        // flag set to the requested value. Cards with other PRNs
                                        // keep their flag.
                                        for (int i = 0; i < cards.size(); i++) {
                                            if (cards.get(i).PRN.equals(userPRN)) {
                                                tmpAccessor.onLog("IBKey Debit Card", 4, ((lockOrUnlock) ? "locking" : "unlocking") +
                                                        " for PRN: " + tmpAccessor.obfuscateForLog(userPRN));
                                                if (cards.get(i).locked != lockOrUnlock) {
                                                    cards.get(i).locked = lockOrUnlock;
                                                }
                                                else
                                                    tmpAccessor.onLog("IBKey Debit Card", 3, "Debit card " + tmpAccessor.obfuscateForLog(userPRN) + " lock status is already " + ((lockOrUnlock) ? "locked" : "unlocked") + ". Failing now.");
                                            }
                                            else
                                                tmpAccessor.onLog("IBKey Debit Card", 3, "Could not find the specified debit card " + tmpAccessor.obfuscateForLog(userPRN) + "in local storage");
                                        }
                                    }
                                    // The whole list is rewritten as an array of [PRN, locked]
                                    // pairs, e.g. [["123",true],["456",false]]. If no cards are
                                    // stored, an empty array "[]" replaces the preference.
                                    JSONArray jsonCard = new JSONArray();
                                    if(cards != null) {
                                        for (int i = 0; i < cards.size(); i++) {
                                            JSONArray jsonSubObj = new JSONArray();
                                            jsonSubObj.put(0, cards.get(i).PRN);
                                            jsonSubObj.put(1, cards.get(i).locked);
                                            jsonCard.put(jsonSubObj);
                                        }
                                    }
                                    theIBKey.thePreferences.storeStringValue("DEBIT_CARDS", jsonCard.toString());
                                    if(debugLogs && IBKey.devLogs)
                                        tmpAccessor.onLog("IBKey Debit Card", 2, "post, debit card pref string: " + theIBKey.thePreferences.fetchStringValue("DEBIT_CARDS"));
                                    // Success is reported even when no stored card matched the
                                    // PRN, because the server already accepted the change.
                                    callback.success(true);
                                }
                                else {
                                    tmpAccessor.onLog("IBKey Debit Card", 3, "Server reported that the " + ((lockOrUnlock) ? "lock" : "unlock") +
                                            " attempt for card " + tmpAccessor.obfuscateForLog(userPRN) + " failed.");
                                    // Calling success(false) separates a server-side refusal from
                                    // a transport or parsing error, which goes through fail.
                                    callback.success(false);
                                }
                            }
                        }
                        // inner method hit an exception in execution
                        catch (Exception E) {
                            tmpAccessor.onLog("IBKey Debit Card", 4, "debitCardLockOrUnlock()'s inner function hit an exception in execution");
                            tmpAccessor.onLogError("IBKey Debit Card", "Exception: ", E);
                            callback.fail(KeyCallbackError.ERROR);
                        }
                    }
                    // unable to save to persistent storage
                    else
                        callback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
                }
                // unable to read key from persistent storage
                else
                    callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
            }
        }
        // inner method hit an exception in execution
        catch (Exception e) {
            tmpAccessor.onLog("IBKey Debit Card", 4, "debitCardLockOrUnlock() hit an exception in execution");
            tmpAccessor.onLogError("IBKey Debit Card", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /** Determines if the MeTA merchant list needs an update.
     *
     * @param theAccessor external implemented interface to pass local device info
     * @return true if no last update time is stored, it lies in the future, or it is more than 20 hours old
     */
    public final boolean updateMerchantListNeeded(IPlatformAccessor theAccessor) {
        String merchantListUpdatePref;
        long lastReportedTimestamp, rightNow;


        theAccessor.onLog("IBKey Debit Card", 1, "updateMerchantListNeeded start");
        // A new Preferences instance is created here from the passed accessor, rather than using
        // the parent's.
        Preferences mPreferences = new Preferences();
        mPreferences.initialize(theAccessor);
        merchantListUpdatePref = mPreferences.fetchStringValue("MERCHANT_LIST_UPDATED_AT");
        if ((merchantListUpdatePref == null) || (merchantListUpdatePref.isEmpty())) {
            theAccessor.onLog("IBKey Debit Card", 2, "No date for when we last reported to the server. Update needed.");
            return true;
        }

        // The stored value is in epoch seconds. Non-numeric text throws NumberFormatException, and
        // this method does not catch it.
        lastReportedTimestamp = Long.parseLong(merchantListUpdatePref);
        rightNow = System.currentTimeMillis() / 1000L;
        // A stored time later than now, e.g. after a clock change, forces an update instead of
        // waiting out a window that started in the future.
        if (rightNow < lastReportedTimestamp) {
            theAccessor.onLog("IBKey Debit Card", 3, "Current date passed in to updateNeeded() is earlier than the recorded date of last update");
            return true;
        }

        // The window is 20 h = 72000 s. For example, a value stored at 1000 needs an update only
        // once now exceeds 73000. At exactly 73000 the check is still false.
        long twentyHoursInSeconds = 20 * 60 * 60;
        boolean timerCheck = (lastReportedTimestamp + twentyHoursInSeconds < rightNow);
        theAccessor.onLog("IBKey Debit Card", 1, "updateMerchantListNeeded response: " + timerCheck);
        return timerCheck;
    }

    /** Performs request to the CK Management Service to obtain an updated list of merchants supported by MeTA
     * @param isDevelopmentConn flag passed along to the init and merchant list requests
     * @param callback returns if the merchant list has been updated
     */
    public void updateMerchantList(boolean isDevelopmentConn, BasicBinaryCallback callback) {
        final IPlatformAccessor tmpAccessor = theIBKey.theAccessor;

        // perform actions if a merchant list update is needed
        if (updateMerchantListNeeded(tmpAccessor)) {
            tmpAccessor.onLog("IBKey Debit Card", 2, "updateMerchantList start");

            try {
                // send initialize/re-initialize request to CK Management Service
                if (!IBKeyCore.runInitRequest(isDevelopmentConn, "DC_MERCHANTS", tmpAccessor, theIBKeyHTTPClient, theIBKey, callback))
                    return;

                // send request to obtain merchant list update
                String merchantListResponse = theIBKeyHTTPClient.getMerchantList(isDevelopmentConn, theIBKey.mgmtUrl, tmpAccessor);
                tmpAccessor.onLog("IBKey Debit Card", 1, "merchantListResponse: " + merchantListResponse);

                // parse the JSON obtained from the merchant list response
                JSONObject merchantListJSON = new JSONObject(merchantListResponse);

                // optString returns "" when ERROR is absent, so an empty string means no error.
                String error = merchantListJSON.optString("ERROR");
                if (!error.isEmpty()) {
                    KeyCallbackError responseError = IBKey.generalErrorInterpreter(error);
                    tmpAccessor.onLog("IBKey Debit Card", 4, "merchantListResponse() error: " + error);
                    callback.fail(responseError);
                    return;
                }
                else if (!merchantListJSON.has("DC_MERCHANTS")) {
                    tmpAccessor.onLog("IBKey Debit Card", 2, "No merchants reported by server.");
                    callback.success(false);
                    return;
                }

                // collect merchant list value
                String localMeTAMerchantListRaw = merchantListJSON.getString("DC_MERCHANTS");
                // retrieve currently stored list
                String storedMeTAMerchantListRaw = tmpAccessor.fetchPrefStringValue("DC_MERCHANTS");
                // perform a comparison to see if there is a need to swap out the list in local storage

                if (storedMeTAMerchantListRaw != null && storedMeTAMerchantListRaw.equals(localMeTAMerchantListRaw)) {
                    tmpAccessor.onLog("IBKey Debit Card", 2, "No change in the merchant list");
                    tmpAccessor.storePrefStringValue("MERCHANT_LIST_UPDATED_AT", String.valueOf(System.currentTimeMillis() / 1000L));
                    callback.success(false);
                    return;
                }
                else {
                    // Verify we didn't get an empty Merchant List
                    JSONArray jarr = new JSONArray(localMeTAMerchantListRaw);
                    if (jarr.length() == 0) {
                        tmpAccessor.onLog("IBKey Debit Card", 2, "Empty merchant list reported by server.");
                        callback.success(false);
                        return;
                    }
                    // update the list in local storage
                    tmpAccessor.storePrefStringValue("DC_MERCHANTS", localMeTAMerchantListRaw);
                    tmpAccessor.storePrefStringValue("MERCHANT_LIST_UPDATED_AT", String.valueOf(System.currentTimeMillis() / 1000L));
                    tmpAccessor.onLog("IBKey Debit Card", 2, "Merchant list updated");
                    callback.success(true);
                }
            }
            // caught JSON parsing exception, fail out
            catch (JSONException jex) {
                tmpAccessor.onLogError("IBKey Debit Card", "Exception: ", jex);
                callback.fail(KeyCallbackError.ERROR);
            }
        }
        else {
            tmpAccessor.onLog("IBKey Debit Card", 1, "updateMerchantList will not start");
            callback.success(false);
        }
    }

    /** Collects the proper values necessary to obtain a debit card balance from the CK Server
     *
     * @param debugLogs will dev logs be output in addition to standard logs (true = dev logs, false = no dev logs)
     * @param userID [Required]: The user's ID stored in local storage
     * @param PRN [Required]: The user's PRN stored in local storage
     * @param currencyIn [Optional]: The 3 letter currency in which value should be expressed, USD when null
     * @param UUID [Required]: The UUID of this device the user is on
     * @param theAccessor external implemented interface to pass local device info
     * @param pref_ctx external implemented interface to pass local storage actions
     * @param theFileUtils file utility
     * @param callback returns the spending amount, its currency and the timestamp of the spending info
     */
    public void checkDCBalance(boolean debugLogs, String userID, String PRN, String currencyIn, String UUID, IPlatformAccessor theAccessor, Preferences pref_ctx, FileUtils theFileUtils, DebitCardBalanceCallback callback) {
        String httpUUID;
        String sNum;
        String jsonKey;
        String conData;
        String DCJSONString;
        final IPlatformAccessor tmpAccessor = theAccessor;
        JSONObject storedKeys;
        final String otpp = "DC_BALANCE";
        String currency = currencyIn;

        try {
            if (debugLogs)
                tmpAccessor.onLog("IBKey Debit Card", 1, "checkDCBalance() called for PRN: " + PRN);

            // check if activated keys are saved on the device & complete idk validation step
            if (IBKeyCore.uuidStatus(debugLogs, UUID, tmpAccessor, theIBKey, pref_ctx, callback) && IBKeyCore.activatedStatus(debugLogs, tmpAccessor, theIBKey, theFileUtils, callback)) {
                // check if a currency was provided
                if (currency == null) {
                    // if no currency provided, set currency to USD
                    tmpAccessor.onLog("IBKey Debit Card", 3, "input currency is null, setting to USD");
                    currency = "USD";
                }

                httpUUID = IBKeyUtils.getHashedUUID("SHA-1", UUID);

                // collect necessary data from persistent storage
                storedKeys = PhoneAuthUtils.phoneAuthReadKeys(debugLogs, userID, UUID, theFileUtils, pref_ctx, tmpAccessor);
                if (storedKeys != null) {
                    // temporarily store sNum, jsonKey, conData and DCJSONString
                    ocra.put("ocraKey", storedKeys.get("ocraKey"));
                    ocra.put("serialNo", storedKeys.get("serialNo"));
                    sNum = ocra.getString("serialNo");
                    ocra.put("counter", storedKeys.get("counter"));
                    jsonKey = ocra.getString("ocraKey");
                    // The balance HMAC uses the same "PRN:counter" shape as the lock request. The
                    // currency is sent separately and is not part of the signed message.
                    conData = PRN + ":" + ocra.getString("counter");
                    conData = ProtocolUtilWeb.srpTrim(conData);
                    DCJSONString = CipherUtilitiesWeb.bytesToHex(ProtocolUtilWeb.hmacSHA256(CipherUtilitiesWeb.trim(CipherUtilitiesWeb.OCRAhexToBytes(jsonKey)), conData.getBytes()));

                    if (PhoneAuthUtils.phoneAuthSaveKeys(debugLogs, userID, UUID, ocra, theFileUtils, pref_ctx, tmpAccessor)) {
                        try {
                            // init request to CK server needed
                            if (IBKeyCore.runInitRequest(debugLogs, otpp, tmpAccessor, theIBKeyHTTPClient, theIBKey, callback)) {
                                if (debugLogs)
                                    tmpAccessor.onLog("IBKey Debit Card", 2, "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to obtain balance for PRN: " + PRN);

                                String checkDebitCardBalanceResponse = theIBKeyHTTPClient.checkDebitCardBalance(debugLogs, IBKey.devLogs, httpUUID, sNum, PRN, currency, DCJSONString, theIBKey.mgmtUrl, tmpAccessor);
                                if (debugLogs)
                                    tmpAccessor.onLog("IBKey Debit Card", 2, "debitCardBalanceResponse: " + checkDebitCardBalanceResponse);

                                if (theIBKey.checkResponseForErrors(checkDebitCardBalanceResponse)) {
                                    KeyCallbackError error = dcErrorInterpreter(theIBKey.getResponseError(checkDebitCardBalanceResponse));
                                    tmpAccessor.onLog("IBKey Debit Card", 4, "checkDebitCardResponse() error: " + theIBKey.getResponseError(checkDebitCardBalanceResponse));
                                    callback.fail(error);
                                }
                                else {
                                    JSONObject checkDebitCardBalanceJSON = new JSONObject(checkDebitCardBalanceResponse);
                                    JSONObject checkDebitCardBalanceJSONParam = checkDebitCardBalanceJSON.getJSONObject("DEBIT_CARD");
                                    // All three fields must be present, or the result is
                                    // SERVER_ERROR with no partial success. A response missing
                                    // DEBIT_CARD itself throws and is reported as ERROR.
                                    if (!checkDebitCardBalanceJSONParam.has("SPENDING_INFO_TIMESTAMP") || !checkDebitCardBalanceJSONParam.has("SPENDING_CURRENCY") || !checkDebitCardBalanceJSONParam.has("SPENDING_AMOUNT")) {
                                        tmpAccessor.onLog("IBKey Debit Card", 4, "missing response param in: " + checkDebitCardBalanceJSON);
                                        callback.fail(KeyCallbackError.SERVER_ERROR);
                                        return;
                                    }
                                    callback.success(
                                            checkDebitCardBalanceJSONParam.getInt("SPENDING_AMOUNT"),
                                            checkDebitCardBalanceJSONParam.getString("SPENDING_CURRENCY"),
                                            checkDebitCardBalanceJSONParam.getLong("SPENDING_INFO_TIMESTAMP"));
                                }
                            }
                        }
                        // inner method hit an exception in execution
                        catch (Exception E) {
                            tmpAccessor.onLog("IBKey Debit Card", 4, "debitCardLockOrUnlock()'s inner function hit an exception in execution");
                            tmpAccessor.onLogError("IBKey Debit Card", "Exception: ", E);
                            callback.fail(KeyCallbackError.ERROR);
                        }
                    }
                    // could not save to persistent storage
                    else
                        callback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
                }
                // could not read from persistent storage
                else
                    callback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
            }
        }
        // inner method hit an exception in execution
        catch (Exception e) {
            tmpAccessor.onLog("IBKey Debit Card", 4, "checkDCBalance() hit an exception in execution");
            tmpAccessor.onLogError("IBKey Debit Card", "Exception: ", e);
            callback.fail(KeyCallbackError.ERROR);
        }
    }

    /** Converts the CK Management Server error codes to human-readable version relating to debit card functionality
     *
     * @param errorCode error responded received from the CK management Server
     * @return human-readable version of the error received from the CK Management Server
     */
    public static KeyCallbackError dcErrorInterpreter(String errorCode) {
        KeyCallbackError theError;

        // errorCode must not be null, because switching on a null String throws
        // NullPointerException. Any code not listed here maps to SERVER_ERROR.
        switch (errorCode) {
            case "01":
                theError = KeyCallbackError.DC_01_INSUFFCIENT_FUNDS;
                break;
            case "99":
                theError = KeyCallbackError.DC_99_UNABLE_TO_CREDIT_CHECK;
                break;
            case "100":
                theError = KeyCallbackError.DC_100_SYSTEM_ERROR;
                break;
            case "101":
                theError = KeyCallbackError.DC_101_INVALID_IB_KEY;
                break;
            case "102":
                theError = KeyCallbackError.DC_102_INVALID_PRN;
                break;
            case "103":
                theError = KeyCallbackError.DC_103_INVALID_HMAC;
                break;
            case "WEB_SERVER_ERROR":
                theError = KeyCallbackError.SE_WEB_SERVER_ERROR;
                break;
            default:
                theError = KeyCallbackError.SERVER_ERROR;
                break;
        }

        return theError;
    }
}
