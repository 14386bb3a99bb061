/*
 * Static facade in which every method except appCommId and setSettingsImpl forwards to a single
 * ICoreSettings installed by setSettingsImpl. Until that call, each forwarded method throws
 * NullPointerException. It covers collection sorting, UI-thread dispatch, text-direction helpers,
 * build-simulation flags, encryption, telemetry managers and SSO auth data. appCommId is the only
 * method here with its own logic: it picks an identifier string from three simulation flags.
 */
package utils;

import com.connection.auth2.EncryptedDataAndType;

import control.ISsoTelemetryManager;
import control.LoginTelemetryManager;

import login.UserCredentials;

import ssoserver.ISSOAuthCallback;

public abstract class CoreSettings {

  /**
   * Null until setSettingsImpl runs; every forwarding method reads it on each call, so replacing
   * it takes effect immediately.
   */
  public static ICoreSettings s_settingsImpl;
  /**
   * Plain shared flag, false by default.
   */
  public static boolean s_colorAlphaMode = false;
  
  /**
   * The setter overload; the no-argument overload below reads back the sorter that the
   * implementation holds.
   */
  public static void collectionSorter(ICollectionSorter sorter) {
    s_settingsImpl.collectionSorter(sorter);
  }

  public static ICollectionSorter collectionSorter() {
    return s_settingsImpl.collectionSorter();
  }

  public static boolean allowWebApps() {
    return s_settingsImpl.allowWebApps();
  }

  public static void invokeInUiThread(Runnable task) {
    s_settingsImpl.invokeInUiThread(task);
  }

  public static CharSequence forceLTRTextDirection(String text) {
    return s_settingsImpl.forceLTRTextDirection(text);
  }

  public static String removeUnicodeFormattingCharacters(String text) {
    return s_settingsImpl.removeUnicodeFormattingCharacters(text);
  }

  public static boolean isNewUser(UserCredentials credentials) {
    return s_settingsImpl.isNewUser(credentials);
  }

  public static boolean isImpactBuildSimulated() {
    return s_settingsImpl.isImpactBuildSimulated();
  }

  public static boolean isGlobalTraderSimulated() {
    return s_settingsImpl.isGlobalTraderSimulated();
  }

  public static boolean isHsbcBuildSimulated() {
    return s_settingsImpl.isHsbcBuildSimulated();
  }

  public static void onAbFeaturesReceived() {
    s_settingsImpl.onAbFeaturesReceived();
  }

  public static String userNameToEncrypt() {
    return s_settingsImpl.userNameToEncrypt();
  }

  /**
   * Returns whatever the implementation produces; decrypt below takes that same
   * EncryptedDataAndType type back.
   */
  public static EncryptedDataAndType encrypt(String plainText) {
    return s_settingsImpl.encrypt(plainText);
  }

  public static String decrypt(EncryptedDataAndType encryptedDataAndType) {
    return s_settingsImpl.decrypt(encryptedDataAndType);
  }

  public static LoginTelemetryManager provideLoginTelemetryMgr() {
    return s_settingsImpl.provideLoginTelemetryMgr();
  }

  public static ISsoTelemetryManager provideSsoLoginTelemetryMgr() {
    return s_settingsImpl.provideSsoLoginTelemetryMgr();
  }

  public static ISsoTelemetryManager provideOauthDhLoginTelemetryMgr() {
    return s_settingsImpl.provideOauthDhLoginTelemetryMgr();
  }

  public static boolean simulateCcpPwdLogin() {
    return s_settingsImpl.simulateCcpPwdLogin();
  }

  public static boolean allowTaxOptimizerInUAR() {
    return s_settingsImpl.allowTaxOptimizerInUAR();
  }
  /**
   * Getter and setter overloads that both go through the implementation's own storage.
   */
  public static boolean upgradeToShortTokenHashes() {
    return s_settingsImpl.upgradeToShortTokenHashes();
  }
  public static void upgradeToShortTokenHashes(boolean value) {
    s_settingsImpl.upgradeToShortTokenHashes(value);
  }
  public static void resetApplicationStateManager(){
    s_settingsImpl.resetApplicationStateManager();
  }
  public static boolean requestFXPortfolioAllowed() {
    return s_settingsImpl.requestFXPortfolioAllowed();
  }
  public static String simulatedGoogleCloudMessageProtocol() {
    return s_settingsImpl.simulatedGoogleCloudMessageProtocol();
  }

  /**
   * The result arrives through authCallback rather than a return value; force is passed through
   * unchanged.
   */
  public static void getR2SSOAuthData(ISSOAuthCallback authCallback, boolean force) {
    s_settingsImpl.getR2SSOAuthData(authCallback, force);
  }

  /**
   * Priority is HSBC first, then global, then impact, which counts only when the other two are
   * off. For example, impact and global both on with HSBC off gives "GLOBAL"; HSBC on gives "HSBC
   * Invest" whatever the other flags are; all off gives "HandyKey".
   */
  public static String appCommId() {
    boolean impactBuildSimulated = CoreSettings.isImpactBuildSimulated();
    boolean globalTraderSimulated = CoreSettings.isGlobalTraderSimulated();
    boolean isHsbcBuildSimulated = CoreSettings.isHsbcBuildSimulated();
    if (impactBuildSimulated && !globalTraderSimulated && !isHsbcBuildSimulated) {
      return "IMPACT";
    } else if (globalTraderSimulated && !isHsbcBuildSimulated) {
      return "GLOBAL";
    } else if (isHsbcBuildSimulated) {
      return "HSBC Invest";
    } else {
      return "HandyKey";
    }
  }

  public static void setSettingsImpl(ICoreSettings settingsImpl) {
    s_settingsImpl = settingsImpl;
  }
}
