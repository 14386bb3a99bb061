package AlvoVik;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives device recovery: eligibility check, init request, optional security record, phone check,
 * SRP authentication, data-loss request, activation code check and OCRA activation. Each step
 * reports exactly once through the callback it was given, and steps share state through srp,
 * srpInitLoopCounter and ocra, so one instance should run one recovery at a time.
 */
public final
class IBKeyRecovery {

  public IBKey theIBKey;

  public IBKeyHTTPClient theIBKeyHTTPClient;

  /**
   * SRP init
   */
  public SRP srp;
  /**
   * Counts consecutive SRP parameter mismatches; srpInitRecovery gives up when it reaches 5.
   */
  public int srpInitLoopCounter = 0;

  /**
   * OCRA (Online challenge response)
   */
  public JSONObject ocra = new JSONObject();

  /**
   * Instantion of IBKeyRecovery class
   * @param theIBKey The global reference to the IBKey object using this class
   */
  public IBKeyRecovery (final IBKey theIBKey) {
    this.theIBKey = theIBKey;
    theIBKeyHTTPClient = new IBKeyHTTPClient();
  }

  /**
   * Reports whether the device has a dynamic authenticator and whether it came from a standalone
   * authenticator. Any exception, including a malformed JSON body, is turned into ERROR.
   */
  public void checkRecoveryEligibility(final boolean input_extendedLog,
                                       final String input_uuid,
                                       final RecoveryEligibilityCallback input_callback) {


    IPlatformAccessor theAccessor = theIBKey.theAccessor;
    Preferences thePreferences = theIBKey.thePreferences;
    final String internalTAG = "checkRecoveryEligibility";

    try {
      if (input_extendedLog)theAccessor.onLog("IBKey Recovery", 1, "checkRecoveryEligibility () called");
      if (!IBKeyCore.uuidStatus(input_extendedLog, input_uuid, theAccessor, theIBKey,
        thePreferences, input_callback)) return;
      if (!IBKeyCore.networkStatus(theAccessor, input_callback)) return;
      // The CHECK_REGISTERED init request must succeed before the phone-enabled query; each check
      // that fails has already called the callback, so the method only returns.
      if (!IBKeyCore.runInitRequest(input_extendedLog, "CHECK_REGISTERED", theAccessor,
        theIBKeyHTTPClient,
        theIBKey, input_callback)) return;
      /**
       * (2) (Not first check) check phone enabled
       */
      String hashed_1_uuid = IBKeyUtils.getHashedUUID("SHA-1", input_uuid);
      // The server identifies the phone by the SHA-1 hash of the UUID, not the UUID itself.
      String phoneEnabledResponse = theIBKeyHTTPClient.phoneCurrentlyEnabled(input_extendedLog,
        hashed_1_uuid, theIBKey.mgmtUrl, theAccessor);
      if (input_extendedLog) theAccessor.onLog("IBKey Recovery", 2, "phoneEnabledResponse: " + phoneEnabledResponse);
      if (theIBKey.checkResponseForErrors(phoneEnabledResponse)) {
        KeyCallbackError theError = theIBKey.generalErrorInterpreter(theIBKey.getResponseError
          (phoneEnabledResponse));
        if (input_extendedLog)
          theAccessor.onLog("IBKey Recovery", 4, "(recovery) phoneEnabledResponse: " + phoneEnabledResponse);
        input_callback.fail(theError);
        return;
      }

      JSONObject phoneEnabledJSON = new JSONObject(phoneEnabledResponse);

      // A missing flag counts as false, so a response without these keys reports both as false.
      boolean hasDynamicAuthenticator = phoneEnabledJSON.has("HAS_DYNAMIC_AUTHENTICATOR") &&
        phoneEnabledJSON.getBoolean("HAS_DYNAMIC_AUTHENTICATOR");

      boolean isStandaloneAuth = phoneEnabledJSON.has("FROM_STANDALONE") &&
        phoneEnabledJSON.getBoolean("FROM_STANDALONE");

      input_callback.success(hasDynamicAuthenticator, isStandaloneAuth);
    }
    catch (Exception e) {
      theAccessor.onLog("IBKey Recovery", 4, internalTAG + "() hit an exception in execution");
      theAccessor.onLogError("IBKey Recovery", "Exception: ", e);
      input_callback.fail(KeyCallbackError.ERROR);
    }
  }

  /**
   * The purpose of recoveryInitialize is to (a) check conditions, (b) run the RECOVERY init request,
   * and then continue with the phone enabled check
   * @param input_extendedLog Allows any useful tracking information to be logged
   * @param input_logSensitive If extendedLog is true, whether to log sensitive information to the log. USE CAUTION.
   * Be sure to remove sensitive information before releasing your app to the public.
   * @param input_username The username associated with the authenticator account
   * @param input_password The password associated with the authenticator account
   * @param input_uuid This is the UUID for the device. You should use a unique identifier associated with
   * your own authentication lifecycle for this phone, similar to accounting.
   * @param input_environment The server environment to direct communication to.
   * @param input_theAccessor This is a reference to your input_theAccessor object that exists in your application
   * @param input_theKeyPrefs This is a reference to your input_theKeyPrefs object that exists in your application
   * @param input_utils This is a reference to your input_utils object that exists in your application
   * @param input_callback Inherited from the main application and automatically passed
   */
  public void recoveryInitialize(final boolean input_extendedLog,
                                 final boolean input_logSensitive,
                                 final String input_username,
                                 final String input_password,
                                 final String input_uuid,
                                 final ServerEnvironment input_environment,
                                 final IPlatformAccessor input_theAccessor,
                                 final Preferences input_theKeyPrefs,
                                 final FileUtils input_utils,
                                 final BasicBinaryCallback input_callback) {


    final String internalTAG = "recoveryInitialize";

    try {

      if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1, internalTAG + "() called");

      /** Common code (INIT, UUID) **/

      /**
       * (1) Checks
       */
      if (!IBKeyCore.uuidStatus(input_extendedLog, input_uuid, input_theAccessor, theIBKey,
        input_theKeyPrefs,
        input_callback)) return;
      if (!IBKeyCore.networkStatus(input_theAccessor, input_callback)) return;
      // The environment is only checked for null here and is not otherwise used by this method.
      if (input_environment == null) {
        input_theAccessor.onLog("IBKey Recovery", 4, "initialize(): No Server Environment.");
        input_callback.fail(KeyCallbackError.NO_SERVER_ENVIRONMENT);
        return;
      }

      /**
       * (1a) Replace SRP parameters if they are invalid
       */
      if (srp == null || !IBKeyCore.exists(srp.getHash()))
        srp = new SRP(input_theAccessor);

      /**
       * reset the SRP init retry counter between recovery calls
       */
      srpInitLoopCounter = 0;

      /**
       * (2) run the RECOVERY init request
       */
      if (!IBKeyCore.runInitRequest(input_extendedLog, "RECOVERY", input_theAccessor,
        theIBKeyHTTPClient,
        theIBKey, input_callback)) return;

      /**
       * If jailbroken, send securityResponsesList and then check phone enabled
       */
      if (theIBKey.jailbroken)
        sendSecurityFeature(input_extendedLog, input_logSensitive, input_username, input_password,
          "", input_uuid, false, input_theAccessor, input_theKeyPrefs, input_callback);
        /**
         * Otherwise just check phone enabled
         */
      else
        checkPhoneEnabled(input_extendedLog, input_logSensitive, input_username, input_password,
          IBKeyUtils.getHashedUUID("SHA-1", input_uuid), input_uuid, false,
          input_theAccessor, input_theKeyPrefs, input_callback);
    }
    catch (Exception e) {
      input_theAccessor.onLog("IBKey Recovery", 4, "startRecovery() hit an exception in execution");
      input_theAccessor.onLogError("IBKey Recovery", "Exception: ", e);
      input_callback.fail(KeyCallbackError.ERROR);
    }
  }

  /**
   * The purpose of startUUIDRecovery is to (a) check conditions, (b) run the UUID_CHANGED
   * init request, and then continue with the phone enabled check
   * @param input_extendedLog Allows any useful tracking information to be logged
   * @param input_logSensitive If extendedLog is true, whether to log sensitive information to the log. USE CAUTION.
   * Be sure to remove sensitive information before releasing your app to the public.
   * @param input_username The username associated with the authenticator account
   * @param input_password The password associated with the authenticator account
   * @param input_uuid This is the UUID for the device. You should use a unique identifier associated with
   * your own authentication lifecycle for this phone, similar to accounting.
   * @param input_environment The server environment to direct communication to.
   * @param input_theAccessor This is a reference to your input_theAccessor object that exists in your application
   * @param input_theKeyPrefs This is a reference to your input_theKeyPrefs object that exists in your application
   * @param input_callback Inherited from the main application and automatically passed
   */
  public void startUUIDRecovery(final boolean input_extendedLog,
                                final boolean input_logSensitive,
                                final String input_username,
                                final String input_password,
                                final String input_uuid,
                                final ServerEnvironment input_environment,
                                final IPlatformAccessor input_theAccessor,
                                final Preferences input_theKeyPrefs,
                                final BasicBinaryCallback input_callback) {


    final String internalTAG = "startUUIDRecovery";

    try {

      if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1, internalTAG + "() called");

      /** Common code (INIT, UUID) **/

      /**
       * (1) Checks
       */
      if (input_environment == null) {
        input_theAccessor.onLog("IBKey Recovery", 4, "initialize(): No Server Environment.");
        input_callback.fail(KeyCallbackError.NO_SERVER_ENVIRONMENT);
        return;
      }
      if (!IBKeyCore.networkStatus(input_theAccessor, input_callback)) return;

      /**
       * (1a) Replace SRP parameters if they are invalid
       */
      if (srp == null || !IBKeyCore.exists(srp.getHash()))
        srp = new SRP(input_theAccessor);

      /**
       * reset the SRP init retry counter between recovery calls
       */
      srpInitLoopCounter = 0;

      /**
       * (2) run the UUID_CHANGED init request
       */
      if (!IBKeyCore.runInitRequest(input_extendedLog, "UUID_CHANGED", input_theAccessor,
        theIBKeyHTTPClient,
        theIBKey, input_callback)) return;

      /**
       * If jailbroken, send securityResponsesList and then check phone enabled
       */
      if (theIBKey.jailbroken)
        sendSecurityFeature(input_extendedLog, input_logSensitive, input_username, input_password,
          "", input_uuid, true, input_theAccessor, input_theKeyPrefs, input_callback);
        /**
         * Otherwise just check phone enabled
         */
      else
        checkPhoneEnabled(input_extendedLog, input_logSensitive, input_username, input_password,
          IBKeyUtils.getHashedUUID("SHA-1", input_uuid), input_uuid, true,
          input_theAccessor, input_theKeyPrefs, input_callback);
    }
    catch (Exception e) {
      input_theAccessor.onLog("IBKey Recovery", 4, "startRecovery() hit an exception in execution");
      input_theAccessor.onLogError("IBKey Recovery", "Exception: ", e);
      input_callback.fail(KeyCallbackError.ERROR);
    }
  }

  // Common code (INIT, UUID)

  /**
   * (3) Check off various available security responses
   * @param input_extendedLog Allows any useful tracking information to be logged
   * @param input_logSensitive If extendedLog is true, whether to log sensitive information to the log. USE CAUTION.
   * Be sure to remove sensitive information before releasing your app to the public.
   * @param securityFeatures The security feature value sent to the server.
   * @param input_uuid This is the UUID for the device. You should use a unique identifier associated with
   * your own authentication lifecycle for this phone, similar to accounting.
   * @param uuidChange True when coming from startUUIDRecovery, false when coming from recoveryInitialize
   * @param input_theAccessor This is a reference to your input_theAccessor object that exists in your application
   * @param input_theKeyPrefs This is a reference to your input_theKeyPrefs object that exists in your application
   * @param input_callback Inherited from the main application and automatically passed
   */
  public final void sendSecurityFeature(final boolean input_extendedLog,
                                   final boolean input_logSensitive,
                                   final String input_username,
                                   final String input_password,
                                   String securityFeatures,
                                   final String input_uuid,
                                   final boolean uuidChange,
                                   final IPlatformAccessor input_theAccessor,
                                   final Preferences input_theKeyPrefs,
                                   final BasicBinaryCallback input_callback)
    throws InterruptedException, JSONException {

    final String internalTAG = "sendSecurityFeature";

    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1, internalTAG + "() called");

    if (!IBKeyCore.uuidStatus(input_extendedLog, input_uuid, input_theAccessor, theIBKey,
      input_theKeyPrefs,
      input_callback)) return;

    String hashedUUID = IBKeyUtils.getHashedUUID("SHA-1", input_uuid);

    // Callers may reach this method directly, so the jailbreak flag is checked again and the
    // security record is skipped when it is false.
    if (!theIBKey.jailbroken) {
      input_theAccessor.onLog("IBKey Recovery", 2, "Phone not jailbroken, skipping " +
        internalTAG + " and calling checkPhoneEnabled()");
      checkPhoneEnabled(input_extendedLog, input_logSensitive, input_username, input_password,
        hashedUUID, input_uuid, uuidChange, input_theAccessor,
        input_theKeyPrefs, input_callback);
      return;
    }

    String recordSecurityFeatureResponse = theIBKeyHTTPClient.recordSecurityFeature
      (input_extendedLog, IBKey.devLogs, hashedUUID, securityFeatures, "T", theIBKey.mgmtUrl, input_theAccessor);

    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 2, "recordSecurityFeatureResponse: " + recordSecurityFeatureResponse);
    if (theIBKey.checkResponseForErrors(recordSecurityFeatureResponse)) {
      KeyCallbackError theError = theIBKey.generalErrorInterpreter(theIBKey.getResponseError(recordSecurityFeatureResponse));
      if (input_extendedLog)
        input_theAccessor.onLog("IBKey Recovery", 4,
          "(recovery) recordSecurityFeatureResponse: " + recordSecurityFeatureResponse);
      input_callback.fail(theError);

    } else {

      JSONObject recordSecurityFeatureJSON = new JSONObject
        (recordSecurityFeatureResponse);
      // A RESULT of true is logged but does not stop the flow; both outcomes continue to
      // checkPhoneEnabled.
      if (recordSecurityFeatureJSON.has("RESULT") && Boolean.parseBoolean(recordSecurityFeatureJSON.getString("RESULT"))) {
        input_theAccessor.onLog("IBKey Recovery", 4, internalTAG + "(): Server reported that the app is jailbroken. This is not a breaking error");
      }

      checkPhoneEnabled(input_extendedLog, input_logSensitive, input_username, input_password,
        hashedUUID, input_uuid, uuidChange, input_theAccessor,
        input_theKeyPrefs, input_callback);
    }
  }

  /**
   * (4) Check if the phone is enabled
   * @param input_extendedLog Allows any useful tracking information to be logged
   * @param input_logSensitive If extendedLog is true, whether to log sensitive information to the log. USE CAUTION.
   * Be sure to remove sensitive information before releasing your app to the public.
   * @param input_username The username associated with the authenticator account
   * @param input_password The password associated with the authenticator account
   * @param hashed_1_uuid The hashed UUID (SHA-1) of the phone
   * @param newUUID The UUID for the device
   * @param uuidChange Whether to continue with askSMSTokenUUIDChanged (true) or askSMSToken (false)
   * @param input_theAccessor This is a reference to your input_theAccessor object that exists in your application
   * @param input_theKeyPrefs This is a reference to your input_theKeyPrefs object that exists in your application
   * @param input_callback Inherited from the main application and automatically passed
   */
  public final void checkPhoneEnabled(final boolean input_extendedLog,
                                 final boolean input_logSensitive,
                                 final String input_username,
                                 final String input_password,
                                 final String hashed_1_uuid,
                                 final String newUUID,
                                 final boolean uuidChange,
                                 final IPlatformAccessor input_theAccessor,
                                 final Preferences input_theKeyPrefs,
                                 final BasicBinaryCallback input_callback) throws InterruptedException {

    final String internalTAG = "checkPhoneEnabled";
    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1, internalTAG + "() called");
    final String checkPhoneEnabledResponse = theIBKeyHTTPClient.checkPhoneEnabled
      (input_extendedLog, hashed_1_uuid, theIBKey.mgmtUrl, input_theAccessor);
    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 2, "checkPhoneEnabledResponse: " + checkPhoneEnabledResponse);
    if (theIBKey.checkResponseForErrors(checkPhoneEnabledResponse)) {
      KeyCallbackError theError = theIBKey.generalErrorInterpreter(theIBKey.getResponseError(checkPhoneEnabledResponse));
      if (input_extendedLog)
        input_theAccessor.onLog("IBKey Recovery", 4,
          "(recovery) checkPhoneEnabledResponse: " + checkPhoneEnabledResponse);
      input_callback.fail(theError);

    } else {


      /**
       * Run SRP init, then request the SMS token
       */
      srpInitRecovery(input_extendedLog, input_logSensitive,
        input_username, input_password,
        input_theAccessor, new BasicBinaryCallback() {
          @Override
          public void success(boolean returnValue) {
            try {

              /**
               * Enter SMS token and confirm phone
               */
              if (uuidChange)
                askSMSTokenUUIDChanged(input_extendedLog, newUUID, input_theAccessor,
                  input_theKeyPrefs,
                  input_callback);
              else
                askSMSToken(input_extendedLog, input_theAccessor, input_callback);
            }
            catch (Exception e) {
              input_theAccessor.onLog("IBKey Recovery", 4, "checkPhoneEnabled()'s inner function " +
                " hit an exception in execution");
              input_theAccessor.onLogError("IBKey Recovery", "Exception: ", e);
              input_callback.fail(KeyCallbackError.ERROR);
            }
          }

          @Override
          public void fail(KeyCallbackError error) {
            input_theAccessor.onLog("IBKey Recovery", 4, internalTAG + "(): inner " +
              "function, " +
              "fail: " + error);
            // The specific error from SRP is logged but replaced by ERROR for the caller.
            input_callback.fail(KeyCallbackError.ERROR);
          }
        });
    }
  }

  /**
   * (5) Come from checkPhoneEnabled if uuidChange.
   * The purpose of this function is to call the UUID changed data loss recovery request
   * and store the new UUID
   * @param input_extendedLog Allows any useful tracking information to be logged
   * @param newUUID This is the UUID for the device. You should use a unique identifier associated with
   * your own authentication lifecycle for this phone, similar to accounting.
   * @param input_theAccessor This is a reference to your input_theAccessor object that exists in your application
   * @param input_theKeyPrefs This is a reference to your input_theKeyPrefs object that exists in your application
   * @param input_callback Inherited from the main application and automatically passed
   */
  public final void askSMSTokenUUIDChanged(final boolean input_extendedLog,
                                      final String newUUID,
                                      final IPlatformAccessor input_theAccessor,
                                      final Preferences input_theKeyPrefs,
                                      final BasicBinaryCallback input_callback) {

    final String internalTAG = "askSMSTokenUUIDChanged";

    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1, internalTAG + "() called");

    final String initRecoverUUIDResponse =
      theIBKeyHTTPClient.initRecoverDataLossUUIDChanged(input_extendedLog, theIBKey.mgmtUrl,
        input_theAccessor);
    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 2, "initRecoverUUIDResponse: " + initRecoverUUIDResponse);
    if (theIBKey.checkResponseForErrors(initRecoverUUIDResponse)) {
      KeyCallbackError theError =
        theIBKey.generalErrorInterpreter(theIBKey.getResponseError(initRecoverUUIDResponse));
      if (input_extendedLog)
        input_theAccessor.onLog("IBKey Recovery", 4,
          "(recovery) initRecoverUUIDResponse: " + initRecoverUUIDResponse);
      input_callback.fail(theError);
    } else {
      // The stored SHA-1 hash of the old UUID is removed before the new UUID is recorded. This
      // happens only after the server accepted the UUID-changed request, so a failed request keeps
      // the old value.
      input_theKeyPrefs.removeValue("HASHED_1_UUID");
      PhoneAuthUtils.phoneAuthHasUUIDChanged(input_extendedLog, newUUID, input_theKeyPrefs, input_theAccessor);
      input_callback.success(true);
    }
  }

  /**
   * (6) Come from checkPhoneEnabled if !uuidChange.
   * The purpose of this function is simply to call the data loss recovery request
   * @param input_extendedLog Allows any useful tracking information to be logged
   * @param input_theAccessor This is a reference to your input_theAccessor object that exists in your application
   * @param input_callback Inherited from the main application and automatically passed
   */
  public final void askSMSToken(final boolean input_extendedLog,
                           final IPlatformAccessor input_theAccessor,
                           final BasicBinaryCallback input_callback) throws JSONException {

    final String internalTAG = "askSMSToken";

    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1, internalTAG + "() called");

    /**
     * (1) initRecoverDataLoss
     */
    final String initRecoverDataLossResponse =
      theIBKeyHTTPClient.initRecoverDataLoss(input_extendedLog, theIBKey.mgmtUrl,
        input_theAccessor);
    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 2, "initRecoverDataLossResponse: " + initRecoverDataLossResponse);

    if (theIBKey.checkResponseForErrors(initRecoverDataLossResponse)) {
      KeyCallbackError theError =
        theIBKey.generalErrorInterpreter(theIBKey.getResponseError(initRecoverDataLossResponse));
      if (input_extendedLog)
        input_theAccessor.onLog("IBKey Recovery", 4,
          "(recovery) initRecoverDataLossResponse: " + initRecoverDataLossResponse);
      input_callback.fail(theError);
    } else {

      /**
       * Fail only if the server explicitly reports RESULT as false, otherwise continue.
       */
      JSONObject initRecoverDataLossResponseJSON = new JSONObject(initRecoverDataLossResponse);

      // Only an explicit RESULT that does not parse as true fails. A response without RESULT is
      // taken as success.
      if (initRecoverDataLossResponseJSON.has("RESULT") &&
        !Boolean.parseBoolean(initRecoverDataLossResponseJSON.getString("RESULT"))) {
        input_theAccessor.onLog("IBKey Recovery", 4, internalTAG + "(): Server reported " +
          "INIT_RECOVER_AUTH_DATA_LOSS is false.");
        input_callback.fail(KeyCallbackError.INIT_RECOVER_DATA_AUTH_LOSS_FALSE);
      } else {
        input_callback.success(true);
      }
    }
  }
  // Data Loss SRP

  /**
   * (7) srpInitRecovery
   * This function executes a request to send HTTPS communication to the server to begin
   * srp authentication to verify the user using SRP.
   * The purpose of this function is simply to initialize SRP and continue to SRP complete
   * @param input_extendedLog Allows any useful tracking information to be logged
   * @param input_logSensitive If extendedLog is true, whether to log sensitive information to the log. USE CAUTION.
   * Be sure to remove sensitive information before releasing your app to the public.
   * @param input_username The username associated with the authenticator account
   * @param input_password The password associated with the authenticator account
   * @param input_theAccessor This is a reference to your input_theAccessor object that exists in your application
   * @param input_callback Inherited from the main application and automatically passed
   */
  public final void srpInitRecovery(final boolean input_extendedLog,
                               final boolean input_logSensitive,
                               final String input_username,
                               final String input_password,
                               final IPlatformAccessor input_theAccessor,
                               final BasicBinaryCallback input_callback) throws InterruptedException {

    final String internalTAG = "srpInitRecovery";

    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1, internalTAG + "() called");

    srp.setUsername(input_username);
    srp.setPassword(input_password);

    // A new random 256-bit a is drawn on every attempt, including each retry, and A is derived from
    // it with the current g and N. Both must be set before httpAuth, which sends A.
    srp.set_a(new BigInteger(256, new SecureRandom()));
    srp.setA(ProtocolUtilWeb.generateA(srp.get_a(), srp.getG(), srp.getN()));


    String httpAuthResponse = theIBKeyHTTPClient.httpAuth(input_extendedLog, input_logSensitive,
      input_username, srp.getA(), theIBKey.recoveryAuthUrl, input_theAccessor);

    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 2, "(recovery) httpAuthResponse: " + httpAuthResponse);

    if (theIBKey.checkResponseForErrors(httpAuthResponse)) {
      KeyCallbackError theError =
        theIBKey.generalErrorInterpreter(theIBKey.getResponseError(httpAuthResponse));
      if (input_extendedLog)
        input_theAccessor.onLog("IBKey Recovery", 4, "(recovery) httpAuthResponse: " +
          httpAuthResponse);
      input_callback.fail(theError);

    } else {

      /**
       * If somehow the server values don't match with client values, try again with the
       * server values, giving up after five mismatches
       */
      if (!srp.getHash().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "hash",
          input_theAccessor))
        || !srp.getN().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "N",
          input_theAccessor))
        || !srp.getG().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "g",
          input_theAccessor))
        || !srp.getProto().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "proto",
          input_theAccessor))) {

        input_theAccessor.onLog("IBKey Recovery", 2, "server values did not match with defaults, calling srpInit() again for try: " + srpInitLoopCounter);
        srp.setHash(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "hash", input_theAccessor));
        srp.setN(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "N", input_theAccessor));
        srp.setG(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "g", input_theAccessor));
        srp.setProto(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "proto", input_theAccessor));
        // srpInitLoopCounter is shared across recursive calls and only reset in
        // recoveryInitialize and startUUIDRecovery. Each mismatch adds one and waits a second, so
        // the fifth mismatch in a row fails with SRPINIT_LOOP_SAFEGUARD after about five seconds
        // instead of recursing.
        srpInitLoopCounter = srpInitLoopCounter + 1;
        TimeUnit.SECONDS.sleep(1);
        // Counter values 1 to 4 retry with the server's parameters now stored in srp; the retry
        // also draws a fresh a and A. Reaching 5 stops the chain, and the return keeps the
        // mismatched response from reaching the B and salt steps below.
        if (srpInitLoopCounter >= 5) {
          input_theAccessor.onLog("IBKey Recovery", 4, "srpInit() was called too many times. Executing callback.fail()");
          input_callback.fail(KeyCallbackError.SRPINIT_LOOP_SAFEGUARD);
          return;
        } else {
          // recursive
          srpInitRecovery(input_extendedLog, input_logSensitive,
            input_username, input_password,
            input_theAccessor, input_callback);
          // The recursive call has already reported success or failure through input_callback, so
          // returning here keeps the callback from firing twice.
          return;
        }
      }

      /**
       * Check if the account has long passwords enabled, and truncate the string if necessary
       */
      input_theAccessor.onLog("IBKey Recovery", 2, "long passwords enabled: " + Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "lp", input_theAccessor)));
      // When the server's "lp" flag is anything other than a parseable "true", the password used
      // for SRP is cut to its first eight characters, so "abcdefghij" becomes "abcdefgh". Only the
      // copy held in srp changes; the caller's input_password is still used later for the OCRA key
      // and the encrypted credentials.
      if (!Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "lp",
          input_theAccessor)) && srp.getPassword().length() > 8) {
        srp.setPassword(srp.getPassword().substring(0, 8));
      }

      /**
       * Replace B from server, salt from server
       */
      srp.setB(new BigInteger(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "B",
        input_theAccessor), 16));
      srp.setSalt(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "s",
        input_theAccessor));

      srpCompleteRecovery(input_extendedLog, input_logSensitive, input_theAccessor, input_callback);
    }
  }

  /**
   * Completes SRP with the B and salt stored by srpInitRecovery. It must not run before
   * srpInitRecovery has set a, A, B and salt.
   */
  public final void srpCompleteRecovery(final boolean input_extendedLog,
                                   final boolean input_logSensitive,
                                   final IPlatformAccessor input_theAccessor,
                                   final BasicBinaryCallback input_callback) {
    // generate K
    final String internalTAG = "srpCompleteRecovery";

    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1, internalTAG + " started");

    // K, M1 and M2 are all derived from the same username, password, a, A, salt, N, g, B and hash.
    // Changing any of these between the three calls would make the client M2 disagree with the one
    // checked by verifyM2.
    srp.setK(ProtocolUtilWeb.generateK(srp.getUsername(), srp.getPassword(),
      srp.get_a().toString(16),
      srp.getA(), srp.getSalt(), srp.getN(), srp.getG(),
      srp.getB().toString(16),
      srp.getHash()));
    // generate M1
    srp.setM1(ProtocolUtilWeb.generateM1(srp.getUsername(), srp.getPassword(),
      srp.get_a().toString(16),
      srp.getA(), srp.getSalt(), srp.getN(), srp.getG(),
      srp.getB().toString(16),
      srp.getHash(), input_theAccessor));
    // generate M2
    srp.setM2(ProtocolUtilWeb.generateM2(srp.getA(), srp.getK(), srp.getM1(), srp.getHash(), input_theAccessor));

    if (input_extendedLog && input_logSensitive) {
      input_theAccessor.onLog("IBKey Recovery", 2, "SRP username " + input_theAccessor.obfuscateForLog(srp.getUsername()));
      input_theAccessor.onLog("IBKey Recovery", 2, "SRP salt " + srp.getSalt());
      input_theAccessor.onLog("IBKey Recovery", 2, "SRP a " + input_theAccessor.obfuscateForLog(srp.get_a().toString(16)));
      input_theAccessor.onLog("IBKey Recovery", 2, "SRP A " + srp.getA());
      input_theAccessor.onLog("IBKey Recovery", 2, "SRP B " + srp.getB().toString(16));
      input_theAccessor.onLog("IBKey Recovery", 2, "SRP K " + input_theAccessor.obfuscateForLog(srp.getK().toString()));
      input_theAccessor.onLog("IBKey Recovery", 2, "SRP M1 " + srp.getM1().toString(16));
      input_theAccessor.onLog("IBKey Recovery", 2, "SRP M2 Client " + srp.getM2().toString(16));
    }

    String httpCompleteAuthResponse = theIBKeyHTTPClient.httpCompleteAuth(input_extendedLog, input_logSensitive
      , srp.getM1().toString(16), theIBKey.recoveryAuthUrl, input_theAccessor);

    if (theIBKey.checkResponseForErrors(httpCompleteAuthResponse)) {
      KeyCallbackError theError = theIBKey.generalErrorInterpreter(theIBKey.getResponseError(httpCompleteAuthResponse));
      if (input_extendedLog)
        input_theAccessor.onLog("IBKey Recovery", 4, "(recovery) httpCompleteAuthResponse: " +
          httpCompleteAuthResponse);
      input_callback.fail(theError);

    } else {

      if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 2, "(recovery) httpCompleteAuthResponse: " + httpCompleteAuthResponse);

      /**
       * Checks for login attempts
       */
      // check if reached max logins
      if (IBKeyHTTPClient.jsonPropExists(httpCompleteAuthResponse, "reached_max_login", input_theAccessor) &&
        Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpCompleteAuthResponse, "reached_max_login", input_theAccessor))) {

        input_theAccessor.onLog("IBKey Recovery", 4, "Reached max login for user "
          + input_theAccessor.obfuscateForLog(srp.getUsername()) + " when attempting to COMPLETEAUTH");
        input_callback.fail(KeyCallbackError.MAX_LOGINS_REACHED);
        return;
      }

      // check if the server rejected M1
      if (IBKeyHTTPClient.jsonPropExists(httpCompleteAuthResponse, "M2", input_theAccessor) &&
        IBKeyHTTPClient.getJSONValue(httpCompleteAuthResponse, "M2",
          input_theAccessor).equalsIgnoreCase("null")) {
        input_theAccessor.onLog("IBKey Recovery", 4, "Server rejected our M1");
        input_callback.fail(KeyCallbackError.M1_REJECTED);
        return;
      }

      /**
       * Begin verifying M2
       */
      String serverM2 = IBKeyHTTPClient.getJSONValue(httpCompleteAuthResponse, "M2",
        input_theAccessor);
      // check if server and client M2 match
      if (ProtocolUtilWeb.verifyM2(serverM2, srp.getA(), srp.getK(), srp.getM1(), srp.getHash(),
        input_theAccessor)) {
        input_theAccessor.onLog("IBKey Recovery", 2, "Server M2 verified successfully.");
      } else {
        input_theAccessor.onLog("IBKey Recovery", 4, "verifyM2 failed, server and client M2 do not match.");
        input_theAccessor.onLog("IBKey Recovery", 4, "Server M2: " + serverM2);
        if (input_extendedLog && input_logSensitive)
          input_theAccessor.onLog("IBKey Recovery", 4, "Client M2: " +
            srp.getM2Padded());

        input_callback.fail(KeyCallbackError.CLIENT_SERVER_M2_MISMATCH);
        return;
      }
      input_callback.success(true);
    }
  }

  /**
   * (13.5a) (Constructs the key)
   * Derives the OCRA key from K and the password, then generates the
   * response to the challenge.
   *
   * @param input_extendedLog Allows any useful tracking information to be logged
   * @param input_username The username associated with the authenticator account
   * @param input_password The password associated with the authenticator account
   * @param input_theAccessor This is a reference to your input_theAccessor object that exists in your application
   * @param input_callback Inherited from the main application and automatically passed
   */
  public final void constructChallengeResponseRecovery(final boolean input_extendedLog,
                                                  final String input_username,
                                                  final String input_password,
                                                  final IPlatformAccessor input_theAccessor,
                                                  final Preferences input_theKeyPrefs,
                                                  final FileUtils input_utils,
                                                  final BasicBinaryCallback input_callback)
    throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

    // Needs ocra to hold challenge, hashAlgo and algo from startOcraInitializationRecovery and srp
    // to hold K from a completed SRP run.
    final String internalTAG = "constructChallengeResponseRecovery";

    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1,
      internalTAG + "() called");

    String hexChallenge = ProtocolUtilWeb.challengeToQuestion(ocra.getString("challenge"));


    // The username hash is uppercased before use; a lowercase digest would give a different OCRA
    // response.
    String usernameHash = ProtocolUtilWeb.messageDigestMultiple(ocra.getString("hashAlgo"),
      new String[]{input_username}).toUpperCase();
    // K is turned into its two's-complement bytes; toByteArray may add a leading zero byte when
    // the top bit is set, and that byte is part of what gets hashed. This array is only used for
    // the developer log below.
    String[] hexToBytesK = new String[]{new String(srp.getK().toByteArray())};
    String hashedSK = ProtocolUtilWeb.messageDigestFromBytes(ocra.getString("hashAlgo"),
      new byte[][]{srp.getK().toByteArray()});
    // The OCRA key is the hash of the hex text of hash(K) followed by the raw password bytes,
    // using the server-chosen algorithm. Both sides must join them in this order and encoding to
    // reach the same key.
    ocra.put("ocraKey", ProtocolUtilWeb.messageDigestFromBytes(ocra.getString("hashAlgo"),
      new byte[][]{hashedSK.getBytes(), input_password.getBytes()}));

    // set counter
    ocra.put("counter",
      1);

    if (IBKey.devLogs) {
      input_theAccessor.onLog("IBKey Recovery", 2, "hexToBytesK: " + input_theAccessor.obfuscateForLog(hexToBytesK[0]));
      input_theAccessor.onLog("IBKey Recovery", 2, "hashedSK: " + input_theAccessor.obfuscateForLog(hashedSK));
      input_theAccessor.onLog("IBKey Recovery", 2, "ocraKey: " + input_theAccessor.obfuscateForLog(ocra.getString("ocraKey")));
    }
    String response = OCRAAlgorithm.generateOCRA(ocra.getString("algo"), ocra.getString("ocraKey"),
      Integer.toHexString(ocra.getInt("counter")), hexChallenge, usernameHash, null, null);
    if (IBKey.devLogs) input_theAccessor.onLog("IBKey Recovery", 2, "Generated OCRA response: " + response);

    sendRecoveryChallengeResponse(input_extendedLog, response, input_username, input_password,
      input_theAccessor,
      input_theKeyPrefs, input_utils, input_callback);
  }

  /**
   * (13.4a) (OCRA: INIT)
   * This function requests the OCRA parameters and checks to make sure that the modulus and exponent
   * for OCRA are present. The response also provides the challenge.
   *
   * @param input_extendedLog Allows any useful tracking information to be logged
   * @param input_username The username associated with the authenticator account
   * @param input_password The password associated with the authenticator account
   * @param input_theAccessor This is a reference to your input_theAccessor object that exists in your application
   * @param input_callback Inherited from the main application and automatically passed
   */
  public final void startOcraInitializationRecovery(final boolean input_extendedLog,
                                               final String input_username,
                                               final String input_password,
                                               final IPlatformAccessor input_theAccessor,
                                               final Preferences input_theKeyPrefs,
                                               final FileUtils input_utils,
                                               final BasicBinaryCallback input_callback)
    throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

    // Stores the server's OCRA parameters in ocra, replacing any from an earlier run, before
    // building the response.
    final String internalTAG = "startOcraInitializationRecovery";

    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1, internalTAG + "() called");

    /**
     * (1) HTTP INITIALIZE
     */
    String initializeResponse = theIBKeyHTTPClient.httpInitialize(input_extendedLog, theIBKey
      .mgmtUrl, input_theAccessor);

    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 2, internalTAG + " " +
      "Response: " +
      initializeResponse);

    if (theIBKey.checkResponseForErrors(initializeResponse)) {
      KeyCallbackError theError =
        theIBKey.generalErrorInterpreter(theIBKey.getResponseError(initializeResponse));
      if (input_extendedLog)
        input_theAccessor.onLog("IBKey Recovery", 4, "(recovery) ocraInitializationResponse: " +
          initializeResponse);
      input_callback.fail(theError);

    } else {

      /**
       * (2) Sets important fields for keygen
       */
      ocra.put("algo", IBKeyHTTPClient.getJSONValue(initializeResponse, "ALGO",
        input_theAccessor));
      ocra.put("exponent", IBKeyHTTPClient.getJSONValue(initializeResponse, "EXPONENT",
        input_theAccessor));
      ocra.put("modulus", IBKeyHTTPClient.getJSONValue(initializeResponse, "MODULUS",
        input_theAccessor));
      ocra.put("hashAlgo", IBKeyHTTPClient.getJSONValue(initializeResponse, "HASH_ALGO",
        input_theAccessor));

      ocra.put("challenge", IBKeyHTTPClient.getJSONValue(initializeResponse, "CHALLENGE",
        input_theAccessor).replace(" ", ""));


      if (input_extendedLog && IBKey.devLogs) {
        input_theAccessor.onLog("IBKey Recovery", 2, "ocra.exponent: " +
          ocra.getString("exponent"));
        input_theAccessor.onLog("IBKey Recovery", 2, "ocra.modulus: " +
          ocra.getString("modulus"));
      }


      /**
       * (2a) Check if modulus or exponent is empty
       */
      if (ocra.getString("modulus") == null || ocra.getString("modulus").isEmpty() ||
        ocra.getString("exponent") == null || ocra.getString("exponent").isEmpty()) {
        input_theAccessor.onLog("IBKey Recovery", 4,
          "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
        input_callback.fail(KeyCallbackError.MISSING_MODULUS_OR_EXPONENT);

      } else {

        /**
         * (3) Begins the key generation process
         */
        constructChallengeResponseRecovery(input_extendedLog, input_username, input_password,
          input_theAccessor, input_theKeyPrefs, input_utils, input_callback);

      }
    }
  }


  /**
   * (11) On callback of starting recovery, send activation code, to check whether it is valid.
   * If it is valid, the OCRA process is started and the recovery is completed.
   *
   * @param input_extendedLog Allows any useful tracking information to be logged
   * @param input_username The username associated with the authenticator account
   * @param input_password The password associated with the authenticator account
   * @param input_activationCode The activation code used to verify the user's identity
   * @param input_theAccessor This is a reference to your input_theAccessor object that exists in your application
   * @param input_callback Inherited from the main application and automatically passed
   */
  public void validateRecovery(final boolean input_extendedLog,
                               final String input_username,
                               final String input_password,
                               final String input_activationCode,
                               final IPlatformAccessor input_theAccessor,
                               final Preferences input_theKeyPrefs,
                               final FileUtils input_utils,
                               final BasicBinaryCallback input_callback) {

    final String internalTAG = "validateRecovery";

    try {
      if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1, internalTAG + "() called");

      /**
       * (1) Send the activation code
       */

      String activationCodeValidationResponse =
        theIBKeyHTTPClient.httpValidateActivationCode(input_extendedLog, input_activationCode,
          theIBKey.mgmtUrl, input_theAccessor);
      if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 2, "activation code validation response: " + activationCodeValidationResponse);

      if (theIBKey.checkResponseForErrors(activationCodeValidationResponse)) {
        KeyCallbackError theError =
          theIBKey.generalErrorInterpreter(theIBKey.getResponseError(activationCodeValidationResponse));
        if (input_extendedLog)
          input_theAccessor.onLog("IBKey Recovery", 4, "(recovery) acValidationResponse: " +
            activationCodeValidationResponse);
        input_callback.fail(theError);
      } else {
        // Only the exact lowercase text "true" counts as valid; any other value, including a
        // missing RESULT, fails with SE_SMS_NOT_VALIDATED.
        if ("true".equals(IBKeyHTTPClient.getJSONValue(activationCodeValidationResponse,
          "RESULT", input_theAccessor))) {
          input_theAccessor.onLog("IBKey Recovery", 2, "Activation Code is valid");

          /**
           * (2) Then, start the OCRA process. (3) When the challenge is received, send the OCRA response
           * in sendRecoveryChallengeResponse, which saves the keys when done.
           */
          startOcraInitializationRecovery(input_extendedLog, input_username, input_password,
            input_theAccessor, input_theKeyPrefs, input_utils, input_callback);
        } else {
          input_theAccessor.onLog("IBKey Recovery", 3, "Activation Code is invalid");
          input_callback.fail(KeyCallbackError.SE_SMS_NOT_VALIDATED);
        }
      }
    }
    catch (Exception e) {

      input_theAccessor.onLog("IBKey Recovery", 4, internalTAG + "() hit an exception in execution");
      input_theAccessor.onLogError("IBKey Recovery", "Exception: ", e);
      input_callback.fail(KeyCallbackError.ERROR);
    }
  }

  /**
   * (14) Complete recovery
   * When the OCRA response has been generated, this function sends it together with the
   * encrypted credentials, and saves the keys if the recovery was activated.
   *
   * @param input_extendedLog Allows any useful tracking information to be logged
   * @param input_ocraResponse The generated OCRA response
   * @param input_username The username associated with the authenticator account
   * @param input_password The password associated with the authenticator account
   * @param input_theAccessor This is a reference to your input_theAccessor object that exists in your application
   * @param input_callback Inherited from the main application and automatically passed
   */
  public final void sendRecoveryChallengeResponse(final boolean input_extendedLog,
                                             final String input_ocraResponse,
                                             final String input_username,
                                             final String input_password,
                                             final IPlatformAccessor input_theAccessor,
                                             final Preferences input_theKeyPrefs,
                                             final FileUtils input_utils,
                                             final BasicBinaryCallback input_callback)
    throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

    final String internalTAG = "sendRecoveryChallengeResponse";

    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 1, internalTAG + "() called");

    /**
     * (1) Obtain modulus and exponent
     */
    BigInteger theModulus = new BigInteger(ocra.getString("modulus"), 16);
    BigInteger theExponent = new BigInteger(ocra.getString("exponent"), 16);

    /**
     * (2) Encrypt username and password
     */
    String encryptedPassword = ProtocolUtilWeb.encryptWithModulusAndExponent(input_password,
      theModulus, theExponent);
    String encryptedUsername = ProtocolUtilWeb.encryptWithModulusAndExponent(input_username,
      theModulus, theExponent);


    String completeRecoveryResponse = theIBKeyHTTPClient.completeRecovery(input_extendedLog, input_ocraResponse, encryptedUsername, encryptedPassword,
      theIBKey.os, theIBKey.countryCode, input_theAccessor.getCarrierName(), theIBKey.appVersion,
      theIBKey.storageType, theIBKey.mgmtUrl, input_theAccessor);
    if (input_extendedLog) input_theAccessor.onLog("IBKey Recovery", 2, "completeRecovery: " + completeRecoveryResponse);

    JSONObject completeRecoveryResponseJSON;

    // A body that is not JSON is reported as ACTIVATION_FAILED rather than thrown, so the caller
    // still receives one callback.
    try {
      completeRecoveryResponseJSON = new JSONObject(completeRecoveryResponse);
    }
    catch (JSONException e) {
      input_theAccessor.onLog("IBKey Recovery", 4, "completeRecoveryResponse: " + completeRecoveryResponse);
      input_callback.fail(KeyCallbackError.ACTIVATION_FAILED);
      return;
    }

    if (theIBKey.checkResponseForErrors(completeRecoveryResponseJSON)) {
      KeyCallbackError theError =
        IBKey.generalErrorInterpreter(IBKey.getResponseError(completeRecoveryResponseJSON));
      if (input_extendedLog)
        input_theAccessor.onLog("IBKey Recovery", 4,
          "(recovery) completeRecoveryResponse: " + completeRecoveryResponse);
      input_callback.fail(theError);
    } else {
      // optBoolean returns false when a key is missing or not a boolean. A response with neither
      // RESULT nor ACTIVATION_RESULT therefore counts as an OCRA calculation failure.
      boolean result = completeRecoveryResponseJSON.optBoolean("RESULT");
      boolean activation_result = completeRecoveryResponseJSON.optBoolean
        ("ACTIVATION_RESULT");
      String serialNo = completeRecoveryResponseJSON.optString("SERIAL_NO", "");

      // Three outcomes are told apart: RESULT true without activation means accepted but not
      // activated, RESULT false means the OCRA response was wrong, and only both true goes on to
      // save keys.
      if (result && !activation_result) {
        // The server accepted the OCRA response but did not activate.
        input_theAccessor.onLog("IBKey Recovery", 3,
          "sendChallengeResponse() could not activate, try again later");
        input_callback.fail(KeyCallbackError.ACTIVATION_FAILED);
      } else if (!result) {
        input_theAccessor.onLog("IBKey Recovery", 3, "sendChallengeResponse() calculation failed");
        input_callback.fail(KeyCallbackError.ACTIVATION_FAILED_OCRA);
      } else {
        // A serial number is required to save keys; an empty or missing SERIAL_NO fails with
        // ACTIVATION_FAILED even when both flags are true.
        if (serialNo.isEmpty()) {
          input_theAccessor.onLog("IBKey Recovery", 4, "sendChallengeResponse() has no SERIAL_NO");
          input_callback.fail(KeyCallbackError.ACTIVATION_FAILED);
        } else {
          /**
           * Store the results and serial number with the OCRA data, then save the keys.
           */
          ocra.put("activation_result", activation_result);
          ocra.put("RESULT", result);
          ocra.put("serialNo", serialNo);

          // Success is reported only after the keys are saved; a save failure gives
          // FAILED_TO_SAVE_DATA even though the server has already activated.
          if (PhoneAuthUtils.phoneAuthSaveKeys(input_extendedLog, input_username, input_password,
            ocra, input_utils, input_theKeyPrefs, input_theAccessor)) {
            input_theAccessor.onLog("IBKey Recovery", 2, "keys saved.");
            input_callback.success(true);
          } else {
            input_callback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
          }
        }
      }
    }
  }


}
