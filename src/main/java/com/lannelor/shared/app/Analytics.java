/*
 * Routes app analytics events to Firebase Analytics and to the app's own REST telemetry, and sends
 * exceptions to Firebase Crashlytics. Each Event constant carries an id, a bit set of delivery
 * flags and optional overrides that build parameters or send a REST report. logEventIfNeeded reads
 * those flags, checks the reported flags kept per id in Config and the upgrade state, then calls
 * logEvent and reportToIbRest. logEvent copies the parameter map into a Bundle and sends it under
 * a name prefixed with "native_". Crashlytics reporting is gated by allowCrashlyticsReports, which
 * is on by default outside daily or dev builds.
 */
package com.lannelor.shared.app;

import android.os.Bundle;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.Control;
import control.LoginTelemetryManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import utils.BaseDeviceInfo;
import utils.FeaturesHelper;
import utils.Log;
import utils.S;
import utils.SimulationValueHolder;

/** Provides access to internal & firebase analytics libraries. */
public abstract class Analytics {

  /**
   * Lets the computed Crashlytics permission be overridden through the simulation holder;
   * allowCrashlyticsReports passes its computed default in.
   */
  public static final SimulationValueHolder s_allowCrashlyticsReports =
      new SimulationValueHolder("Allow Firebase Crashlytics reporting");

  /** Analytic event tag id */
  public enum Event {
    // Predefined events
    SIGN_UP("sign_up"),
    LOGIN("login"),
    /**
     * The flags limit Firebase logging to new users and to once per persisted flag.
     * IF_NOT_REPORTED_TO_REST is not set, so the REST report below still runs on every
     * logEventIfNeeded call.
     */
    WELCOME_SCREEN_OPEN("welcome_screen_open", Event.IF_NEW_USER | Event.IF_NOT_REPORTED) {

      @Override
      public void reportToIbRest() {
        LoginTelemetryManager.getInstance().welcomeScreenOpenedRest();
      }
    },

    LOGIN_TAPPED("login_tapped", Event.IF_NEW_USER | Event.IF_NOT_REPORTED) {

      @Override
      public void reportToIbRest() {
        LoginTelemetryManager.getInstance().loginClickedRest();
      }
    },
    SIGN_UP_TAPPED("sign_up_tapped", Event.IF_NOT_REPORTED) {
      @Override
      public void reportToIbRest() {
        LoginTelemetryManager.getInstance().signUpButtonClickedRest();
      }
    },
    /**
     * The only constant with IF_NOT_REPORTED_TO_REST, so its REST report is sent at most once per
     * process, as tracked by the in-memory reported flag.
     */
    CAROUSER_INTERACTION(
        "carouser_interaction",
        Event.IF_NEW_USER | Event.IF_NOT_REPORTED | Event.IF_NOT_REPORTED_TO_REST) {
      @Override
      public void reportToIbRest() {
        LoginTelemetryManager.getInstance().carouselInteractedRest();
      }
    },
    DEEP_LINK_FINISH_APPLICATION("deeplink_finishapplication") {
      @Override
      public void reportToIbRest() {
        Control.instance().getTelemetryManager().deepLinkOpened("FinishApplication");
      }
    },

    DEEP_LINK_DEPOSIT_FUNDS("deeplink_deposit") {
      @Override
      public void reportToIbRest() {

        Control.instance().getTelemetryManager().deepLinkOpened("DepositFunds");
      }
    },
    FIREBASE_NEW_TOKEN("firebase_new_token") {
      @Override
      public void reportToIbRest() {
        LoginTelemetryManager.getInstance().firebaseNewTokenRest();
      }

      // Besides setting the in-memory flag, records in Config that the push id reached telemetry,
      // but only when the flag is being set to true.
      @Override
      public void reported(boolean reported) {
        super.reported(reported);
        if (reported) Config.INSTANCE.pushIdToTelemetryReported(true);
      }
    },

    /**
     * The id already begins with "native_", so logEvent sends it without adding another prefix.
     */
    PROMOTION_NOTIFICATION_TAPPED("native_push_notification_tapped") {

      @Override
      public void reportToIbRest() {
        LoginTelemetryManager.getInstance().promotionNotificationTappedRest(id());
      }
    },

    CRASH("fatal_exception"),
    EXCEPTION("exception"),

    /**
     * These parameters are used only when the event goes through the one-argument logEvent, which
     * calls createParamsMap.
     */
    AB_FEATURES("ab_features") {
      @Override
      public Map<String, String> createParamsMap() {
        return FeaturesHelper.collectForTelemetry();
      }
    },

    TRADING_PERMISSION_OPTIONS_TAPPED("trading_permission_options_tapped"),

    OPTIONS_TOOLS_OPENED("options_tools_menu_opened"),

    WEBAPP_TELEMETRY("web_app_telemetry"),

    WEBAPP_SSO_VALIDATION_FAILED("web_app_sso_validation_failed"),

    DD_ENABLED("dd_enabled"),

    DD_LINK("dd_link"),

    DD_PUSH("dd_push"),

    DD_APPROVED("dd_approved"),

    DD_DENIED("dd_denied");

    /**
     * Bit flags OR-ed into m_properties. IF_NEW_USER limits Firebase logging to the NEW_USER
     * upgrade state, IF_NOT_REPORTED limits it to once per persisted Config flag, and
     * IF_NOT_REPORTED_TO_REST limits the REST call to once per process.
     */
    private static final long IF_NEW_USER = 1l;
    private static final long IF_NOT_REPORTED = 2l;
    private static final long IF_NOT_REPORTED_TO_REST = 4l;

    private final String m_id;
    private final long m_properties;
    /**
     * Held only in memory and shared across the process because each constant is a single
     * instance. It starts false on each start, and cleanupConfigState does not reset it.
     */
    private boolean m_reported;

    Event(String id) {
      this(id, 0);
    }

    /** @param properties - optional list of properties. Those may regulate event processing */
    Event(String id, long properties) {
      m_id = id;
      m_properties = properties;
    }

    public String id() {
      return m_id;
    }

    public long properties() {
      return m_properties;
    }

    /**
     * Does nothing by default; constants override it to send their REST telemetry.
     */
    public void reportToIbRest() {}

    public void reported(boolean reported) {
      m_reported = reported;
    }

    public boolean reported() {
      return m_reported;
    }

    /** Override this to create valid Params map */
    public Map<String, String> createParamsMap() {
      // A null map makes logEvent send an empty Bundle.
      return null;
    }
  }

  public static void logEvent(Event event) {
    logEvent(event, event.createParamsMap());
  }

  /** @param method - specifies the nature of executed event */
  public static void logEvent(Event event, String method) {
    // Wraps the method under the "method" key; for example, LOGIN with "password" sends
    // {method=password}.
    Map<String, String> params = new HashMap<>();
    params.put(Param.METHOD.id(), method);
    logEvent(event, params);
  }

  /** Process {@code Event} and {@code throwable} */
  public static void logCrashlyticsEvent(Event event, Throwable throwable, String value1) {
    logCrashlyticsEvent(event, throwable, value1, null);
  }

  public static void logCrashlyticsEvent(
      Event event, Throwable throwable, Map<String, String> params) {
    logCrashlyticsEvent(event, throwable, null, params);
  }

  /** Process {@code Event} and {@code throwable} */
  public static void logCrashlyticsEvent(
      Event event, Throwable throwable, String value1, Map<String, String> params) {
    // Returns before anything is touched when reporting is disabled, so no custom keys or log
    // lines are set.
    if (!allowCrashlyticsReports()) {
      S.debug("Crashlytics reports are not allowed");
      return;
    }

    if (Log.instance() != null && S.extLogEnabled()) {
      S.debug(
          "Analytics.logAnalyticsEvent->"
              + event.id()
              + " with throwable of type: "
              + throwable.getClass().getName());
    }
    try {
      // Get default Crashlytics instance
      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

      // The "type" key and every params entry become custom keys. A null value becomes the string
      // "null" through the concatenation with "".
      CustomKeysAndValues.Builder customKeysBuilder = new CustomKeysAndValues.Builder();

      // Save internal event name
      customKeysBuilder.putString("type", event.id());

      // Collect custom key/values
      if (params != null) {
        for (Object key : params.keySet()) {
          customKeysBuilder.putString(key.toString(), params.get(key) + "");
        }
      }

      // Set the custom key/values
      crashlytics.setCustomKeys(customKeysBuilder.build());

      // Set the log string
      String encodedValue = limitString(value1, 1000, false);
      // value1 is first cut to its first 1000 bytes and is logged only when the result passes
      // BaseUtils.isNotNull.
      if (BaseUtils.isNotNull(encodedValue)) crashlytics.log(encodedValue);

      // Manually report the throwable
      crashlytics.recordException(throwable);
    } catch (Throwable th) {
      // Any failure is only logged, so callers never see an exception from reporting.
      S.err(
          "Failed to submit Analytics event of type "
              + throwable.getClass().getName()
              + " to Firebase Crashlytics ",
          th);
    }
  }

  public enum Param {
    SCREEN_WIDTH("screen_width"),
    SCREEN_HEIGHT("screen_height"),
    SCREEN_DENSITY("screen_density"),
    LAUNCHER_NAME("launcher"),
    METHOD("method"),
    ERROR("error"),
    URL("url");
    private final String m_id;

    Param(String id) {
      m_id = id;
    }

    public String id() {
      return m_id;
    }
  }

  /**
   * Cuts s to at most limit bytes of the default charset, keeping the head or, with fromEnd, the
   * tail. For a 1500-byte string with limit 1000, the head keeps bytes 0..999 and the tail keeps
   * bytes 500..1499. Shorter strings come back unchanged.
   */
  public static String limitString(String s, int limit, boolean fromEnd) {

    if (BaseUtils.isNull(s)) return s;
    String encodedValue = s;
    byte[] bytes = s.getBytes();
    if (bytes.length > limit) {
      if (fromEnd) {
        encodedValue = new String(Arrays.copyOfRange(bytes, bytes.length - limit, bytes.length));
      } else {
        encodedValue = new String(Arrays.copyOfRange(bytes, 0, limit));
      }
    }
    return encodedValue;
  }

  /** Submits generic analytics event using Firebase library. */
  public static void logEvent(Event event, Map<String, String> params) {
    try {
      String eventId = event.id();
      // For example, "login" is sent as "native_login", while "native_push_notification_tapped"
      // stays as it is.
      if (!eventId.startsWith("native_")) eventId = "native_" + eventId;
      FirebaseAnalytics firebaseAnalytics =
          FirebaseAnalytics.getInstance(SharedFactory.getTwsApp().instance());

      Bundle paramsBundle = new Bundle();
      // Without params, an empty Bundle is still sent with the event.
      if (!BaseUtils.isNull(params)) {
        for (String s : params.keySet()) {
          paramsBundle.putString(s, params.get(s));
        }
      }

      firebaseAnalytics.logEvent(eventId, paramsBundle);

      // Logged as important when extended logging is on or on daily/dev builds
      if (Log.instance() != null && S.extLogEnabled() || BaseDeviceInfo.instance().isDailyOrDevBuild()) {
        S.log(
            String.format(
                "Analytics.logEvent->%s%s",
                eventId,
                BaseUtils.isNull(params) ? "" : " with params:" + params),
            true // important log
            );
      }
    } catch (Throwable th) {
      // Failures are only logged, so a Firebase problem never stops the caller.
      S.err("Failed to submit Analytics event " + event + " due to " + th.getMessage());
    }
  }

  /** Consolidates all event arguments & try to submit analytics event to the server */
  public static void logEventIfNeeded(Event event) {
    // Worked case: the first WELCOME_SCREEN_OPEN in the NEW_USER state logs to Firebase and sets
    // its Config flag. A second call skips Firebase, but reportToIbRest still runs because only
    // IF_NOT_REPORTED_TO_REST guards that call.
    boolean onetime = (event.properties() & Event.IF_NOT_REPORTED) != 0;
    boolean onestart = (event.properties() & Event.IF_NEW_USER) != 0;
    boolean onSubscribe = (event.properties() & Event.IF_NOT_REPORTED_TO_REST) != 0;
    if (!onetime || !Config.INSTANCE.getAnalyticsEventsReported(event.id())) {

      BaseTwsPlatform.UpgradeState state = BaseTwsPlatform.upgradeState();
      // An event flagged IF_NEW_USER is dropped from Firebase in any other upgrade state, and its
      // persisted flag stays unset, so it can still log later.
      if (!onestart || state == BaseTwsPlatform.UpgradeState.NEW_USER) {
        logEvent(event);
        if (onetime) {
          Config.INSTANCE.setAnalyticsEventsReported(event.id(), true);
        }
      }
    }
    // This REST step runs independently of the Firebase outcome above.
    if (!onSubscribe || !event.reported()) {
      event.reportToIbRest();
      event.reported(true);
    }
  }

  /** Resets info related to {@code Event} handling, such as reported flag */
  public static void cleanupConfigState() {
    // Clears the persisted once-only flags for every event so they can log again; the in-memory
    // reported flags stay unchanged.
    for (Event event : Event.values()) {
      Config.INSTANCE.setAnalyticsEventsReported(event.id(), false);
    }
  }

  /**
   * A key that passes BaseUtils.isNotNull is encrypted with the bytes of the Firebase project id
   * as key material. The result, or the untouched key, is passed through BaseUtils.notNull.
   */
  public static String encrypt(String key) {
    if (BaseUtils.isNotNull(key))
      key =
          BaseUtils.encrypt(
              key,
              FirebaseApp.getInstance().getOptions().getProjectId().getBytes());
    return BaseUtils.notNull(key);
  }

  /** Returns whether crashlytics report on exception is allowed or not. */
  public static boolean allowCrashlyticsReports() {
    // The default is true when device info is unavailable or the build is neither daily nor dev;
    // the simulation holder may replace it.
    return s_allowCrashlyticsReports.simulated(
        BaseDeviceInfo.instance() == null || !BaseDeviceInfo.instance().isDailyOrDevBuild());
  }
}
