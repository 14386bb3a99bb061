/*
 * Holds the A/B feature flags sent by the server, keyed by feature id, each with an integer state
 * and value, plus a separate id-to-string SSO map. Features arrive as JSON with "features" and
 * "SSO" arrays. parseFeatures rebuilds the feature map, swaps it in through
 * updateFeaturesMapAndNotify and reports whether anything changed, and saveFeatures also stores
 * the JSON in user storage for later reuse. Requests run as AWorker tasks guarded by an inherited
 * pending flag and listener list, and cached or default JSON fills the map until the server
 * answers. The AbFeature enum maps each flag to its tag and layers build checks or forced values
 * over the raw state, and the named getters on the singleton read through it.
 */
package utils;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import messages.MessageProxy;
import messages.tags.FixTag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melneno.IJSONProcessor;

public final class FeaturesHelper extends AbFeatures {

  /**
   * Lazily created by instance() and dropped by clearInstance(); every AbFeature method reads
   * flags through it.
   */
  public static FeaturesHelper s_instance = null;

  /**
   * Feature id to FeatureData. Never edited in place: each change builds a new map and swaps it in
   * through updateFeaturesMapAndNotify, so a map already being iterated is not modified
   * underneath.
   */
  public Map m_featuresMap = new HashMap();
  /**
   * Relying-party id to SSO string from the "SSO" array; each parse adds or overwrites entries and
   * none are ever removed.
   */
  public final HashMap m_ssoMap = new HashMap();

  public FeaturesHelper() {
    super("FeaturesHelper->");
  }

  public boolean fractionsAdAllowed() {
    return AbFeature.FRACTIONS_AD.allowed();
  }

  public boolean homepageDebugAllowed() {
    return AbFeature.HOMEPAGE_DEBUG.allowed();
  }

  public boolean homepageTresholdAllowed() {
    return AbFeature.HOMEPAGE_THRESHOLD.allowed();
  }

  /**
   * Returns null when the server sent no HOMEPAGE_THRESHOLD entry.
   */
  public Integer homepageTreshold() {
    return AbFeature.HOMEPAGE_THRESHOLD.getFeatureValue();
  }

  public boolean twsFriendReferralAllowed() {
    return AbFeature.FRIEND_REFERRAL.allowed();
  }

  public boolean impactFriendReferralAllowed() {
    return AbFeature.IMPACT_FRIEND_REFERRAL.allowed();
  }

  public boolean contactUs2Allowed() {
    return AbFeature.CONTACT_US_2.allowed();
  }

  public boolean singleSideOptionChainAllowed() {
    return AbFeature.SINGLE_SIDE_OPTION_CHAIN.allowed();
  }

  public boolean ratingWizardAllowed() {
    // Impact builds read the GT_IMPACT variant of the rating-wizard flag, other builds the plain
    // one.
    return (AllowedFeatures.impactBuild() ? AbFeature.SHOW_RATINGS_WIZARD_GT_IMPACT : AbFeature.SHOW_RATINGS_WIZARD).allowed();
  }

  public boolean customerEffortScoreAllowed() {
    return AbFeature.CUSTOMER_EFFORT_SCORE.allowed();
  }

  public boolean discoverToolAllowed() {
    return AbFeature.DISCOVER_TOOL_ALLOWED.allowed();
  }

  public boolean showFaqBrowserWB() {
    return AbFeature.SHOW_FAQ_BROWSER_WB.allowed();
  }

  public boolean mutualFundSwapAllowed() {
    return AbFeature.MUTUAL_FUND_SWAP.allowed();
  }

  public boolean allowOptAnalysis() {
    return AbFeature.SHOW_OPTION_ANALYSIS.allowed();
  }

  public boolean preventCqeLoginMessagesClose() {
    return AbFeature.PREVENT_LOGIN_MESSAGES_CLOSE.allowed();
  }

  public boolean showLoginMessages() {
    return AbFeature.SHOW_LOGIN_MESSAGES.allowed();
  }

  /**
   * Raw state, null when the feature is absent; FORECAST_TRADER has no forced value.
   */
  public Integer forecastTraderState() {
    return AbFeature.FORECAST_TRADER.getFeatureState();
  }

  public boolean showIAAds() {
    return AbFeature.SHOW_IA_ADS.allowed();
  }

  public boolean allowTradesV2() {
    return AbFeature.TRADES_V2_MOBILE.allowed();
  }

  public boolean allowUseDecoupledDataForTradingView() {
    return AbFeature.TV_USE_DECOUPLED_DATA.allowed();
  }

  public boolean allowOpenOrderEntry() {
    return AbFeature.OPEN_ORDER_ENTRY.allowed();
  }

  /**
   * These setter overloads store state 1 or 0 locally and keep any stored value.
   */
  public void fractionsAdAllowed(boolean allow) {
    AbFeature.FRACTIONS_AD.switchFeatureState(allow);
  }

  public void singleSideOptionChainAllowed(boolean allow) {
    AbFeature.SINGLE_SIDE_OPTION_CHAIN.switchFeatureState(allow);
  }

  /**
   * Copies the map, replaces one entry and swaps the copy in. The stored value is kept, and a
   * feature not yet known gets Integer.MIN_VALUE: setFeatureState("X", 1) on an empty map yields X
   * with state 1 and value Integer.MIN_VALUE.
   */
  public void setFeatureState(String feature, int featureState) {
    FeatureData featureData = (FeatureData) m_featuresMap.get(feature);
    Map map = new HashMap(m_featuresMap);
    if (featureData != null) {
      map.put(feature, new FeatureData(featureState, (featureData.value())));
    } else {
      map.put(feature, new FeatureData(featureState, Integer.MIN_VALUE));
    }
    updateFeaturesMapAndNotify(map);
  }

  /**
   * Creates the singleton on first call; after clearInstance the next call starts again with an
   * empty map.
   */
  public static FeaturesHelper instance() {
    if (s_instance == null) {
      s_instance = new FeaturesHelper();
    }

    return s_instance;
  }

  /**
   * Returns true when the incoming feature set differs from the current one, false for null input
   * or no change. The map is replaced only on change, but SSO entries are merged either way.
   */
  public boolean parseFeatures(JSONObject json) {
    if (json == null) {
      return false;
    }
    boolean featuresChanged = false;
    try {
      Map newFeaturesMap = new HashMap();
      JSONArray featArr = json.optJSONArray("features");
      if (featArr != null) {
        for (int i = 0; i < featArr.length(); i++) {
          JSONObject entry = featArr.getJSONObject(i);
          // optString and optInt return defaults instead of throwing, so a missing state or value
          // is stored as 0.
          String id = entry.optString("id");
          // Entries whose id fails BaseUtils.isNotNull are skipped and do not count as changes.
          if (BaseUtils.isNotNull(id)) {
            FeatureData currentValue = (FeatureData) m_featuresMap.get(id);
            FeatureData newValue = new FeatureData(entry.optInt("state"), entry.optInt("value"));
            // A repeated id overwrites its earlier entry in the new map.
            newFeaturesMap.put(id, newValue);
            if (!BaseUtils.equals(currentValue, newValue)) {
              featuresChanged = true;
            }
          }
        }
      }
      // Catches removals the per-entry loop cannot see: current {A, B} and incoming {A} with A
      // unchanged give sizes 2 and 1, so the map is still replaced.
      if (!featuresChanged) {
        if (newFeaturesMap.size() != m_featuresMap.size()) {
          featuresChanged = true;
        }
      }
      JSONArray ssoArr = json.optJSONArray("SSO");
      if (ssoArr != null) {
        for (int i = 0; i < ssoArr.length(); i++) {
          // getJSONObject throws JSONException for a non-object element; SSO entries put before
          // that remain.
          JSONObject entry = ssoArr.getJSONObject(i);
          m_ssoMap.put(entry.optString("id"), entry.optString("value"));
        }
      }
      if (featuresChanged) {
        updateFeaturesMapAndNotify(newFeaturesMap);
      }
    } catch (JSONException e) {
      // the change flag detected before the failure is returned as is
    }
    // Logged even when parsing failed or nothing changed.
    logFeatures();
    return featuresChanged;
  }

  /**
   * Every map swap goes through here, local overrides included, so AllowedFeatures is told after
   * each change.
   */
  public void updateFeaturesMapAndNotify(Map map) {
    m_featuresMap = map;
    Control.instance().allowedFeatures().notifyUpdate();
  }

  /**
   * Marks features saved and caches the raw JSON before parsing; that cached copy is what
   * tryToUseFeaturesFromCache reads. Returns whether the parse changed the map.
   */
  public boolean saveFeatures(JSONObject json) {
    featuresSaved(true);
    IUserPersistentStorage upc = UserPersistentStorage.instance();
    if (upc != null) {
      upc.abFeaturesCache(json);
    }
    return parseFeatures(json);
  }

  /**
   * True whenever a cached JSON existed and was parsed, even if it matched the current map; false
   * without storage or cache.
   */
  public boolean tryToUseFeaturesFromCache() {
    IUserPersistentStorage upc = UserPersistentStorage.instance();
    if (upc != null) {
      JSONObject json = upc.abFeaturesCache();
      if (json == null) {
        return false;
      }
      featuresSaved(true);
      parseFeatures(json);
      return true;
    }
    return false;
  }

  /**
   * Raw server state only; forced values and build checks are applied in AbFeature.allowed(). An
   * absent feature counts as not allowed.
   */
  public boolean allowed(String feature) {
    FeatureData value = (FeatureData) m_featuresMap.get(feature);
    if (value != null) {
      return !S.isNull(value.state());
    }
    return false;
  }

  public boolean featureExists(String featureName) {
    return m_featuresMap.get(featureName) != null;
  }

  /**
   * Null when absent; otherwise the stored int, boxed.
   */
  public Integer getFeatureValue(String feature) {
    FeatureData value = (FeatureData) m_featuresMap.get(feature);
    if (value != null) {
      return value.value();
    }

    return null;
  }

  public Integer getFeatureState(String feature) {
    FeatureData value = (FeatureData) m_featuresMap.get(feature);
    if (value != null) {
      return value.state();
    }

    return null;
  }

  public String ssoForFeature(String relyingParty) {
    return BaseUtils.notNull((String) m_ssoMap.get(relyingParty));
  }

  /**
   * value is unboxed into FeatureData's int parameter, so it must not be null.
   */
  public void setFeature(String feature, Integer state, Integer value) {
    Map map = new HashMap(m_featuresMap);
    map.put(feature, new FeatureData(state, value));
    updateFeaturesMapAndNotify(map);
  }

  /**
   * Runs on the AWorker thread. The compareAndSet lets only one request be in flight; a second
   * caller registers its callback as a listener of the pending request and, as in
   * requestFeaturesIfNeeded, is also called at once if features are already saved.
   */
  public void performRequestFeatures(final IFeatureCallback callback) {
    AWorker.instance().addTask(
        () -> {
          // Registered before the pending check, so the callback is kept both when this task
          // starts the request and when it joins one.
          addListener(callback);
          if (!requestPending().compareAndSet(false, true)) {
            // A joining caller is answered at once if features are already loaded, and may be
            // reached again later through the listener list.
            if (featuresSaved()) {
              callback.onReceiveData();
            }
            return;
          }

          Control.instance().sendFeaturesMessage(new IJSONProcessor() {
            @Override
            public void onFail(final String error) {
              // Both replies are re-posted to AWorker, so the pending flag and the map change only
              // on that thread.
              AWorker.instance().addTask(() -> {
                requestPending().set(false);
                logger().err("Failed to load AB features, reason: " + error);

                // Falls back only if nothing was loaded yet; unlike the call made while waiting,
                // this one passes true to notifyListeners.
                tryUseCachedOrDefaultABFeatures(true);
              });
            }

            @Override
            public void onReceiveData(final JSONObject json, MessageProxy messageProxy) {
              AWorker.instance().addTask(() -> {
                logger().log("Received AB features", true);
                requestPending().set(false);
                // Listeners are notified only when the server JSON changed the map; otherwise the
                // listener list is just cleared.
                if (saveFeatures(json)) {
                  logger().log("Saved changed AB features: " + json, true);
                  notifyListeners(true);
                } else {
                  logger().log("No change in AB features, clearing listeners: " + listenersSize(), true);
                  clearListeners();
                }

                Control.instance().getTelemetryManager().onAbFeaturesReceived();
              });
            }
          });

          logger().log("Trying to use cached AB features until response", true);
          // Fills the map from cache or defaults while the request is out, if nothing was loaded
          // yet.
          tryUseCachedOrDefaultABFeatures(false);
        }
    );
  }

  // called on Thread AWorker
  public void tryUseCachedOrDefaultABFeatures(boolean notifyWhenLoaded) {
    // Once features are saved from the server, cache or defaults, this returns without touching
    // the map or listeners.
    if (featuresSaved()) {
      return;
    }

    if (tryToUseFeaturesFromCache()) {
      logger().log("Using cached AB features", true);
      notifyListeners(notifyWhenLoaded);
    } else {
      // Defaults are used only when there is no storage or no cached JSON; if they are null too,
      // the map stays as it was and only an error is logged.
      final JSONObject json = DefaultFeaturesHelper.defaultFeaturesJson();
      if (json != null) {
        logger().log("Using default AB features", true);
        featuresSaved(true);
        parseFeatures(json);
        notifyListeners(notifyWhenLoaded);
      } else {
        logger().err("Could not load cached nor default AB features");
      }
    }
  }

  /**
   * When no request is needed, the callback can both join a pending request and be answered at
   * once if features are saved, so it may receive onReceiveData more than once.
   */
  public void requestFeaturesIfNeeded(IFeatureCallback callback) {
    if (shouldRequestFeatures()) {
      performRequestFeatures(callback);
    } else {
      if (requestPending().get()) {
        logger().log("Adding AB features listener for pending request", true);
        addListener(callback);
      }

      if (featuresSaved()) {
        logger().log("Returning saved AB features", true);
        callback.onReceiveData();
      }
    }
  }

  /**
   * Builds "A/B features: id:data, id:data" in HashMap iteration order; the prefix is inserted
   * last so the separator check sees only entries.
   */
  public void logFeatures() {
    StringBuilder stringBuf = new StringBuilder();
    for (final Iterator iterator = m_featuresMap.keySet().iterator(); iterator.hasNext(); ) {
      String featureName = (String) iterator.next();
      if (stringBuf.length() > 0) {

        stringBuf.append(", ");
      }

      stringBuf.append(featureName).append(":").append(m_featuresMap.get(featureName));
    }

    stringBuf.insert(0, "A/B features: ");
    logger().log(stringBuf.toString(), true);
  }

  /**
   * Comma-separated ids whose raw state passes the same S.isNull check as allowed(String),
   * ignoring enum overrides: A allowed and B not gives "A", and none gives "". The substring drops
   * the trailing comma.
   */
  public String writeAllowedAbFeatures() {
    StringBuilder result = new StringBuilder();
    for (final Map.Entry<String, FeatureData> entry : ((Map<String, FeatureData>) m_featuresMap).entrySet()) {
      if (!S.isNull(entry.getValue().state())) {
        result.append(entry.getKey()).append(",");
      }
    }
    return result.length() > 0 ? result.substring(0, result.length() - 1) : "";
  }

  /**
   * One entry per constant present in the map, valued with the FixTag encoding of the enum's full
   * allowed(), so forced values and build checks are included; constants absent from the map are
   * left out.
   */
  public static Map collectForTelemetry() {
    Map result = new HashMap();
    for (final AbFeature feature : AbFeature.values()) {
      if (feature.reportToTelemetry()) {
        result.put(feature.tag(), FixTag.toFixEncodable(feature.allowed()));
      }
    }
    return result;
  }

  /**
   * State is a boxed Integer; value is stored boxed and unboxed again by value().
   */
  public static class FeatureData extends PairData {

    public FeatureData(Integer state, int value) {
      super(state, value);
    }

    public Integer state() {
      return (Integer) m_valOne;
    }

    public int value() {
      return (Integer) m_valTwo;
    }
  }

  public static void clearInstance() {
    s_instance = null;
  }

  /**
   * Each constant pairs a server tag with an optional forced Boolean. Overriding constants combine
   * the server result with build or simulation checks, some through simulated(...) and some with
   * && or ||; MUTUAL_FUND_SWAP, for example, is on in daily or dev builds whatever the server
   * says.
   */
  public enum AbFeature {
    FRACTIONS_AD("FRACTIONS_AD"),
    HOMEPAGE_DEBUG("HOMEPAGE_DEBUG"),
    HOMEPAGE_THRESHOLD("HOMEPAGE_THRESHOLD"),

    /**
     * A non-null forced value replaces the server state in allowed() and getFeatureState(), but
     * getFeatureValue still reads the map.
     */
    SHOW_IMPACT_LENS("showImpactTab", Boolean.TRUE),
    GLOBAL_NEWS_LANGUAGE("GLOBAL_NEWS_LANGUAGE", Boolean.TRUE),

    FRIEND_REFERRAL("REFER_FRIEND") {
      @Override
      public boolean allowed() {
        return AllowedFeatures.s_twsFriendReferral.simulated(super.allowed());
      }

    },
    IMPACT_FRIEND_REFERRAL("IMPACT_REFER_FRIEND") {
      @Override
      public boolean allowed() {
        return AllowedFeatures.s_impactFriendReferral.simulated(super.allowed());
      }

    },
    SHOW_2020_ADS("show2020Ads", Boolean.TRUE),
    CONTACT_US_2("CONTACT_US_2"),
    TRADING_VIEW_CHART("TRADING_VIEW", Boolean.TRUE),

    SINGLE_SIDE_OPTION_CHAIN("SSOC_Options") {
      @Override
      public boolean allowed() {
        // The build check runs first and short-circuits, so the server flag is read only when
        // impact options trading is allowed.
        return AllowedFeatures.impactOptionsTradingAllowed() && super.allowed();
      }
    },
    SHOW_SSOC_PROBABILITY_COLUMN("SSOC_Options_Show_Profit_Column", Boolean.FALSE),
    EVENT_TRADER("EVENT_TRADER", Boolean.TRUE),
    EVENT_TRADER_EXT_BROWSER("EVENT_TRADER_EXT_BROWSER", Boolean.TRUE),
    MOBILE_QD_2022("MOBILE_QD_2022", Boolean.TRUE),

    SHOW_RATINGS_WIZARD("SHOW_RATINGS_WIZARD") {
      @Override
      public boolean allowed() {
        return AllowedFeatures.s_allowShowRatingWizard.simulated(super.allowed());
      }
    },

    CUSTOMER_EFFORT_SCORE("CUSTOMER_EFFORT_SCORE") {
      @Override
      public boolean allowed() {
        return AllowedFeatures.allowFeedback() && super.allowed();
      }
    },

    DISCOVER_TOOL_ALLOWED("USE_DISCOVER_TOOL") {
      @Override
      public boolean allowed() {
        return AllowedFeatures.s_allowDiscoverTool.simulated(super.allowed());
      }
    },
    SHOW_RATINGS_WIZARD_GT_IMPACT("SHOW_RATINGS_WIZARD_GT_IMPACT") {
      @Override
      public boolean allowed() {
        return AllowedFeatures.s_allowShowRatingWizard.simulated(super.allowed());
      }
    },

    SHOW_FAQ_BROWSER_WB("SHOW_FAQ_BROWSER_WB") {
      @Override
      public boolean allowed() {
        return AllowedFeatures.s_allowFaqBrowserWb.simulated(super.allowed());
      }
    },

    MUTUAL_FUND_SWAP("MF_SWAP") {
      @Override
      public boolean allowed() {
        return SimulationValueHolder.dailyOrDev() || super.allowed();
      }
    },
    SHOW_OPTION_ANALYSIS("SHOW_OPTION_ANALYSIS") {
      @Override
      public boolean allowed() {
        return AllowedFeatures.s_allowOptAnalysis.simulated(super.allowed());
      }
    },

    PREVENT_LOGIN_MESSAGES_CLOSE("PREVENT_LOGIN_MESSAGES_CLOSE"),

    SHOW_LOGIN_MESSAGES("SHOW_LOGIN_MESSAGES2") {
      @Override
      public boolean allowed() {
        // Needs all three: the server flag, CQE allowed and a build that is not white labeled.
        return super.allowed() && Control.instance().allowedFeatures().allowCQE() && !Control.whiteLabeled();
      }
    },

    FORECAST_TRADER("FORECAST_TRADER"),

    SHOW_IA_ADS("SHOW_IA_ADS") {
      @Override
      public boolean allowed() {
        return !Control.whiteLabeled() && super.allowed();
      }
    },
    TRADES_V2_MOBILE("TRADES_V2_MOBILE") {
      @Override
      public boolean allowed() {
        return AllowedFeatures.s_allowTradesV2.simulated(super.allowed());
      }
    },
    TV_USE_DECOUPLED_DATA("TV_USE_DECOUPLED_DATA"),

    OPEN_ORDER_ENTRY("OPEN_ORDER_ENTRY");

    private final String m_tag;
    private final Boolean m_forced;

    public boolean allowed() {
      Boolean forcedVal = forced();
      return (forcedVal == null) ?
          FeaturesHelper.instance().allowed(tag()) : forcedVal.booleanValue();
    }

    /**
     * A forced feature reports 1 for TRUE and 0 for FALSE; otherwise the raw state, or null when
     * absent.
     */
    public Integer getFeatureState() {
      Boolean forcedVal = forced();
      return (forcedVal == null) ?
          FeaturesHelper.instance().getFeatureState(tag()) :
          Integer.valueOf(forcedVal.booleanValue() ? 1 : 0);
    }

    public Integer getFeatureValue() {
      return FeaturesHelper.instance().getFeatureValue(tag());
    }

    /**
     * Requires the feature to be present in the map, so forced features the server never sent are
     * not reported.
     */
    public boolean reportToTelemetry() {
      return telemetryReportable() && FeaturesHelper.instance().featureExists(tag());
    }

    AbFeature(final String tag) {
      this(tag, null);
    }

    AbFeature(final String tag, final Boolean forced) {
      m_tag = tag;
      m_forced = forced;
    }

    /**
     * Stores 1 or 0 through setFeatureState; for a forced constant this changes the map but not
     * allowed().
     */
    public void switchFeatureState(boolean state) {
      FeaturesHelper.instance().setFeatureState(tag(), (state ? 1 : 0));
    }

    public void setFeatureState(int state) {
      FeaturesHelper.instance().setFeatureState(tag(), state);
    }

    /**
     * With telemetryReportable always true here, this maps the tag of every forced constant to its
     * forced value, such as "showImpactTab" to TRUE and "SSOC_Options_Show_Profit_Column" to
     * FALSE.
     */
    public static Map<String, Boolean> forcedFeaturesMap() {
      Map<String, Boolean> result = new HashMap<>();
      Arrays.stream(AbFeature.values())
          .filter(af -> af.m_forced != null && af.telemetryReportable())
          .forEach(af -> result.put(af.m_tag, af.m_forced));
      return result;
    }

    public Boolean forced() {
      return m_forced;
    }

    public String tag() {
      return m_tag;
    }

    public boolean telemetryReportable() {
      return true;
    }

  }

  public static abstract class ABStrings {
    /**
     * Picks the label from the raw FORECAST_TRADER state: 1 and 2 give numbered labels, with the
     * SEP variants when longJoint is set, and any other state, a missing feature included, falls
     * back to the EVENT_TRADER string.
     */
    public static String forecastTraderLabel(boolean longJoint) {
      final int fts = processState(AbFeature.FORECAST_TRADER.tag());
      switch (fts) {
        case 1:
          return L.getString(longJoint ? R.string.FORECAST_TRADER_SEP_1 : R.string.FORECAST_TRADER_1);
        case 2:
          return L.getString(longJoint ? R.string.FORECAST_TRADER_SEP_2 : R.string.FORECAST_TRADER_2);
        default:
          return L.getString(R.string.EVENT_TRADER);
      }
    }

    /**
     * A missing feature reads as state 0.
     */
    public static int processState(String featureTag) {
      Integer fState = FeaturesHelper.instance().getFeatureState(featureTag);
      return fState == null ? 0 : fState;
    }

  }

  /**
   * Callback for requestFeaturesIfNeeded and performRequestFeatures, invoked directly when
   * features are already saved or later through the inherited listener list.
   */
  public interface IFeatureCallback {

    void onReceiveData();

  }

}
