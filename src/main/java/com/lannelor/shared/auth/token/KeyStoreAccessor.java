/*
 * Supplies the app-side hooks that the base keystore accessor calls: it maps session token types
 * to keystore aliases, sets key expiry, logs, and clears tokens after a fatal key error. It also
 * wraps encryption and decryption of token bytes. Encryption first makes sure keys exist, then
 * tries native keystore encryption. If that yields nothing and the token type allows it,
 * encryption falls back to KsmaCrypt over a Base64 form of the data, keyed by the device MAC
 * address bytes. Decryption follows the route named by the input's native flag. On daily or dev
 * builds, a configured alias can be marked for simulated key-retrieval failure.
 */
package com.lannelor.shared.auth.token;

import android.content.Context;

import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.connection.auth2.AuthTokenType;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.XYZSessionTokenEncryptionData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.util.BaseUtils;
import com.connection.util.ISecurityProvider;
import com.connection.util.KsmaCrypt;
import com.ib.factory.NamedLogger;
import com.ib.keystore.BaseKeyStoreAccessor;
import com.ib.keystore.IStoreKeyAlias;
import com.ib.utils.BaseNamedLogger;

import java.util.Date;

import utils.BaseDeviceInfo;
import utils.DateFormatHelper;

public class KeyStoreAccessor extends BaseKeyStoreAccessor
  implements ISecurityProvider {
  /**
   * Keystore aliases for token keys; toString returns the raw alias, so the constant prints as its
   * alias string rather than its enum name.
   */
  public enum STORE_KEY_ALIAS implements IStoreKeyAlias {
    /** Used for TST_TOKEN and TST_PIN_TOKEN tokens */
    FINGERPRINT_TST_KEY_STORE_ALIAS("TST"),
    /**
     * Common none expired key means any token which should be stored without expiration
     * time control.
     */
    COMMON_NONE_EXPIRED_KEY_STORE_ALIAS("COMMON_NONE_EXPIRED_KEY");


    private final String m_alias;


    STORE_KEY_ALIAS(String alias) {
      m_alias = alias;
    }


    public String alias() {
      return m_alias;
    }


    /**
     * Linear search over the constants by alias string. For example "TST" gives
     * FINGERPRINT_TST_KEY_STORE_ALIAS, while an unmatched string, or one BaseUtils.isNull accepts,
     * gives null.
     */
    private static STORE_KEY_ALIAS findByAlias(String alias) {
      if (BaseUtils.isNull(alias)) {
        return null;
      }
      for (STORE_KEY_ALIAS storeAlias : STORE_KEY_ALIAS.values()) {
        if (BaseUtils.equals(storeAlias.m_alias, alias)) {
          return storeAlias;
        }
      }

      return null;
    }


    @Override
    public String toString() {
      return m_alias;
    }
  }


  /**
   * Only daily or dev builds read the simulation setting, and an unmatched config value leaves the
   * inherited m_simulateRetrieveKeyFailure field untouched.
   */
  public KeyStoreAccessor() {
    if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
      STORE_KEY_ALIAS simulationAlias = STORE_KEY_ALIAS.findByAlias(Config.INSTANCE.generateKeysFatalErrorSimulation());
      if (simulationAlias != null) {
        m_simulateRetrieveKeyFailure = simulationAlias;
      }
    }
  }

  @Override
  public boolean logSecrets() {
    return AuthenticationHandler.logAuthSecrets();
  }

  @Override
  public void err(String msg, Throwable throwable) {
    logger().err(msg, throwable);
  }

  /**
   * keyOwner must be an XYZSessionTokenType or the cast throws. Null is ignored, and tokens of the
   * matching AuthTokenType are cleared only once the platform exists and is initialized.
   */
  @Override
  public void onFatalError(Object keyOwner) {
    XYZSessionTokenType token = (XYZSessionTokenType) keyOwner;
    if (token == null) {
      return;
    }

    BaseTwsPlatform twsPlatform = BaseTwsPlatform.twsPlatform();
    if ((twsPlatform != null) && twsPlatform.isInitialized()) {
      BaseClient.instance().clearAvailableTokens(AuthTokenType.findByCode(token.id()), true);
    }
  }

  @Override
  public BaseNamedLogger createNamedLogger() {
    return new NamedLogger("KeyStoreAccessor");
  }

  @Override
  public String formatFixDateEng(Date date) {
    return DateFormatHelper.formatFixDateEng(date);
  }

  @Override
  public String keyAlias(Object tokenType) {
    return findKeyAlias((XYZSessionTokenType) tokenType, logger());
  }

  /**
   * Six types share the common non-expiring alias, and TST_TOKEN and TST_PIN_TOKEN share the TST
   * alias. Any other value, null included, logs an error and returns null.
   */
  public static String findKeyAlias(XYZSessionTokenType tokenType, BaseNamedLogger log) {
    String keyAlias = null;

    if (tokenType == XYZSessionTokenType.NONE
        || tokenType == XYZSessionTokenType.K_IN_MEMORY
        || tokenType == XYZSessionTokenType.SOFT_TOKEN
        || tokenType == XYZSessionTokenType.PERM_TOKEN
        || tokenType == XYZSessionTokenType.SST_TOKEN
        || tokenType == XYZSessionTokenType.ZENITH_KEY) {
      keyAlias = STORE_KEY_ALIAS.COMMON_NONE_EXPIRED_KEY_STORE_ALIAS.alias();
    }
    else if (tokenType == XYZSessionTokenType.TST_TOKEN || tokenType == XYZSessionTokenType.TST_PIN_TOKEN) {
      keyAlias = STORE_KEY_ALIAS.FINGERPRINT_TST_KEY_STORE_ALIAS.alias();
    }

    if (keyAlias == null) {
      log.err("Failed to provide keystore alias for token:" + tokenType);
    }
    return keyAlias;
  }

  @Override
  public long newKeyExpiration(Object tokenType) {
    // Only TST_TOKEN gets a real expiry, now plus TstAccessController.TST_TIME_TO_LIVE;
    // TST_PIN_TOKEN, despite sharing its alias, gets 0 like every other type.
    return (tokenType == XYZSessionTokenType.TST_TOKEN)
        ? System.currentTimeMillis() + TstAccessController.TST_TIME_TO_LIVE
        : 0;
  }

  /**
   * These three overloads use NONE, which findKeyAlias maps to the common non-expiring alias.
   */
  public void generateGeneralKeysIfNecessary(Context context) {
    generateGeneralKeysIfNecessary(XYZSessionTokenType.NONE, context);
  }

  public XYZSessionTokenEncryptionData encryptData(byte[] dataIn) {
    return encryptData(dataIn, XYZSessionTokenType.NONE);
  }

  public XYZSessionTokenEncryptionData decryptData(XYZSessionTokenEncryptionData encrData) {
    return decryptData(encrData, XYZSessionTokenType.NONE);
  }

  @Override
  public XYZSessionTokenEncryptionData encryptData(
      byte[] dataIn, XYZSessionTokenType tokenType) {
    // keys may be missing, e.g. after the storage was cleared; they are generated only if necessary
    generateGeneralKeysIfNecessary(tokenType, SharedFactory.getTwsApp().instance().getApplicationContext());

    XYZSessionTokenEncryptionData encryptedData = null;
    try {
      // Calls the inherited overload that takes the type first. Any throwable is logged and leaves
      // encryptedData null, so the fallback below can still run.
      encryptedData = XYZSessionTokenEncryptionData.createNative(encryptData(tokenType, dataIn));
    }
    catch (Throwable toLog) {
      logger().err(String.format(".encryptData failed to encrypt data by key=%s", tokenType), toLog);
    }

    // The fallback runs only when native encryption produced nothing and the token type permits
    // it; otherwise null is returned.
    if ((encryptedData == null) && tokenType.isFallbackEncryptionAllowed()) {
      try {
        // The bytes become a Base64 UTF-8 string because KsmaCrypt.encrypt is given a string here;
        // decryptData reverses both steps in the opposite order.
        byte[] b64 = android.util.Base64.encode(dataIn, android.util.Base64.DEFAULT);
        String b64String = new String(b64, "UTF-8");

        byte[] fallbackEncrypted = KsmaCrypt.encrypt(
            b64String,
            BaseDeviceInfo.instance().macAddress().getBytes());
        encryptedData = XYZSessionTokenEncryptionData.createFallback(fallbackEncrypted);
        logger().log(String.format(".encryptData %s encrypted by fallback case", tokenType));
      }
      catch (Throwable toLog) {
        logger().err(String.format(".encryptData failed to fallback-encrypt data by key=%s", tokenType), toLog);
      }
    }

    return encryptedData;
  }

  @Override
  public XYZSessionTokenEncryptionData decryptData(
      XYZSessionTokenEncryptionData dataIn, XYZSessionTokenType tokenType) {
    byte[] decryptedData = null;
    // The input's native flag picks the route. The else branch mirrors the encryptData fallback:
    // KsmaCrypt decryption with the same MAC bytes, then Base64 decoding back to the original
    // bytes.
    if (dataIn.isNativeEncryption()) {
      try {
        decryptedData = decryptData(tokenType, dataIn.data());
      }
      catch (Exception toLog) {
        logger().err(String.format(".decryptData Failed to decrypt dataIn by key=%s", tokenType), toLog);
      }
    }
    else {
      try {
        String decryptedB64 =
            KsmaCrypt.decrypt(
                dataIn.data(), BaseDeviceInfo.instance().macAddress().getBytes());
        decryptedData =
            android.util.Base64.decode(decryptedB64.getBytes("UTF-8"), android.util.Base64.DEFAULT);
      }
      catch (Throwable toLog) {
        logger().err(String.format(".decryptData failed to fallback-decrypt data by key=%s", tokenType));
      }
    }

    // The plaintext keeps the input's type(); any failure on either route yields null.
    return (decryptedData != null) ? new XYZSessionTokenEncryptionData(decryptedData, dataIn.type()) : null;
  }
}
