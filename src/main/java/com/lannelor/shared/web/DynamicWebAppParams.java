/*
 * Defines the values the app passes to its web pages, each read fresh from app state or the given
 * context under a page-side name. Callers snapshot them with asMap, keyed by constant. Later they
 * call changedParams with that snapshot to get only the entries whose current value differs, so
 * just those need resending.
 */
package com.lannelor.shared.web;

import android.content.Context;

import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.component.IPrivacyModeHolder;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.BaseUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public enum DynamicWebAppParams {


    INVERTED_COLOR_SCHEMA {
        @Override
        public Object paramValue(Context context) {
            return Config.INSTANCE.invertedTickColors();
        }

        @Override
        public String paramName() {
            return "traditionalChineseColors";
        }
    },
    THEME {
        @Override
        public Object paramValue(Context context) {
            return TwsThemeUtils.themeToStream(context);
        }

        @Override
        public String paramName() {
            return "theme";
        }
    },
    LANG {
        @Override
        public Object paramValue(Context context) {
            return LanguageManager.getCurrentAppLang();
        }

        @Override
        public String paramName() {
            return "lang";
        }
    },
    PRIVACY_MODE {
        @Override
        public Object paramValue(Context context) {
            // Any context that does not implement the privacy-mode holder, including null, reports
            // false.
            return context instanceof IPrivacyModeHolder && ((IPrivacyModeHolder) context).privacyMode();
        }

        @Override
        public String paramName() {
            return "privacyMode";
        }
    };

    /**
     * Keeps every constant; the one-argument asMap uses it.
     */
    private static Predicate<DynamicWebAppParams> s_allPredicate = p -> true;

    abstract public Object paramValue(Context context);

    abstract public String paramName();


    public static Map<String, Object> asNameValueMap(Context context) {
        // Keys by page-side name rather than by constant; each value is computed at call time.
        return Arrays.stream(values()).collect(HashMap::new, (newMap, strParams) -> newMap.put(strParams.paramName(), strParams.paramValue(context)), HashMap::putAll);
    }

    public static Map<DynamicWebAppParams, Object> asMap(Context context) {
        return asMap(context, s_allPredicate);
    }

    /**
     * Only constants that pass the predicate are read, so filtered-out values are never computed.
     */
    public static Map<DynamicWebAppParams, Object> asMap(Context context, Predicate<DynamicWebAppParams> filterPredicate) {
        return Arrays.stream(values())
                .filter(filterPredicate)
                .collect(
                        HashMap::new,
                        (newMap, strParams) -> newMap.put(strParams, strParams.paramValue(context)),
                        HashMap::putAll);
    }

    /**
     * Re-reads only the keys present in the snapshot and keeps those whose current value differs,
     * storing the new value. For example, a snapshot with LANG mapped to one language returns LANG
     * with the current language after a language switch. It returns an empty map if nothing
     * changed or the snapshot is null.
     */
    public static Map<DynamicWebAppParams, Object> changedParams(Map<DynamicWebAppParams, Object> paramsFromProcessor, Context context) {
        Map<DynamicWebAppParams, Object> changedParams = new HashMap<>();
        if (paramsFromProcessor != null) {
            Set<DynamicWebAppParams> stringParamsFromProcessor = paramsFromProcessor.keySet();
            for (DynamicWebAppParams strParam : stringParamsFromProcessor) {
                Object value = strParam.paramValue(context);
                if (!BaseUtils.equals(value, paramsFromProcessor.get(strParam))) {
                    changedParams.put(strParam, value);
                }
            }
        }
        return changedParams;
    }

}
