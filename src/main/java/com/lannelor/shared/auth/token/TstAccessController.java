/*
 * Manages the device-bound token (TST) used to reconnect without a full login. After a paid login
 * it asks the base class to produce a token, encrypts the result with a key-store key chosen by
 * the device's biometric or lock capability, and saves it with the user, type and timestamp. On
 * later logins canLoginWithTst and loadInitialTokenData decide whether the stored token is usable.
 * decryptLoadedTstData then shows the prompt, whose TstUserInputCallBack decrypts the token and
 * hands it, with the non-TST tokens, to the validation callback. Stored data is cleared when the
 * user changes, creation fails or a new key is generated.
 */
package com.lannelor.shared.auth.token;

import amc.connection.LoginParameters;

import android.content.Context;

import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.auth.biometric.IbBiometricManager;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.lannelor.shared.persistent.TokenStorage;
import com.connection.auth2.AuthTokenType;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenEncryptionData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.ib.fingerprint.IFingerprintAuthCallback;

import control.AllowedFeatures;
import control.ErrorReason;
import control.LoginTelemetryManager;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import utils.DateFormatHelper;
import utils.S;
import utils.SimulationValueHolder;

/**
 * Acts as its own TokenCreationCallback, so produceToken in onPaidLoggedIn reports back through
 * onTokenCreated or tokenCreationFailed.
 */
public class TstAccessController extends BaseTokenAccessController implements BaseTokenAccessController.TokenCreationCallback
{
  /**
   * Set by decryptLoadedTstData to the callback of the latest prompt, so fragments reach it
   * through fingerPrintCallback(); null until the first prompt.
   */
  public IFingerprintAuthCallback m_fingerPrintCallback;

  /**
   * Any token older than this fails validateTstTimestamp, whatever its type.
   */
  public static long TST_TIME_TO_LIVE = 604800000L; // 1 week
  public static int FULL_LOGIN_REQUIRED_IN_DAYS = 30;

  /**
   * When simulated, composeDecryptedData reverses the decrypted bytes so the following TST login
   * fails.
   */
  public static final SimulationValueHolder s_simTstCorrupt = new SimulationValueHolder.Orig_ByDefault("TST BYTE DATA CORRUPTION TO FAIL LOGIN:");

  @Override
  public String tokenSuffix()
  {
    return AuthTokenUtilities.tstTokenSuffix();
  }

  public final TokenStorage tstStorage()
  {
    IPersistentStorage persistence = BaseTokenAccessController.storage();
    // Callers must handle a null result.
    return persistence != null ? persistence.tstStorage() : null; // not set sometimes...
  }

  @Override
  public void clearTokenData()
  {
    // Does nothing when no storage is available.
    TokenStorage storage = tstStorage();
    if(storage != null)
    {
      storage.clearTokenData();
      log().log("TstAccessController.clearTokenData", true);
    }
  }

  @Override
  public void onPaidLoggedIn(MobileAuthParams mobileConnectionParameters)
  {
    // A disallowed state both clears any stored token and stops a new one being produced below.
    boolean tstEnabledDueCurrentState = BaseClient.isReconnectSecurityAllowed();

    TokenStorage storage = tstStorage();
    // && binds tighter than ||, so data is cleared when the stored token's user differs from the
    // paid user, or whenever TST is restricted, even with no storage, where clearTokenData does
    // nothing.
    if(storage != null && storage.hasTokenData() && !BaseUtils.equals(storage.tokenUser(), client().paidUsername()) || !tstEnabledDueCurrentState)
    { // start from clean state when the stored token belongs to another user or TST is restricted
      clearTokenData();
    }

    if(!tstEnabledDueCurrentState)
    {
      BaseClient.logForReconnectSecurity("TstAccessController.onPaidLoggedIn: TST is restricted due next parameters: ");
    }
    else if(mobileConnectionParameters.hasPublishTokens() && mobileConnectionParameters.requestedTstToPublish() && AuthenticationHandler.isSoft())
    { // soft pc, we can create a TST even if logged in with a TST
      BigInteger pc = AuthenticationHandler.pc();
      // The connection parameters, not the device, choose between the PIN and the regular token
      // type here.
      produceToken(pc, this, mobileConnectionParameters.tstBasedOnPin() ? XYZSessionTokenType.TST_PIN_TOKEN : XYZSessionTokenType.TST_TOKEN);
    }
    else if(mobileConnectionParameters.authTokenType() == AuthTokenType.TST)
    {
      // Logged in with an existing TST and no new one requested, so the stored token's timestamp
      // is prolonged instead of producing a token.
      prolongTimeStamp(tstStorage());
    }
  }

  public void generateStoreKeyIfNecessary(Context context)
  {
    // Uses uid 0 and no forced recreation, so a key is only generated when no valid one exists.
    generateStoreKeyIfNecessary(context, 0, false);
  }

  /**
   * Returns true only when a new key was generated, in which case stored token data has been
   * cleared. promptUserForCredentials is passed on as forceRecreate.
   */
  public boolean generateStoreKeyIfNecessary(Context context, long uid, boolean promptUserForCredentials)
  {
    boolean ret = false;
    if(AllowedFeatures.zenithAuthRequired())
    {
      // no store key is generated when ZENITH auth is required
    }
    else
    {
      // Null when the device has neither lock nor biometrics, so no key can be generated.
      XYZSessionTokenType tokenType = tstTokenTypeToBeUsed();
      if(tokenType != null)
      {
        ret = generateKeyStoreKeyIfNeeded(tokenType, uid, promptUserForCredentials, context);
        if(ret)
        {
          clearTokenData(); // old token data cannot be used with the new key
        }
      }
      else
      {
        S.log(String.format("TST: TstAccessController.generateStoreKeyIfNecessary no any TST token allowed: isLockOrBiometricsAvailable=%s, isBiometricsAvailable=%s", IbBiometricManager.isLockOrFingerprintAvailable(), IbBiometricManager.biometricIsAvailable()), true);
      }
    }
    return ret;
  }

  /**
   * forceRecreate makes a new key even when the current one is still valid; returns whether a key
   * was generated.
   */
  public final boolean generateKeyStoreKeyIfNeeded(XYZSessionTokenType tokenType, long uid, boolean forceRecreate, Context context)
  {
    boolean ret = false;
    if(!hasValidKeyStoreKey(tokenType) || forceRecreate)
    {
      keyStore().generateStoreKey(tokenType, uid, true, context);
      ret = true;
    }
    return ret;
  }

  /**
   * True only with a key store, a device lock or biometrics, and a valid key for the token type
   * the device would use now.
   */
  public boolean needToPublishTst()
  {
    if(keyStore() == null || !IbBiometricManager.isLockOrFingerprintAvailable())
    {
      return false;
    }
    return hasValidKeyStoreKey();
  }

  public final boolean hasValidKeyStoreKey()
  {
    XYZSessionTokenType tstTokenType = tstTokenTypeToBeUsed();
    return tstTokenType != null && hasValidKeyStoreKey(tstTokenType);
  }

  /**
   * Reads the certificate of the key for this type and counts the key as valid only if the
   * certificate expires more than one minute from now. Any error, including a missing key store,
   * is logged and gives false.
   */
  public final boolean hasValidKeyStoreKey(XYZSessionTokenType tstTokenType)
  {
    boolean key_valid = false;
    try
    {
      KeyStore.PrivateKeyEntry key = keyStore().keyEntry(tstTokenType);
      X509Certificate certificate = key == null ? null : (X509Certificate) key.getCertificate();
      Date certExpireDate = certificate == null || certificate.getNotAfter() == null ? null : certificate.getNotAfter();
      // For example, a certificate expiring in 30 seconds gives 30000 - 60000 = -30000 ms, so the
      // key counts as invalid.
      Long timeToInvalidation = certExpireDate == null ? null : certExpireDate.getTime() - (System.currentTimeMillis() + 60000L);//Add device time shift
      key_valid = timeToInvalidation != null && timeToInvalidation > 0;
      if(key_valid)
      {
        log("KStore key valid till " + certExpireDate + " now:" + new Date(), moreLogs());
      }
      else
      {
        // Reports which step failed and, when a date exists, the remaining time in whole minutes.
        log("KStore key NOT valid! 'key null'=" + (key == null) + " 'cert_null'=" + (certificate == null) + " 'cert_time_diff'=" + (timeToInvalidation == null ? "null" : ((timeToInvalidation / 60000L) + " minutes")),
            moreLogs());
      }
    }
    catch(Throwable e)
    {
      log().err("Failed to retrieve tst key!", e);
    }

    return key_valid;
  }

  /**
   * Returns the stored token only if canLoginWithTst passes, including its auto-reconnect check;
   * readTokensMode is not used here.
   */
  @Override
  public LoadedTokenData loadInitialTokenData(LoadedTokenDataList.ReadTokensMode readTokensMode)
  {
    LoadedTokenData ret = null;
    TokenStorage storage = tstStorage();
    if(storage != null)
    {
      if(canLoginWithTst())
      {
        ret = storage.tokenData();
      }
    }
    return ret;
  }

  /**
   * Every token must be no older than TST_TIME_TO_LIVE, and a PIN token must also be no older than
   * 12 hours. For example, a PIN token stamped 13 hours ago passes the week check but fails the
   * 12-hour one, while a regular token of the same age is accepted. A zero timestamp always fails
   * the first check.
   */
  public final boolean validateTstTimestamp(LoadedTokenData tokenData)
  {
    long stamp = tokenData.timestamp();
    long now = System.currentTimeMillis();
    if(now - stamp > TST_TIME_TO_LIVE)
    {
      log("timestamp failed TTL check! 0 stamp:" + (stamp == 0), moreLogs());
      return false;
    }

    boolean timeStampValid = true;

    if(tokenData.tokenType() == XYZSessionTokenType.TST_PIN_TOKEN)
    {
      String timeStr = String.format("(TST PIN timestamp=%s)", DateFormatHelper.formatFixDateEng(new Date(stamp)));
      // PIN based token is valid for 12 hours only
      timeStampValid = now < stamp + 43200000L;
      log(timeStampValid ? ("pin timestamp valid" + timeStr) : ("pin timestamp failed 12h check!" + timeStr), moreLogs());
    }

    return timeStampValid;
  }

  public boolean canLoginWithTst()
  {
    return canLoginWithTst(true);
  }

  /**
   * Requires a device lock or biometrics, and auto-reconnect enabled when logOutIfUserChanged is
   * true. It also needs a stored token with non-empty bytes and a stored user, a valid timestamp,
   * a type usable on this device and a valid key-store key. Once a token exists, every later check
   * runs even if an earlier one fails, so the log line shows all results.
   */
  public boolean canLoginWithTst(boolean logOutIfUserChanged)
  {
    boolean lockOrFingerprintAvailable = IbBiometricManager.isLockOrFingerprintAvailable();
    if(!lockOrFingerprintAvailable)
    {
      return false;
    }

    if(logOutIfUserChanged)
    {
      if(!Config.INSTANCE.autoReconnect())
      {
        return false;
      }
    }

    TokenStorage storage = tstStorage();

    LoadedTokenData tokenData = storage != null ? storage.tokenData() : null;

    if(tokenData == null)
    {
      return false;
    }

    boolean keyDataAvailable = !tokenData.byteData().empty();
    boolean keyUserAvailable = BaseUtils.isNotNull(storage.tokenUser());
    boolean keyTimeStampValid = validateTstTimestamp(tokenData);

    boolean tstFamilyToken = isTstFamilyToken(tokenData.tokenType());

    boolean hasValidKeyStoreKey = hasValidKeyStoreKey(tokenData.tokenType());

    boolean ok = keyDataAvailable && keyUserAvailable && keyTimeStampValid && tstFamilyToken && hasValidKeyStoreKey;
    log(String.format("Can login with TST:%s->keyDataAvailable=%s, keyUserAvailable=%s, keyTimeStampValid=%s, tstFamilyToken=%s, hasValidKeyStoreKey=%s", ok, keyDataAvailable, keyUserAvailable, keyTimeStampValid, tstFamilyToken, hasValidKeyStoreKey), true);

    return ok;
  }

  /**
   * Passes false to skip the auto-reconnect setting and instead requires the stored token's user
   * to match the current paid user.
   */
  public boolean hasActiveTst()
  {
    TokenStorage storage = tstStorage();

    return storage != null && canLoginWithTst(false) && BaseUtils.equals(client().paidUsername(), storage.tokenUser());
  }

  /**
   * Rejects missing pc data and users not allowed to create tokens, then serializes the token and
   * encrypts it with the key for tokenType. It saves the result with the paid username, the
   * current time and a short hash of pc. Every failure goes through tokenCreationFailed, which
   * clears stored data.
   */
  @Override
  public void onTokenCreated(BigInteger pc, BigInteger pcData, XYZSessionTokenType tokenType)
  {
    if(pcData == null)
    {
      tokenCreationFailed("PST created, while auth pc data is missing!");
      return;
    }

    LoginParameters lastLoginParameters = client().loginParameters();
    // With no previous login parameters, null credentials are passed to the check.
    boolean tstCreationAllowed = tokenCreationAllowed(lastLoginParameters != null ? lastLoginParameters.userCredentials() : null);
    if(!tstCreationAllowed)
    {
      tokenCreationFailed("TST token creation not allowed by logged in user type halting!");
      return;
    }

    try
    {
      byte[] tokenBytes = produceTokenToStore(pc, pcData, log());
      String tokenHash = AuthTokenUtilities.computeShortTokenHash(pc);
      XYZSessionTokenEncryptionData encryptedData = keyStore().encryptData(tokenBytes, tokenType);
      if(encryptedData != null)
      {
        TokenByteData storageTokenData = new TokenByteData(encryptedData.data(), TokenByteData.ENCRYPTION.STORAGE);
        String username = client().paidUsername();
        LoadedTokenData touchTokenData = new LoadedTokenData(username, storageTokenData, tokenType, System.currentTimeMillis(), 0, tokenHash);
        TokenStorage storage = tstStorage();
        storage.tokenData(touchTokenData);
        // Full token details are logged only when more logging is on; otherwise only the token's
        // log form.
        log(moreLogs() ? String.format("saveTstKey \"%s\" was saved into persistence item \"%s\"", XYZSessionToken.logToken(pc), touchTokenData) : XYZSessionToken.logToken(pc), true);
      }
      else
      {
        tokenCreationFailed("Failed to produce TST for storage!");
      }
    }
    catch(Throwable e)
    {
      log().err("Failed to produce TST for storage!", e);
      tokenCreationFailed("Failed to produce TST for storage!");
    }
  }

  /**
   * Any failure wipes stored token data, so a half-made token is not kept.
   */
  @Override
  public void tokenCreationFailed(String reason)
  {
    log().err(reason);
    clearTokenData();
  }

  /**
   * The start time doubles as the call uid: the callback remembers it, and checkUid rejects
   * results carrying any other uid. The callback is stored before the prompt starts so the
   * prompt's fragments can find it.
   */
  public void decryptLoadedTstData(UserCredentialsValidationCallback callback_m)
  { // Invoke the native authentication UI,
    // the result is handled by the TstUserInputCallBack

    long start = System.currentTimeMillis();
    m_fingerPrintCallback = new TstUserInputCallBack(start, callback_m);

    IbBiometricManager biometricManager = new IbBiometricManager(callback_m.fragmentActivity(), m_fingerPrintCallback);
    biometricManager.startAuthentication();
    LoginTelemetryManager.getInstance().xstStart();
  }

  /**
   * Decrypts the stored token with the key for the selected type and rebuilds it as PC_READY data;
   * returns null if anything fails. A TST_TOKEN gets a fresh timestamp in both the result and
   * storage, restarting its week-long lifetime. A PIN token keeps its original timestamp, so its
   * 12-hour window still runs from creation.
   */
  public final LoadedTokenData composeDecryptedData(LoadedTokenData pcData_m, XYZSessionTokenType selectedTokenType)
  {
    LoadedTokenData finishedPcData = null;
    try
    {
      boolean isTST = selectedTokenType == XYZSessionTokenType.TST_TOKEN;
      XYZSessionTokenEncryptionData result = keyStore().decryptData(pcData_m.getEncryptedData(), selectedTokenType);

      long timestamp = isTST ? System.currentTimeMillis() : pcData_m.timestamp();
      if(isTST)
      {
        TokenStorage storage = tstStorage();
        if(storage != null)
        {
          storage.timestamp(timestamp);
        }
      }

      if(s_simTstCorrupt.simulated(false))
      { // reverses the token bytes so that the TST login fails
        byte[] validData = result.data();
        byte[] corruptedData = new byte[validData.length];
        // For example, bytes 1,2,3 become 3,2,1.
        for(int i = 0, j = validData.length - 1; i < validData.length; i++, j--)
        {
          corruptedData[j] = validData[i];
        }
        result = XYZSessionTokenEncryptionData.createNative(corruptedData);
      }

      TokenByteData encryptedTokenByteData = new TokenByteData(result.data(), TokenByteData.ENCRYPTION.PC_READY);

      finishedPcData = new LoadedTokenData(pcData_m.user(), encryptedTokenByteData, selectedTokenType, timestamp, pcData_m.shortTokenHash());
      log("Loaded:" + result.data().length);
    }
    catch(Throwable e)
    {
      log().err("Failed to load touch data!", e);
    }
    return finishedPcData;
  }

  /**
   * Biometrics give TST_TOKEN, a lock without biometrics gives TST_PIN_TOKEN, and neither gives
   * null.
   */
  public XYZSessionTokenType tstTokenTypeToBeUsed()
  {
    return IbBiometricManager.isLockOrFingerprintAvailable() ? (IbBiometricManager.biometricIsAvailable() ? XYZSessionTokenType.TST_TOKEN : XYZSessionTokenType.TST_PIN_TOKEN) : null;
  }

  /**
   * A PIN token is accepted whenever a lock or biometrics exist, but a TST_TOKEN also needs
   * biometrics. A token made for biometrics therefore stops being usable once biometrics become
   * unavailable.
   */
  public final boolean isTstFamilyToken(XYZSessionTokenType tokenType)
  {
    boolean ta = false;
    if(IbBiometricManager.isLockOrFingerprintAvailable())
    {
      if(tokenType == XYZSessionTokenType.TST_PIN_TOKEN)
      {
        ta = true;
      }
      else if(IbBiometricManager.biometricIsAvailable() && tokenType == XYZSessionTokenType.TST_TOKEN)
      {
        ta = true;
      }
    }
    return ta;
  }

  @Override
  public String logPrefix()
  {
    return "TST: ";
  }

  /**
   * Receives the result of the prompt started by decryptLoadedTstData and always ends by passing a
   * token list, possibly empty, to the validation callback.
   */
  public class TstUserInputCallBack implements IFingerprintAuthCallback
  {
    /**
     * The prompt's start time, which every result's uid must match.
     */
    public long m_uid;
    public final UserCredentialsValidationCallback m_callback;

    public TstUserInputCallBack(long uid, UserCredentialsValidationCallback callback)
    {
      m_uid = uid;
      m_callback = callback;
    }

    @Override
    public long callUid()
    {
      return m_uid;
    }

    @Override
    public void authSucceedWithFingerprint(long uid)
    {
      LoginTelemetryManager.getInstance().xstEnd();
      if(checkUid(uid))
      {
        // Fingerprint success decrypts with the biometric key; PIN success below uses the PIN key.
        m_callback.setValidTokensAndNotifyDone(composeValidTokensList(XYZSessionTokenType.TST_TOKEN, m_callback));
      }
    }

    @Override
    public void authSucceedWithPin(long uid)
    {
      LoginTelemetryManager.getInstance().xstEnd();
      if(checkUid(uid))
      {
        m_callback.setValidTokensAndNotifyDone(composeValidTokensList(XYZSessionTokenType.TST_PIN_TOKEN, m_callback));
      }
    }

    @Override
    public void authFailed(int reasonCode, String errMsg, long uid, boolean promptAgain)
    {
      // Reason code 5 skips recording the telemetry failure; any other code records
      // TST_LOGIN_FAILED.
      if (reasonCode != 5)
      {
        LoginTelemetryManager.getInstance().fail(ErrorReason.TST_LOGIN_FAILED);
      }
      authFailed(errMsg, uid, promptAgain);
    }

    @Override
    public void authFailed(String errMsg, long uid, boolean promptAgain)
    {
      // Without promptAgain this empty list is delivered, so no token from this attempt is
      // offered.
      LoadedTokenDataList validTokens = new LoadedTokenDataList();
      if(promptAgain)
      {// keep the non-TST tokens so the user can try another way to log in
        addNonTstTokens(m_callback.tokensToValidate(), validTokens);
      }
      m_callback.setValidTokensAndNotifyDone(validTokens);
    }

    /**
     * On a mismatch the failure path runs with promptAgain true, so the caller still gets the
     * non-TST tokens and the success handler stops there.
     */
    public final boolean checkUid(long uid)
    {
      boolean res = m_uid == uid;
      if(!res)
      {
        log().err("UID check failed " + m_uid + "!=" + uid);
        authFailed("UID check failed!", m_uid, true);
      }
      return res;
    }

    /**
     * The decrypted TST goes in first when decryption succeeded, followed by every non-TST token.
     * If decryption fails, the list holds only non-TST tokens.
     */
    public final LoadedTokenDataList composeValidTokensList(XYZSessionTokenType selectedTokenType, UserCredentialsValidationCallback callback_m)
    {
      LoadedTokenData validTokenData = composeDecryptedData(callback_m.tokensToValidate().tst(), selectedTokenType);
      LoadedTokenDataList validTokens = new LoadedTokenDataList();
      if(validTokenData != null)
      {
        validTokens.put(validTokenData);
      }
      addNonTstTokens(callback_m.tokensToValidate(), validTokens);
      return validTokens;
    }
  }

  /**
   * Puts into validTokens each token whose type is not a TST type; myTokens is only read.
   */
  public static void addNonTstTokens(LoadedTokenDataList myTokens, LoadedTokenDataList validTokens)
  {
    for(LoadedTokenData dataList : myTokens.values())
    {
      if(!dataList.tokenType().isTstToken())
      {
        validTokens.put(dataList);
      }
    }
  }

  /**
   * Null until decryptLoadedTstData has run.
   */
  public IFingerprintAuthCallback fingerPrintCallback()
  {
    return m_fingerPrintCallback;
  }
}
