/*
 * Runs a two-step data read against the management server for an activated app. initDataRead
 * checks activation and network, processDDParameters checks the server environment and session,
 * and getSessionData then fetches a challenge and message type that reach the caller through
 * DataDeliveryInitCallback.success. The caller next passes its challenge response to
 * completeDataRead, which posts it and, when auth_res is true, hands two name/value pairs to
 * DataDeliveryCompleteCallback. The dataRequested flag is shared between initDataRead and
 * processDDParameters, and both public entry points turn unexpected exceptions into
 * KeyCallbackError.ERROR.
 */
package AlvoVik;

import org.json.JSONException;
import org.json.JSONObject;

public final class IBKeyDataDelivery {

    public IBKey theIBKey;
    /**
     * Created once per instance and reused by both the init step and the complete step.
     */
    public IBKeyHTTPClient theIBKeyHTTPClient;

    /**
     * Guards processDDParameters: set true on entry there and cleared only by initDataRead.
     */
    public boolean dataRequested = false;

    public IBKeyDataDelivery(IBKey key) {
        this.theIBKey = key;
        this.theIBKeyHTTPClient = new IBKeyHTTPClient();
    }

    /*
     ************************************
     Data Delivery Methods
     ************************************
     */

    public void initDataRead(boolean bEnableLogging, String ddMsgType, DataDeliveryInitCallback dataDeliveryInitCallback) {

        final IPlatformAccessor theAccessor = this.theIBKey.theAccessor;

        // Cleared here so that each new initDataRead can pass the guard in processDDParameters.
        this.dataRequested = false;

        if (bEnableLogging) {
            theAccessor.onLog("IBKey Data Delivery", 1, "initDataRead() called");
        }

        // Ensure that registration has been completed
        if (!IBKey.isAppActivatedLite(bEnableLogging, theAccessor)) {
            theAccessor.onLog("IBKey Data Delivery", 4, "Error: an activated app is required.");
            final KeyCallbackError ibkeyError = KeyCallbackError.APP_NOT_ACTIVATED;
            dataDeliveryInitCallback.fail(ibkeyError);
            return;
        }

        // A JSONException from processDDParameters or getSessionData also lands in the catch below
        // and is reported as ERROR. One example is a success response without a challenge key.
        try {

            boolean bNetworkOnline = theAccessor.getNetworkConnectivity();

            if (bNetworkOnline) {

                processDDParameters(bEnableLogging, ddMsgType, theAccessor, dataDeliveryInitCallback);

            } else {
                theAccessor.onLog("IBKey Data Delivery", 4, "No network connectivity.");

                final KeyCallbackError ibkeyError = KeyCallbackError.NO_NETWORK_CONNECTIVITY;
                dataDeliveryInitCallback.fail(ibkeyError);
            }

        } catch (Exception ex) {

            theAccessor.onLog("IBKey Data Delivery", 4, "initDataRead() hit an exception in execution");
            theAccessor.onLogError("IBKey Data Delivery", "Exception: ", ex);

            final KeyCallbackError ibkeyError = KeyCallbackError.ERROR;
            dataDeliveryInitCallback.fail(ibkeyError);
        }
    }

    public final void processDDParameters(final boolean bEnableLogging, final String ddMsgType, final IPlatformAccessor theAccessor, final DataDeliveryInitCallback dataDeliveryInitCallback) throws JSONException {

        if(bEnableLogging) {
            theAccessor.onLog("IBKey Data Delivery", 1, "processDDParameters() called");
        }

        // Once the flag is set, later calls return here without any callback until initDataRead
        // clears it. Calling processDDParameters directly twice therefore reports only the first
        // call.
        if(this.dataRequested) {
            return;
        }

        // Set before the environment check, so the flag stays true even when that check fails.
        this.dataRequested = true;

        // Verify that server environment data has been retrieved and set
        if (theIBKey.serverEnvironment == null) {
            theAccessor.onLog("IBKey Data Delivery", 4, "(dataDeliver) initialize(): No Server Environment.");
            final KeyCallbackError ibkeyError = KeyCallbackError.NO_SERVER_ENVIRONMENT;
            dataDeliveryInitCallback.fail(ibkeyError);
            return;
        }

        // Run init_req if session is not available or invalid
        boolean bSessionFound = IBKeyCore.runInitRequest(bEnableLogging, "DATA_DELIVERY", theAccessor, this.theIBKeyHTTPClient, this.theIBKey, dataDeliveryInitCallback);

        // A false result ends the flow here; this method makes no callback of its own on that
        // path.
        if (!bSessionFound) {
            return;
        }

        getSessionData(bEnableLogging, ddMsgType, theAccessor, dataDeliveryInitCallback);
    }

    public final void getSessionData(final boolean bEnableLogging, final String ddMsgType, final IPlatformAccessor theAccessor, final DataDeliveryInitCallback dataDeliveryInitCallback) throws JSONException {

        if (bEnableLogging) {
            theAccessor.onLog("IBKey Data Delivery", 1, "getSessionData() called");
        }

        // Sends the caller's ddMsgType to theIBKey.mgmtUrl; any network failure propagates as an
        // exception to initDataRead's catch.
        final String initDataReadResponse = this.theIBKeyHTTPClient.initDataRead(bEnableLogging, ddMsgType, this.theIBKey.mgmtUrl, theAccessor);

        if (bEnableLogging) {
            // Log the PreJsonResponse
            theAccessor.onLog("IBKey Data Delivery", 2, "(dataDelivery) initDataReadResponse: " + initDataReadResponse);
        }

        if (this.theIBKey.checkResponseForErrors(initDataReadResponse)) {

            // NO_MSG_FOUND is tested first so it maps to NO_DATA_DELIVERY_MSG_FOUND instead of
            // going through generalErrorInterpreter.
            if(this.theIBKey.getResponseError(initDataReadResponse).equals("NO_MSG_FOUND")) {
                final KeyCallbackError ibkeyError = KeyCallbackError.NO_DATA_DELIVERY_MSG_FOUND;
                dataDeliveryInitCallback.fail(ibkeyError);
                return;
            }

            final KeyCallbackError callbackError = IBKey.generalErrorInterpreter(this.theIBKey.getResponseError(initDataReadResponse));

            // Log the PreJsonResponse
            theAccessor.onLog("IBKey Data Delivery", 4, "(data delivery) initDataReadResponse: " + initDataReadResponse);

            // The error response was logged just above whether or not bEnableLogging is set.
            dataDeliveryInitCallback.fail(callbackError);
            return;
        }

        final JSONObject jsonInitDataReadResponse = new JSONObject(initDataReadResponse);

        // Only space characters are stripped, not tabs or newlines, so "12 34 56" becomes
        // "123456".
        final String challenge = jsonInitDataReadResponse.getString("challenge").replaceAll(" ", "");
        // The caller receives the msg_type returned by the server, which is passed on without
        // being compared to the requested ddMsgType.
        final String newDDMsgType = jsonInitDataReadResponse.getString("msg_type");

        // Logged whatever the value of bEnableLogging, and it includes the full response with the
        // challenge.
        theAccessor.onLog("IBKey Data Delivery", 2, "Data Delivery parameter fetch succeeded: " + jsonInitDataReadResponse);
        dataDeliveryInitCallback.success(challenge, newDDMsgType);
    }

    public void completeDataRead(final boolean bEnableLogging, final String challengeResponse, final DataDeliveryCompleteCallback dataDeliveryCompleteCallback) {

        final IPlatformAccessor theAccessor = this.theIBKey.theAccessor;

        try {

            if (bEnableLogging) {
                theAccessor.onLog("IBKey Data Delivery", 1, "completeDataRead() called");
            }

            final String completeDataReadResponse = this.theIBKeyHTTPClient.completeDataRead(bEnableLogging, challengeResponse, this.theIBKey.mgmtUrl, theAccessor);

            // Parsed before the error check, so a body that is not a JSON object throws here and
            // the caller gets ERROR rather than a server error code.
            final JSONObject jsonCompleteDataReadResponse = new JSONObject(completeDataReadResponse);

            if (bEnableLogging) {
                // Log the Response
                JSONObject jsonCompleteDataReadResponseCopy = new JSONObject(jsonCompleteDataReadResponse.toString());

                // The copy is rebuilt from toString, so this put changes only the logged copy. The
                // original keeps the real value_2 that is delivered below.
                if (jsonCompleteDataReadResponseCopy.has("value_2")) {
                    jsonCompleteDataReadResponseCopy.put("value_2", theAccessor.obfuscateForLog(jsonCompleteDataReadResponseCopy.getString("value_2")));
                }
                theAccessor.onLog("IBKey Data Delivery", 2, "(dataDelivery) completeDataReadResponse: " + jsonCompleteDataReadResponseCopy);
            }

            if (this.theIBKey.checkResponseForErrors(completeDataReadResponse)) {

                if(this.theIBKey.getResponseError(completeDataReadResponse).equals("NO_MSG_FOUND")) {
                    final KeyCallbackError ibkeyError = KeyCallbackError.NO_DATA_DELIVERY_MSG_FOUND;
                    dataDeliveryCompleteCallback.fail(ibkeyError);
                    return;
                }

                final KeyCallbackError callbackError = IBKey.generalErrorInterpreter(this.theIBKey.getResponseError(completeDataReadResponse));

                // Log the Response
                JSONObject jsonCompleteDataReadResponseCopy = new JSONObject(jsonCompleteDataReadResponse.toString());

                // Same substitution in the error branch, but this log runs even when
                // bEnableLogging is false.
                if (jsonCompleteDataReadResponseCopy.has("value_2")) {
                    jsonCompleteDataReadResponseCopy.put("value_2", theAccessor.obfuscateForLog(jsonCompleteDataReadResponseCopy.getString("value_2")));
                }
                theAccessor.onLog("IBKey Data Delivery", 2, "(dataDelivery) completeDataReadResponse: " + jsonCompleteDataReadResponseCopy);

                dataDeliveryCompleteCallback.fail(callbackError);
                return;
            }

            // getBoolean throws if auth_res is missing, and that case ends in the catch as ERROR.
            final boolean authRes = jsonCompleteDataReadResponse.getBoolean("auth_res");

            // A false auth_res means the server rejected the challenge response; no name/value
            // fields are read in that case.
            if (!authRes) {
                final KeyCallbackError callbackError = KeyCallbackError.INVALID_CHALLENGE_RESPONSE;
                dataDeliveryCompleteCallback.fail(callbackError);
                return;
            }

            final String msg_type = jsonCompleteDataReadResponse.getString("msg_type");

            // All five fields are required. Any missing key throws JSONException, so the caller
            // gets ERROR instead of partial data.
            final String name_cd_1 = jsonCompleteDataReadResponse.getString("name_cd_1");
            final String value_1 = jsonCompleteDataReadResponse.getString("value_1");

            final String name_cd_2 = jsonCompleteDataReadResponse.getString("name_cd_2");
            final String value_2 = jsonCompleteDataReadResponse.getString("value_2");

            // The constructor takes both names before both values, which differs from the order in
            // which the fields are read.
            final DataDeliveryCompleteResponse dataDeliveryCompleteResponse = new DataDeliveryCompleteResponse(msg_type, name_cd_1, name_cd_2, value_1, value_2);

            // Only msg_type is logged on success; the delivered names and values are not.
            theAccessor.onLog("IBKey Data Delivery", 2, "Data delivery succeeded for msg_type: " + msg_type);
            dataDeliveryCompleteCallback.success(dataDeliveryCompleteResponse);

        } catch (Exception ex) {

            theAccessor.onLog("IBKey Data Delivery", 4, "completeDataRead() hit an exception in execution");
            theAccessor.onLogError("IBKey Data Delivery", "Exception: ", ex);

            final KeyCallbackError ibkeyError = KeyCallbackError.ERROR;
            dataDeliveryCompleteCallback.fail(ibkeyError);
        }
    }
}
