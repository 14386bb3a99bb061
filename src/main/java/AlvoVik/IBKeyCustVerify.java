/*
 * Proves the customer's identity to the server. It reads the stored key with the passcode,
 * computes an HMAC-SHA256 code over country code, customer id, role and counter, and saves the key
 * data again. It then runs init and sends the code with the serial number and hashed UUID. Every
 * failure ends in a single cb.fail, with server error codes mapped by custVerifyErrorInterpreter.
 */
package AlvoVik;

import org.json.JSONObject;

public class IBKeyCustVerify {

    public IBKeyCustVerify(IBKey ibKey) {
        this.theIBKey = ibKey;
        this.theIBKeyHTTPClient = new IBKeyHTTPClient();
    }

    /**
     * Kept per instance and reused across calls. The puts overwrite the same three entries copied
     * from the read keys, and this object, not the full read JSON, is what gets saved back.
     */
    public JSONObject ocra = new JSONObject();

    public IBKeyHTTPClient theIBKeyHTTPClient;
    public IBKey theIBKey;

    public void custVerify(boolean devLogs, boolean forQATesting, String passcode,
                           String deviceUUID, String countryCode, String customerId, String userRole, BasicBinaryCallback cb) {

        String classname = "IBKey Customer Verify";

        // Unlike IBKeyCore's methods, which receive these collaborators as arguments, this method
        // takes them from the shared IBKey.
        IPlatformAccessor theAccessor = theIBKey.theAccessor;
        FileUtils ibKeyFileDataHandler = theIBKey.theFileUtils;
        Preferences thePreferences = theIBKey.thePreferences;

        try {
            if (devLogs) theAccessor.onLog(classname, 1, "custVerify() called");

            //#### Pre-flight checks ####
            if (!IBKeyCore.uuidStatus(devLogs, deviceUUID, theAccessor, theIBKey, thePreferences, cb)) return; //sends callback from @this method.
            if (!IBKeyCore.activatedStatus(devLogs, theAccessor, theIBKey, ibKeyFileDataHandler, cb)) return; //sends callback from @this method.

            //get hashed UUID for future use
            String hashedUUID = IBKeyUtils.getHashedUUID("SHA-1", deviceUUID);

            // Both values are set only when the keys decrypt; otherwise the method fails and
            // returns before they are used.
            String serverOCRACode = "", serialNo = "";

            // decrypt the file.
            JSONObject json = PhoneAuthUtils.phoneAuthReadKeys(devLogs, passcode, deviceUUID, ibKeyFileDataHandler, thePreferences, theAccessor);
            if (json != null) {
                ocra.put("ocraKey", json.get("ocraKey"));
                ocra.put("serialNo", json.get("serialNo"));
                serialNo = ocra.getString("serialNo");

                // check counter.
                ocra.put("counter", json.get("counter"));
                String ocraKey = ocra.getString("ocraKey");

                //trim and encode data
                String trimmedAndEncodedData = ProtocolUtilWeb.srpTrim("" + countryCode + ":" + customerId + ":" + userRole + ":" + ocra.getString("counter"));

                //generate code.
                byte[] _ocraKeyByte = CipherUtilitiesWeb.OCRAhexToBytes(ocraKey);
                // The hex key is decoded and trimmed before keying HMAC-SHA256. The message is the
                // srpTrim of "country:customer:role:counter", e.g. "CA:c1:r:7"; string
                // concatenation turns a null part into "null".
                byte[] _ocraKeyAfterTrim = CipherUtilitiesWeb.trim(_ocraKeyByte);
                byte[] _code = ProtocolUtilWeb.hmacSHA256(_ocraKeyAfterTrim, trimmedAndEncodedData.getBytes());
                serverOCRACode = CipherUtilitiesWeb.bytesToHex(_code);

                // store counter.
                if (PhoneAuthUtils.phoneAuthSaveKeys(devLogs, passcode, deviceUUID, ocra, ibKeyFileDataHandler, thePreferences, theAccessor)) {
                    if (devLogs) theAccessor.onLog(classname, 1, "PhoneAuthUtils.phoneAuthSaveKeys() finished successfully, proceeding to init with server.");
                } else {
                    cb.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
                    return;
                }
            } else {
                cb.fail(KeyCallbackError.FAILED_TO_READ_DATA);
                return;
            }

            // Failures after the keys were saved log a distinct message but still report ERROR.
            try {
                /*Preflight*/
                if(!IBKeyCore.networkStatus(theAccessor, cb)) return;

                // Run Init request, if errors occur we return.  Switch case handles each possible error.
                if (!IBKeyCore.runInitRequest(devLogs, "CUST_VERIFY", theAccessor, theIBKeyHTTPClient, theIBKey, cb)) return;

                // Uses theIBKey.mgmtUrl as left by the init request just above.
                verifyCustomerIdentity(devLogs, forQATesting, hashedUUID, serialNo, countryCode, customerId, userRole, serverOCRACode, theAccessor, cb);
            } catch(Exception e) {
                theAccessor.onLog(classname, 4, "custVerify()'s inner method hit an exception in execution");
                theAccessor.onLogError(classname, "Exception: ", e);
                cb.fail(KeyCallbackError.ERROR);
            }

        } catch(Exception e) {
            theAccessor.onLog(classname, 4, "custVerify() hit an exception in execution");
            theAccessor.onLogError(classname, "Exception: ", e);
            cb.fail(KeyCallbackError.ERROR);
        }
    }

    /**
     * Sends the code and interprets the reply. Error replies are mapped by
     * custVerifyErrorInterpreter. Otherwise "RESULT" is parsed with Boolean.parseBoolean, so any
     * value but "true" (case-insensitive), or a missing one, gives success(false), not a failure.
     * Exceptions are not caught here and reach custVerify's inner catch.
     */
    public final void verifyCustomerIdentity(boolean devLogs, boolean forQATesting, String hashedUUID, String serialNo,
                                             String countryCode, String customerId, String userRole, String serverOCRACode,
                                             IPlatformAccessor theAccessor, BasicBinaryCallback cb) {

        String classname = "IBKey Customer Verify";

        if (devLogs) theAccessor.onLog(classname, 1, "verifyCustomerIdentity() called");

        String httpVerifyCustomerResponse = theIBKeyHTTPClient.httpVerifyCustomer(devLogs, forQATesting, hashedUUID, serialNo,
                countryCode, customerId, userRole, serverOCRACode, theIBKey.mgmtUrl, theAccessor);

        if(devLogs)
            theAccessor.onLog(classname, 2, "httpVerifyCustomerResponse: " + httpVerifyCustomerResponse);

        if(theIBKey.checkResponseForErrors(httpVerifyCustomerResponse)){
            KeyCallbackError value = custVerifyErrorInterpreter(theIBKey.getResponseError(httpVerifyCustomerResponse));
            theAccessor.onLog(classname, 4, "httpVerifyCustomerResponse: " + httpVerifyCustomerResponse);
            cb.fail(value); //return error if error message is present.
            return;
        }

        theAccessor.onLog(classname, 2, "Customer Verification Succeeded: " + httpVerifyCustomerResponse);
        cb.success(Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpVerifyCustomerResponse, "RESULT", theAccessor)));
    }

    /**
     * Maps the server codes "100", "101", "103" and "WEB_SERVER_ERROR"; any other code becomes
     * SERVER_ERROR, and a null code makes the switch throw NullPointerException.
     */
    public static KeyCallbackError custVerifyErrorInterpreter(String errorValue) {
        KeyCallbackError errorCode;
        switch (errorValue) {
            case "101":
                errorCode = KeyCallbackError.CV_101_INVALID_IB_KEY;
                break;
            case "100":
                errorCode = KeyCallbackError.CV_100_SERVER_EXCEPTION;
                break;
            case "103":
                errorCode = KeyCallbackError.CV_103_HMAC_FAILED;
                break;
            case "WEB_SERVER_ERROR":
                errorCode = KeyCallbackError.SE_WEB_SERVER_ERROR;
                break;
            default:
                errorCode = KeyCallbackError.SERVER_ERROR;
                break;
        }
        return errorCode;
    }

}
