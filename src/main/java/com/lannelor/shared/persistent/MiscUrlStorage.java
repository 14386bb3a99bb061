package com.lannelor.shared.persistent;

import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.HashMap;
import java.util.Map;

import persistent.AbstractConfigMap;
import persistent.IDecodable;
import persistent.IEncodable;

import utils.S;

/**
 * Server-supplied URL map, kept as strings and encoded or decoded as a whole.
 */
public class MiscUrlStorage implements IEncodable, IDecodable {
    public final AbstractConfigMap m_data = new AbstractConfigMap() {

        @Override
        public IParser getParser() {
            return STRING_PARSER;
        }
    };

    /**
     * Copies under the lock so callers can iterate without seeing a concurrent replace from
     * onMiscUrls.
     */
    public Map<String, Object> miscUrls() {
        synchronized (m_data) {
            return new HashMap<>(m_data);
        }
    }

    public static boolean isWhiteLabeledDemoAllowed() {
        return isWhiteLabeledDemoUserEnabled() && Control.whiteLabeled();
    }

    public static String logUploadUrl() {
        return Config.INSTANCE.logUploadUrl();
    }

    /** returns password_reset url depending on global trader/impact flags.*/
    public String passwordResetUrl() {
        String passResetUrl = passResetUrl();

        if ( !BaseUtils.isNotEmpty( passResetUrl ) ) {
            if (AllowedFeatures.globalTrader()) {
                passResetUrl = "https://accounts.broker.example/credential.recovery/login-help?globalt=T";
            } else if (AllowedFeatures.impactBuild()) {
                passResetUrl = "https://accounts.broker.example/credential.recovery/login-help?impact=T";
            } else {
                passResetUrl = "https://accounts.broker.example/Universal/servlet/AccountAccess.PasswordReset";
            }
        }
        return passResetUrl;
    }

    /** returns direct password reset url, falling back to #passwordResetUrl() when none is stored.*/
    public String passwordResetDirectUrl() {
        String url = getMiscUrlFromStorage("pass_reset_dir");
        if (!BaseUtils.isNotEmpty(url)) {
            url = passwordResetUrl();
        }
        return url;
    }

    /**
     * Null or empty input is ignored, so the stored URLs are kept rather than wiped.
     */
    public void onMiscUrls(Map<String, Object> urls) {
        if (urls == null || urls.size() == 0) return;

        synchronized (m_data) {
            // The log upload URL is also pushed into Config before the map is replaced.
            if (urls.containsKey("log_upload")) {
                Config.INSTANCE.logUploadUrl((String)urls.get("log_upload"));
            }

            // Replaces the whole map, so keys missing from this update are dropped.
            m_data.clear();
            m_data.putAll(urls);
        }
        logUrls();
    }

    @Override
    public void decode(String data) {
        m_data.decode(data);
    }

    @Override
    public String encode() {
        return m_data.encode();
    }

    public void logUrls() {
        S.log("MiscUrlStorage urls:\n" + encode(), true);
    }

    public String getMiscUrl(String key) {
        Object val;
        synchronized (m_data) {
            val = m_data.get(key);
        }

        return BaseUtils.notNull(val == null ? null : val.toString());
    }

    /**
     * Does demo creds for this build comes with email/pass.
     * @return `true` if demo creds for this build comes with email/pass, `false` otherwise
     */
    public static boolean isDemoUserEmailEnabled() {
        // Email demo credentials apply either when "demo" is "email" or when the pwd style is
        // supported, but never in white-labeled demo mode.
        return !isWhiteLabeledDemoAllowed() && (S.equalsIgnoreCase(getMiscUrlFromStorage("demo"), "email") || isDemoUserEmailPassSupported());
    }

    /**
     * Return whether new version of demo user is being used or not.
     * <br> Value is taken from misc urls list and server might change it.
     * @return {@code true} in case new version of demo user is used, {@code false} - otherwise.
     */
    public static boolean isDemoUserEmailPassSupported() {
        if (isWhiteLabeledDemoAllowed()) {
            return false;
        }
        String demo = getMiscUrlFromStorage("demo");
        return Control.NEW_STYLE_DEMO_USER && S.equalsIgnoreCase(demo, "pwd");
    }

    public static String gStatMaintenanceUrl() {
        String url = getMiscUrlFromStorage("gstat_maintenance");
        // Falls back only when null; an empty stored string is returned as is.
        if (!BaseUtils.isNotNull(url)) url = "https://api.broker.example/v1/gstat/bulletins";
        return url;
    }

    /**
     *  Value is taken from misc urls list and server might change it.
     * @return Did server allowed longer user names
     */
    public static boolean isLongNamesSupported() {
        // Long names are enabled only when "maxuser" is exactly "63", compared ignoring case.
        return S.equalsIgnoreCase(getMiscUrlFromStorage("maxuser"), "63");
    }

    /**
     * Does demo creds for this build supports White-label demo.
     *
     * @return Value receieved from the server
     */
    public static boolean isWhiteLabeledDemoUserEnabled() {
        // In REST sync mode the shared "demo" key is read instead of "wbdemo"; "direct" marks
        // white-label demo.
        return S.equalsIgnoreCase(getMiscUrlFromStorage(Config.INSTANCE.miscUrlsRestSync() ? "demo" : "wbdemo"), "direct");
    }

    public static String signUpUrl() {
        // Without REST sync, the key depends on build flavour: impact non-global trader, then
        // global trader, then default.
        return Config.INSTANCE.miscUrlsRestSync() ? getMiscUrlFromStorage("sign_up")
                : getMiscUrlFromStorage(AllowedFeatures.impactNonGlobalTrader() ? "sign_up_impact"
                        : AllowedFeatures.globalTrader() ? "sign_up_gt" : "sign_up");
    }

    public static String passResetUrl() {
        return Config.INSTANCE.miscUrlsRestSync() ? getMiscUrlFromStorage("pass_reset")
                : getMiscUrlFromStorage(AllowedFeatures.impactNonGlobalTrader() ? "pass_reset_impact"
                        : AllowedFeatures.globalTrader() ? "pass_reset_gt"
                        : Control.whiteLabeled() ? "pass_reset_wb" : "pass_reset");
    }

    public static String promotionUrl() {
        return Config.INSTANCE.miscUrlsRestSync() ? getMiscUrlFromStorage("promo")
                : getMiscUrlFromStorage(AllowedFeatures.impactNonGlobalTrader() ? "promotion-imp"
                        : AllowedFeatures.globalTrader() ? "promotion-gt" : "promotion_atws");
    }

    public static String whyIbUrl() {
        return getMiscUrlFromStorage("whyib");
    }

    public static String faqBaseUrl() {
        return getMiscUrlFromStorage("faq_tag");
    }

    public static String continueApplication() {
        return getMiscUrlFromStorage("continue_application");
    }

    public static String ibrokerAuthEndPoint() {
        return getMiscUrlFromStorage("ibroker_auth");
    }

    /**
     * Returns null and logs an error when SharedPersistentStorage is not yet initialized.
     */
    public static String getMiscUrlFromStorage(String key) {
        SharedPersistentStorage persistentStorage = SharedPersistentStorage.instance();
        String retVal = null;

        if (persistentStorage != null) {
            retVal = persistentStorage.miscUrl(key);
        } else {
            S.err("MiscUrlStorage#getMiscUrlFromStorage(String key): SharedPersistentStorage is not initialized");
        }

        return retVal;
    }
}
