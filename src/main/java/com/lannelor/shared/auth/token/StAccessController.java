/*
 * saveStKey turns the current K token into bytes, encrypts them through keyStore() and stores
 * them. It stamps the entry with an expiry time and caches a plaintext copy paired with the stored
 * entry. loadInitialTokenData reads the stored entry and drops and clears it if expired. It
 * returns the cached copy when the inherited validator accepts it, and otherwise decrypts.
 * Everything is gated by the autoReconnect config and by the user being logged in and paid.
 */
package com.lannelor.shared.auth.token;

import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.interfaces.IClient;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.lannelor.shared.persistent.TokenStorage;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenEncryptionData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.util.BigInteger;

import control.AllowedFeatures;
import control.Control;

import utils.NamedLogger;

/** Persists the current 'K' session token with a limited lifetime and restores it for auto-reconnect */
public class StAccessController extends BaseTokenAccessController {
  public static String LOG_PREFIX = "ST: ";
  /**
   * The lifetime is 10 minutes when Zenith auth is required and 45 otherwise, fixed at class load.
   * The period is then 60000 × 45 = 2,700,000 ms or 600,000 ms, and it is not recomputed if the
   * lifetime field changes later.
   */
  public static int s_stTokenLifeTime =
      AllowedFeatures.zenithAuthRequired() ? 10 : 45; // minutes
  public static long s_stTokenExpiryPeriod = 60000L * s_stTokenLifeTime;
  public final NamedLogger m_log = new NamedLogger(logPrefix());


  /**
   * Intentionally empty: saving happens through tryToSaveStKey, not at login.
   */
  @Override
  public void onPaidLoggedIn(MobileAuthParams params) {
  }

  /**
   * Returns null when no persistent storage is available; every caller checks for that.
   */
  public final TokenStorage stStorage() {
    IPersistentStorage storage = BaseTokenAccessController.storage();
    return (storage != null) ? storage.stStorage() : null;
  }

  @Override
  public void clearTokenData() {
    TokenStorage storage = stStorage();
    if (storage != null) {
      storage.clearTokenData();
      log().log("StAccessController.clearTokenData", true);
    }

    // The cache is cleared even when storage is missing.
    cleartCacheTokenData();
  }

  public boolean hasValidToken() {
    return getValidatedToken(false) != null;
  }

  /**
   * The stored timestamp is an expiry moment, not a save time, so the entry counts as expired once
   * it is below now. With autoReconnect off, storage is not read at all.
   */
  public final LoadedTokenData getValidatedToken(boolean clear) {
    if (!Config.INSTANCE.autoReconnect()) {
      return null;
    }

    TokenStorage storage = stStorage();
    LoadedTokenData tokenData = null;
    if ((storage != null) && storage.hasTokenData()) {
      tokenData = storage.tokenData();
      boolean expired = (tokenData.timestamp() < System.currentTimeMillis());
      if (expired && clear) {
        storage.clearTokenData();
      }

      if (expired) {
        tokenData = null;
      }
    }
    return tokenData;
  }

  @Override
  public LoadedTokenData loadInitialTokenData(LoadedTokenDataList.ReadTokensMode readMode) {
    // Passing true removes an expired entry from storage as a side effect.
    LoadedTokenData tokenData = getValidatedToken(true);
    if (tokenData == null) {
      return null;
    }

    // A cached result accepted by the inherited validator avoids a keystore decrypt.
    LoadedTokenData cachedData = validateAndGetCacheTokenData(readMode, tokenData);
    if (cachedData != null) {
      return cachedData;
    }

    XYZSessionTokenEncryptionData dataDecrypted = null;
    try {
      dataDecrypted = keyStore()
              .decryptData(tokenData.getEncryptedData(), tokenData.tokenType());
    } catch (Throwable toLog) {
      m_log.err("loadInitialTokenData failed to decrypt" + tokenData, toLog);
    }

    if (dataDecrypted == null) {
      return null;
    }

    // Decrypted bytes are marked PC_READY, stored ones STORAGE; user, type, timestamp, flags and
    // hash are copied unchanged.
    TokenByteData tokenBytesDec = new TokenByteData(dataDecrypted.data(), TokenByteData.ENCRYPTION.PC_READY);
    LoadedTokenData out = new LoadedTokenData(
        tokenData.user(),
        tokenBytesDec,
        tokenData.tokenType(),
        tokenData.timestamp(),
        tokenData.flags(),
        tokenData.shortTokenHash());
    if (m_log.extLogEnabled()) {
      m_log.log(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", out));
    }
    setCacheTokenData(out, tokenData);
    return out;
  }

  public void tryToSaveStKey() {
    // When logged out, nothing happens and any stored token is kept; a logged-in non-paid user has
    // it cleared.
    if( ! Control.instance().isLoggedIn() )
      return;

    if (BaseClient.instance().isPaidUser()) {
      saveStKey();
    }
    else {
      clearTokenData();
    }
  }

  /**
   * Zenith mode checks isZenith instead of isSoft.
   */
  public static boolean isSoft(XYZSessionToken token) {
    return
        AllowedFeatures.zenithAuthRequired()
            ? token.tokenType().isZenith()
            : token.tokenType().isSoft();
  }

  public final void saveStKey() {
    XYZSessionToken kToken = AuthenticationHandler.k();

    if (kToken == null) {
      m_log.err("saveStKey failed due 'K' isn't available.");
      return;
    }
    // A non-soft K clears the stored token, so no older saved token is left behind.
    if (!isSoft(kToken)) {
      m_log.log(String.format("saveStKey failed due current 'K' is %s", kToken.tokenType()), true);
      clearTokenData();
      return;
    }

    IClient client = BaseClient.instance();
    XYZSessionTokenType tokenType = kToken.tokenType();
    byte[] tokenBytes = null;
    String kHash = "";

    try {
      BigInteger token = kToken.token();
      // A failure here leaves tokenBytes null, which skips encryption and ends in the clearing
      // branch.
      tokenBytes = BaseTokenAccessController.produceTokenToStore(token, AuthenticationHandler.pc(), m_log);
      kHash = AuthTokenUtilities.computeShortTokenHash(token);
    } catch (Throwable toLog) {
      m_log.err(String.format("saveStKey failed due broken store-token producing %s", kToken.logToken()), toLog);
    }

    XYZSessionTokenEncryptionData dataEncrypted = null;
    if (tokenBytes != null) {
      dataEncrypted = keyStore().encryptData(tokenBytes, tokenType);
    }

    if (dataEncrypted != null) {
      TokenByteData tokenBytesEnc = new TokenByteData(dataEncrypted.data(), TokenByteData.ENCRYPTION.STORAGE);
      // For example, saved at time T with the 45-minute lifetime, the entry stays valid until T +
      // 2,700,000 ms.
      long timestamp = System.currentTimeMillis() + s_stTokenExpiryPeriod;
      long flags = kToken.flags();
      if (XYZSessionToken.isKtoken(flags)) {
        // toggle off flag bit 0x10 for a K token before storing
        flags ^= 0x10L;
      }

      LoadedTokenData out = new LoadedTokenData(client.paidUsername(), tokenBytesEnc, tokenType, timestamp, flags, kHash);
      // If storing throws, the error is logged and the cache is not updated.
      try {
        TokenStorage storage = stStorage();
        storage.tokenData(out);
        if (m_log.extLogEnabled()) {
          m_log.log(String.format("saveStKey \"%s\" was saved into persistence item \"%s\"", kToken.logToken(), out));
        }

        // The cache receives the unencrypted bytes paired with the stored entry, so later loads
        // can skip decryption.
        TokenByteData kByteData = new TokenByteData(tokenBytes, TokenByteData.ENCRYPTION.PC_READY);
        LoadedTokenData kData = new LoadedTokenData(client.paidUsername(), kByteData, tokenType, timestamp, flags, kHash);
        setCacheTokenData(kData, out);
      } catch (Throwable toLog) {
        m_log.err("saveStKey failed to save \"K\"=" + kToken.logToken(), toLog);
      }
    } else {
      // A failed encryption removes any previously stored token instead of keeping a stale one.
      clearTokenData();
      m_log.err("saveStKey failed to save \"K\"=" + kToken.logToken());
    }
  }

  @Override
  public String logPrefix() {
    return LOG_PREFIX;
  }

  @Override
  public String tokenSuffix() {
    return "";
  }
}
