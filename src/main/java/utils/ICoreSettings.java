/*
 * Platform hooks used by shared code: SSO auth data and telemetry managers, an encrypt/decrypt
 * pair, a settable collection sorter and token-hash flag, build simulation checks, text helpers,
 * and running work on the UI thread.
 */
package utils;

import com.connection.auth2.EncryptedDataAndType;

import control.ISsoTelemetryManager;
import control.LoginTelemetryManager;

import login.UserCredentials;

import ssoserver.ISSOAuthCallback;

public interface ICoreSettings {

  // SSO
  void getR2SSOAuthData(ISSOAuthCallback callback, boolean requiredPwd);

  ISsoTelemetryManager provideSsoLoginTelemetryMgr();

  ISsoTelemetryManager provideOauthDhLoginTelemetryMgr();

  /**
   * Turns the EncryptedDataAndType produced by encrypt back into a String.
   */
  String decrypt(EncryptedDataAndType encryptedData);

  EncryptedDataAndType encrypt(String data);

  boolean requestFXPortfolioAllowed();

  ICollectionSorter collectionSorter();

  void collectionSorter(ICollectionSorter sorter);

  boolean simulateCcpPwdLogin();

  /**
   * Set here and read back by the overload below.
   */
  void upgradeToShortTokenHashes(boolean upgrade);

  boolean upgradeToShortTokenHashes();

  String userNameToEncrypt();

  boolean isNewUser(final UserCredentials credentials);

  LoginTelemetryManager provideLoginTelemetryMgr();

  String removeUnicodeFormattingCharacters(String value);

  boolean allowWebApps();

  boolean allowTaxOptimizerInUAR();

  void onAbFeaturesReceived();

  String simulatedGoogleCloudMessageProtocol();

  boolean isGlobalTraderSimulated();

  boolean isHsbcBuildSimulated();

  boolean isImpactBuildSimulated();

  void invokeInUiThread(Runnable runnable);

  CharSequence forceLTRTextDirection(String src);

  void resetApplicationStateManager();

}
