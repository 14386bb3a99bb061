/*
 * Decides which second-factor DSA path a login can use, launches the external sDSA app and turns
 * its replies into passcode or change-device callbacks. isSdsaAvailable checks an activated in-app
 * IBKey first and falls back to resolving an external app through getAvailableSdsaIntent. The
 * reply comes back either as a URI for processSdsaResponse or as a native result for
 * onNativeDsaResult, and both end in the IOnADsaManagerCallback methods. A separate group of
 * methods throttles DSA ads through counters and dates stored in Config.INSTANCE. startSdsa also
 * starts the shared BackgroundDisconnectChecker, whose result verifyDisconnectedInBackground later
 * turns into a message.
 */
package com.lannelor.shared.auth;

import AlvoVik.IBKey;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.auth2.BaseAuthenticationHandler;
import com.connection.auth2.BasePlatinumProcessor;
import com.connection.util.BaseUtils;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyMainModel;

import control.Control;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import utils.NamedLogger;
import utils.S;

/**
 * Generic DSA manager
 */
public abstract class ADsaManager {

  public static final NamedLogger LOG = new NamedLogger("ADsaManager: ");

  /** Used together with {@link Config#dsaAdsAllowed()}. */
  public static boolean s_allowDsaAds;

  /**
   * One checker is shared by every caller, so starting it from startSdsa replaces any check still
   * running from an earlier launch.
   */
  public static final BackgroundDisconnectChecker m_bgChecker = new BackgroundDisconnectChecker();// singleton!!!


  /**
   * Only MERGED and STANDALONE are built with true, so the two failure outcomes report
   * challengeVerified() as false and callers can test that flag instead of listing constants.
   */
  public enum DsaChallengeProcessor {
    MERGED_NOT_ACTIVATED, // not activated IB key - no further processing
    MERGED_CHALLENGE_MISSMATCH, //we aren't able to verify the challenge - no further processing
    MERGED(true), // sDSA (IBKey)

    STANDALONE(true); // handyDSA

    private final boolean m_verified;

    DsaChallengeProcessor(boolean challengeVerified) {
      m_verified = challengeVerified;
    }

    DsaChallengeProcessor() {
      m_verified = false;
    }


    public boolean challengeVerified() {
      return m_verified;
    }
  }

  /**
   * The checks run in a fixed order: an activated IBKey always wins, even if an external app is
   * also installed, and the external app is looked for only when no key is activated.
   */
  public static DsaChallengeProcessor isSdsaAvailable(String token, String challenge) {
    if (IbKeyBaseTransactionModel.isIbKeyActivated()) {
      // the transaction is trusted only if the challenge can be verified
      IBKey ibKey = IbKeyBaseTransactionModel.createIBKeyInstance();
      // A failed challenge check gives MERGED_CHALLENGE_MISSMATCH and never falls through to the
      // external-app check.
      if (ibKey.verifyChallenge(IbKeyMainModel.moreLogs(), token, challenge))
        return DsaChallengeProcessor.MERGED;
      else
        return DsaChallengeProcessor.MERGED_CHALLENGE_MISSMATCH;

    } else if (getAvailableSdsaIntent("") != null) {
      return DsaChallengeProcessor.STANDALONE;
    } else {
      LOG.log("SdsaIntent is not available", true);
      return DsaChallengeProcessor.MERGED_NOT_ACTIVATED;
    }
  }


  /**
   * Construct intent for launching sDSA process
   */
  public static Intent getAvailableSdsaIntent(String session) {
    // whiteLabeled is only logged here; the choice of scheme below does not depend on it.
    boolean whiteLabeled = Control.whiteLabeled();

    Intent launchIntent = getSdsaIntent( "httwsdsa", session);
    List<ResolveInfo> list = getPm().queryIntentActivities( launchIntent, 0 );
    LOG.debug(String.format("queryIntentActivities(whiteLabeled= %s, intent='%s')=%s", whiteLabeled, launchIntent, list));

    // The "httwsdsa" scheme is tried first and "ibtwsdsa" only when nothing resolves it, so when
    // both apps are installed the first one is used.
    if( list.isEmpty() ){
      launchIntent = getSdsaIntent( "ibtwsdsa", session);
      list = getPm().queryIntentActivities( launchIntent, 0 );
      LOG.debug(" queryIntentActivities(whiteLabeled=false)=" + list);
      if( !list.isEmpty() ) {
        LOG.log("handyDSA is not available - will be used available IB Key(sDSA)");
      }
    }

    // Returns the intent for whichever scheme resolved, or null when neither did; isSdsaAvailable
    // depends on this null.
    return list.isEmpty() ? null : launchIntent;
  }// getAvailableSdsaIntent()

  public static PackageManager getPm() {
    return SharedFactory.getTwsApp().instance().getPackageManager();
  }

  /**
   * Construct intent for launching sDSA process
   */
  public static Intent getSdsaIntent(String scheme, String sessionId) {
    Uri uri = Uri.parse( scheme +"://TWS/" + sessionId);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
    return intent;
  }

  /**
   * Launch SDSA intent.
   * @return true if valid intent launched
   */
  public static boolean startSdsa(Activity activity, String sessionId) {
    LOG.log("ADsaManager.startSdsa() " + sessionId, true);

    Intent intent = getAvailableSdsaIntent(sessionId);

    if( intent != null ) {
      boolean result = startIntent(activity, intent);
      LOG.log(" Sdsa started=" + result, true);

      // The background checker is started only after a successful launch, so a failed launch
      // leaves any earlier check running.
      if( result ) {
        m_bgChecker.start(activity);
      }
      return result;
    } else {
      LOG.warning("IB Key(DSA) not available");
      return false;
    }
  }

  public static boolean startIntent(Activity activity, Intent intent) {
    try {
      List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);

      // More than one matching activity shows a chooser, exactly one is opened directly, and none
      // returns false; any exception from startActivity is logged and also returns false.
      if( list.size() > 1 ) {// show chooser
        activity.startActivity( Intent.createChooser(intent,"Select") );
        return true;
      } else if( list.size() == 1 ) {// can handle
        activity.startActivity(intent);
        return true;
      } else {// can't handle
        return false;
      }
    } catch (Exception ex) {
      LOG.err("startActivity error: " + ex, ex);
      return false;
    }
  }

  public static boolean isDsaSubType(BasePlatinumProcessor token) {
    int dsaType = 2;
    int tokenSubType = token.tokenSubtype();
    LOG.log(" tokenSubType=" + tokenSubType, true);
    return tokenSubType == dsaType;
  }

  public static String decodeWebSafeBase64(String data) {
    String result;
    try {
      // An IllegalArgumentException from bad Base64 is not caught here; processSdsaResponse
      // catches it.
      byte[] decodedBytes = Base64.decode(data, Base64.URL_SAFE);//could throw an exception, if wrong data is passed
      result = new String(decodedBytes, "UTF-8");
    } catch (UnsupportedEncodingException ex ) {
      LOG.err("Failed to decode: " + data);
      result = null;
    }
    return result;
  }// decodeWebSafeBase64()


  public static String encodeWebSafeBase64(String plainText) {
    String result;
    try {
      byte[] bytes = plainText.getBytes();
      byte[] encodedBytes = Base64.encode( bytes,Base64.URL_SAFE);
      result = new String(encodedBytes, "UTF-8");
    } catch (UnsupportedEncodingException ex ) {
      LOG.err("Failed to decode: " + plainText);
      result = null;
    }
    return result;
  }// encodeWebSafeBase64()


  public interface IOnADsaManagerCallback {
    void onChangeDevice();

    void onAuthCodeSubmit(String data);
  }


  /**
   * The auth timeout monitor is resumed before the code is handed on, so the wait for the server
   * reply is timed again.
   */
  public static void processSdsaPasscodeResponse(String authenticationCode, IOnADsaManagerCallback callback) {
    Control.instance().connection().authTimeoutMonitor().resume();
    callback.onAuthCodeSubmit(authenticationCode);
  }

  public static void processSdsaResponse(Uri data, AuthLogic.IAuthActivityProvider activityProvider) {
    LOG.log("processSdsaResponse() data=" + data);
    String subPath = data.getPath();

    if( subPath.startsWith( "/") )
      subPath = subPath.substring(1);

    String dataStr;
    try {
      dataStr = ADsaManager.decodeWebSafeBase64(subPath);
    } catch (IllegalArgumentException ex) {
      LOG.err("can not decode response: " + subPath, ex);
      return;
    }
    LOG.log(" decodedStr=" + dataStr);

    Map<String, String> jsonValuesMap = new HashMap<>();

    // If parsing fails the map stays empty and the method still goes on to the regex match below.
    try {// try to parse JSONObject and copy all values to map<string,string> for future processing
      JSONObject jsonObj = new JSONObject(dataStr);
      Iterator<?> iterator = jsonObj.keys();

      while( iterator.hasNext() ) {
        String key = (String)iterator.next();
        String value = jsonObj.getString(key);

        jsonValuesMap.put(key, value);
      }
    } catch(JSONException exception) {
      LOG.err(String.format("ADsaManager.processSdsaResponse failed to parse %s",dataStr), exception);
    }

    String changeDeviceBtn = jsonValuesMap.get("chgdev");

    if( BaseUtils.isNotNull(changeDeviceBtn)) {

      // Only the value "pressed" is handled, and it returns before any passcode parsing; any other
      // chgdev value is logged and processing continues.
      if (S.equalsIgnoreCase(changeDeviceBtn, "pressed")) {
        activityProvider.onChangeDevice();
        LOG.log(String.format("ADsaManager.processSdsaResponse: handled '%s'.", changeDeviceBtn));
        if( jsonValuesMap.size()>1 )
          LOG.err(String.format("ADsaManager.processSdsaResponse: recieved more than one response keys '%s'.", dataStr));
        return;
      } else {
        LOG.err(String.format("ADsaManager.processSdsaResponse: unexpected response '%s' ( whole resp '%s')", changeDeviceBtn, dataStr));
      }
    }

    // Matches a JSON object with one word-character key and a digits-only string value and no
    // whitespace, so {"code":"123456"} gives group(1) = "123456", while spaces or a second key
    // make it fail.
    Pattern pattern = Pattern.compile("\\{\\\"\\w+\\\"\\:\\\"(\\d+)\\\"\\}");

    Matcher match = pattern.matcher(dataStr);

    if( match.matches() ) {
      String code = match.group(1);
      ADsaManager.processSdsaPasscodeResponse(code, activityProvider);
    } else {
      LOG.err("can not parse response: " + subPath);
    }

  }


  /**
   * Handles the result received from native DSA.
   * @param changeDeviceClicked Change Device button clicked
   */
  public static void onNativeDsaResult(boolean changeDeviceClicked, String authenticationCode, IOnADsaManagerCallback callback) {
    // A passcode takes priority over the change-device flag; when neither is present the login is
    // ended through silentError().
    if (BaseUtils.isNotNull(authenticationCode) ){
      processSdsaPasscodeResponse(authenticationCode, callback);
    } else if ( changeDeviceClicked ) {
      callback.onChangeDevice();
    } else {
      LOG.log("Passcode from Native DSA is null or empty AND changeDeviceClicked is false, so exiting to login screen", true);
      SharedFactory.getClient().loginSubscription().silentError();
    }
  }

  public static void onPaidUserAuthStarted(BaseAuthenticationHandler.AuthConfig authConfig) {
    Config config = Config.INSTANCE;
    // Ads are allowed if either the static flag or the auth config permits them, but an existing
    // IBKey token always turns them off and also ends the ad cycle.
    boolean allowDsaAds = s_allowDsaAds || authConfig.ccpSupportsElig4sdsa();

    if( authConfig.hasIbKeyToken() ) {
      markDsaAdsCycleDone();
      allowDsaAds = false;
    }

    config.dsaAdsAllowed( allowDsaAds );

    // A non-zero token records a second factor, password-only auth records none, and when neither
    // applies the stored value is left as it was.
    if( authConfig.token() != 0 ) {// paid user, device challenge passed!
      config.dsaLastPaidLoginSecondFactor(true);
    } else if( authConfig.isPwdAuthPossible() ) {// paid user without device
      config.dsaLastPaidLoginSecondFactor(false);
    }

    logDsaAds("onPaidUserAuthStarted "+authConfig);
  }

  /** sets the shown counter past its limit so no more DSA ads are shown */
  public static void markDsaAdsCycleDone() {
    // canShowDsaAds requires a counter of at most 5, so 6 blocks ads until the counter is lowered
    // elsewhere.
    Config.INSTANCE.dsaShownCounter( 6 );
  }

  public static boolean canShowDsaAdsOnLogin() {
    // First checks without recording, so a login suppressed by the second-factor rule below does
    // not use up a show or reset the 20-hour window.
    boolean showDsaAds = canShowDsaAds(false);

    showDsaAds = showDsaAds && ! Config.INSTANCE.dsaLastPaidLoginSecondFactor();

    if( showDsaAds ) {
      canShowDsaAds(true);
    }

    logDsaAds("canShowDsaAdsOnLogin");
    return showDsaAds;
  }

  public static boolean canShowDsaAdsOnSecondFactorAuth() {
    boolean showDsaAds = canShowDsaAds(true);

    logDsaAds("canShowDsaAdsOnSecondFactorAuth");
    return showDsaAds;
  }


  /**
   * With record true, a positive result also writes the current time and increments the counter,
   * so a later call within 20 hours returns false.
   */
  public static boolean canShowDsaAds(boolean record) {
    if (BaseUIUtil.isAmazonDevice()){ // no dsa ads for Amazon builds
      return false;
    }

    long now = System.currentTimeMillis();
    Config config = Config.INSTANCE;
    // 20*60*60*1000 is 72,000,000 ms (20 hours) and fits in an int; both the counter limit and
    // this gap must hold along with the allowed flag.
    boolean showDsaAds = config.dsaAdsAllowed() && config.dsaShownCounter() <= 5 && (now - config.dsaShownDate()) > 20*60*60*1000 ;

    if( showDsaAds && record ) {
      config.dsaShownDate( now );
      config.dsaShownCounter( config.dsaShownCounter() + 1 );
    }

    return showDsaAds;
  }

  public static void logDsaAds(String prefix) {
    Config config = Config.INSTANCE;
    // Hours since the last show are logged only while ads can still count, and -1 is logged once
    // the counter is past 5.
    long diffFromNow = config.dsaShownCounter() <= 5 ? ((System.currentTimeMillis() - config.dsaShownDate())/(60*60*1000)) : -1;
    LOG.log(prefix + " allowDsaAds:" + config.dsaAdsAllowed() +" lastLoginSecFactor:" + config.dsaLastPaidLoginSecondFactor() +
        " counter:"+config.dsaShownCounter() + " diffFromNow:" + diffFromNow+"h Amazon:"+ BaseUIUtil.isAmazonDevice(),true);
  }


  public static void stopBackgroundDisconnectChecker() {
    m_bgChecker.stop();
  }

  public static boolean wasDisconnectedInBackground() {
    return m_bgChecker.wasDisconnected();
  }

  public static String verifyDisconnectedInBackground() {
    String strResult = null;
    BackgroundDisconnectChecker bgChecker = m_bgChecker;

    // Stopping the checker clears its thread, so wasDisconnected() returns false afterwards and
    // the message is built only once for each detected disconnect.
    if( bgChecker.wasDisconnected() ) {
      LOG.log("ADsaManager.verifyDisconnectedInBackground() with wasDisconnectedInBackground - show BACKGROUND_DATA_DISABLED_MSG", true);
      bgChecker.stop();

      String strLinkStart = "<a href='" + "datausage://x" + "'>";
      String disableDataSaverStr = L.getString( R.string.DISABLE_DATA_SAVER );

      String copy = L.getString( R.string.BACKGROUND_DATA_DISABLED_MSG, strLinkStart, "</a>", disableDataSaverStr);

      // Newlines in the localized text become <br/> so the message can be shown as HTML; null is
      // returned when no disconnect was seen.
      strResult = "<html>"+ copy.replace("\n", "<br/>")+"</html>";
    }

    return strResult;
  }
}// class ADsaManager
