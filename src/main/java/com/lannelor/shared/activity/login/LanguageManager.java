/*
 * Holds the app's list of supported languages and decides which locale the app runs in.
 * setAppPreferredLanguage combines the stored Config language, the language-enabled flag and the
 * device's first system locale, and stores the result in s_appLocale; setLocale pushes a locale
 * into the JVM default and into a context's resources. The settings screens and
 * SelectLanguageDialog show SUPPORTED_LANGUAGES by list position, with "*" at index 0 meaning
 * follow the system. Choosing a different language only writes Config and sets its languageChanged
 * flag, then shows a dialog asking for a restart.
 */
package com.lannelor.shared.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import utils.ArrayUtils;
import utils.S;
import utils.SimulationValueHolder;

public abstract class LanguageManager
{
    /**
     * Each item's display name is worked out here from the locale in its own language, e.g.
     * GERMAN_LANGUAGE gets its name as written in German.
     */
    public static final LanguageItem ENGLISH_LANGUAGE = new LanguageItem(Locale.ENGLISH);
    public static final LanguageItem GERMAN_LANGUAGE = new LanguageItem(Locale.GERMAN);
    public static final LanguageItem SPANISH_LANGUAGE = new LanguageItem("es");
    public static final LanguageItem FRENCH_LANGUAGE = new LanguageItem(Locale.FRENCH);
    public static final LanguageItem ITALIAN_LANGUAGE = new LanguageItem(Locale.ITALIAN);
    public static final LanguageItem RUSSIAN_LANGUAGE = new LanguageItem("ru");
    public static final LanguageItem HOLLAND_LANGUAGE = new LanguageItem("nl");
    public static final LanguageItem SIMPLIFIED_CHINESE_LANGUAGE = new LanguageItem(new Locale.Builder().setLocale(Locale.SIMPLIFIED_CHINESE).setScript("Hans").build());
    public static final LanguageItem TRADITIONAL_CHINESE_LANGUAGE = new LanguageItem(new Locale.Builder().setLocale(Locale.TRADITIONAL_CHINESE).setScript("Hant").build());
    public static final LanguageItem JAPANESE_LANGUAGE = new LanguageItem(Locale.JAPANESE);
    public static final LanguageItem HEBREW_LANGUAGE = new LanguageItem(new Locale("iw"));
    public static final LanguageItem ARABIC_LANGUAGE = new LanguageItem(new Locale("ar"));
    public static final LanguageItem HUNGARIAN_LANGUAGE = new LanguageItem("hu");
    public static final LanguageItem PORTUGUESE_LANGUAGE = new LanguageItem("pt");
    
    /**
     * Starts as the JVM default. setAppPreferredLanguage replaces it with the chosen or system
     * locale, or with English when the system language is not supported.
     */
    public static Locale s_appLocale = Locale.getDefault();
    /**
     * Set only in setAppPreferredLanguage, from the first entry of the device's locale list.
     */
    public static Locale s_systemLocale;

    /**
     * List order is significant: getDisplayNames and getLanguages build parallel arrays from it,
     * and dialog and preference positions are used as indexes back into it. Index 0 is the
     * automatic item, whose code is "*".
     */
    public static final List SUPPORTED_LANGUAGES = new ArrayList<>(Arrays.asList(
            new LanguageItem(), // automatic language!!!
            ENGLISH_LANGUAGE,
            GERMAN_LANGUAGE,
            SPANISH_LANGUAGE,
            FRENCH_LANGUAGE,
            ITALIAN_LANGUAGE,
            RUSSIAN_LANGUAGE,
            HOLLAND_LANGUAGE,
            SIMPLIFIED_CHINESE_LANGUAGE,
            TRADITIONAL_CHINESE_LANGUAGE,
            JAPANESE_LANGUAGE,
            PORTUGUESE_LANGUAGE
    ));

    static {
        // && binds tighter than ||, so Hebrew and Arabic are added either when the build is
        // neither an impact nor a globalTrader build, or when s_allowImpactRtl.simulated(true) is
        // true; they are appended after Portuguese.
        if (!AllowedFeatures.impactBuild() && !AllowedFeatures.globalTrader() || AllowedFeatures.s_allowImpactRtl.simulated(true))
        {
            SUPPORTED_LANGUAGES.add(HEBREW_LANGUAGE);
            SUPPORTED_LANGUAGES.add(ARABIC_LANGUAGE);
        }
        if (SimulationValueHolder.dailyOrDevOrBeta()) {
            SUPPORTED_LANGUAGES.add(HUNGARIAN_LANGUAGE);
        }
    }

    /**
     * Returns the builder so the caller can later close the selection dialog, and any restart
     * dialog set on it, through dismiss().
     */
    public static SelectLanguageDialog showLanguageDialog(final Activity context)
    {
        final SelectLanguageDialog dlg = new SelectLanguageDialog(context);
        dlg.showDialog();
        return dlg;
    }

    /**
     * Entry i here and entry i from getLanguages describe the same item, which is what
     * ListPreference entries and values need.
     */
    public static String[] getDisplayNames() {
        final int count = SUPPORTED_LANGUAGES.size();
        final String[] result = new String[count];
        for(int i = 0; i < count; ++i)
        {
            final LanguageItem li = (LanguageItem) SUPPORTED_LANGUAGES.get(i);
            result[i] = li.displayName();
        }
        return result;
    }

    /**
     * Codes are language plus "_country" when a country is set, e.g. "zh_CN" for simplified
     * Chinese; the automatic item yields "*".
     */
    public static String[] getLanguages()
    {
        final int count = SUPPORTED_LANGUAGES.size();
        final String[] result = new String[count];
        for(int i = 0; i < count; ++i)
        {
            final LanguageItem li = (LanguageItem) SUPPORTED_LANGUAGES.get(i);
            result[i] = li.getLanguageAndCountry();
        }
        return result;
    }

    /**
     * Selects the entry that matches the stored Config language; a missing or unknown value falls
     * back to index 0, the automatic item. Returns the selected display name, which is also used
     * as the summary.
     */
    public static String setupPreference(final ListPreference languageListPref)
    {
        final String[] items = getDisplayNames();
        languageListPref.setEntries(items);
        final String[] languages = getLanguages();
        languageListPref.setEntryValues(languages);
        final String configLanguage = Config.INSTANCE.language();
        int idx = ArrayUtils.indexOf(languages, configLanguage);
        if(idx < 0)
        {
            idx = 0;
        }
        languageListPref.setValueIndex(idx);
        final String langName = items[idx];
        languageListPref.setSummary(langName);
        return langName;
    }

    /**
     * Same as the android.preference version above, for the androidx ListPreference type.
     */
    public static String setupPreference(final androidx.preference.ListPreference languageListPref)
    {
        final String[] items = getDisplayNames();
        languageListPref.setEntries(items);
        final String[] languages = getLanguages();
        languageListPref.setEntryValues(languages);
        final String configLanguage = Config.INSTANCE.language();
        int idx = ArrayUtils.indexOf(languages, configLanguage);
        if(idx < 0)
        {
            idx = 0;
        }
        languageListPref.setValueIndex(idx);
        final String langName = items[idx];
        languageListPref.setSummary(langName);
        return langName;
    }

    public static void setEnglishLanguage(final Context context)
    {
        setPrefLanguage(context, ENGLISH_LANGUAGE);
    }

    /**
     * Persists the item's code before applying its locale, so the choice outlives the current
     * process. Callers pass concrete languages; the automatic item's locale is null.
     */
    public static Locale setPrefLanguage(final Context context, final LanguageItem li) {
        final String prefLanguageAndCountry = li.getLanguageAndCountry();
        Config.INSTANCE.language(prefLanguageAndCountry);

        Locale ret = li.locale();
        setLocale(context, ret);
        return ret;
    }

    public static void setPrefLocale(final Context context)
    {
        setLocale(context, s_appLocale);
    }

    /**
     * Applies s_appLocale to both the application context and the given context, so resources
     * looked up through either one use the app language.
     */
    public static void reinforceLocale(Context context) {
        Context applicationContext = context.getApplicationContext();
        setPrefLocale(applicationContext);
        setPrefLocale(context);
    }

    /**
     * Matches on language code only, so "zh" matches both Chinese items and the country is
     * ignored.
     */
    public static boolean isLanguageSupported(final String language)
    {
        final Iterator iter = SUPPORTED_LANGUAGES.iterator();
        while(iter.hasNext())
        {
            final LanguageItem li = (LanguageItem) iter.next();
            if(language.equals(li.language()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Unsupported languages count as English, in line with setAppPreferredLanguage falling back to
     * English for them.
     */
    public static boolean isEnglish()
    {
        final Locale locale = getCurrentLocale();
        final String language = locale.getLanguage();
        return (language.equals(Locale.ENGLISH.getLanguage())) || !isLanguageSupported(language);
    }

    public static boolean isInChineseOrJapanese()
    {
        final Locale locale = getCurrentLocale();
        final String language = locale.getLanguage();
        // Simplified Chinese's language code is "zh", so traditional Chinese locales also return
        // true here.
        return (BaseUtils.equals(Locale.SIMPLIFIED_CHINESE.getLanguage(), language)) || (BaseUtils.equals(Locale.JAPANESE.getLanguage(), language));
    }

    public static boolean isHebrew()
    {
        final Locale locale = getCurrentLocale();
        final String language = locale.getLanguage();
        return (BaseUtils.equals(HEBREW_LANGUAGE.language(), language));
    }

    public static boolean isSystemDefaultRtlLanguage()
    {
        final String language = Config.INSTANCE.language();
        String appLang = getCurrentAppLang();
        // True only when Config says "*" and the current app language equals the Arabic item's
        // code.
        return BaseUtils.equals("*", language) && ARABIC_LANGUAGE.getLanguageAndCountry().equals(appLang); // only Arabic is checked as a system language
    }

    /**
     * Linear scan by language code; the automatic item's "*" never matches a real locale, so it
     * cannot make a locale count as supported.
     */
    public static boolean isNotSupportedLocale(final Locale locale)
    {
        boolean found = false;
        final int cnt = SUPPORTED_LANGUAGES.size();
        for(int i = 0; i < cnt; ++i)
        {
            final LanguageItem li = (LanguageItem) SUPPORTED_LANGUAGES.get(i);
            if(BaseUtils.equals(li.language(), locale.getLanguage()))
            {
                found = true;
                break;
            }
        }
        return !found;
    }

    /**
     * Sets locale in JVM and for local context.
     * @param context local
     * @param locale new app locale
     */
    public static void setLocale(final Context context, final Locale locale)
    {
        // A failure to set the JVM default is only logged, so the context's resources are still
        // updated.
        try {
            Locale.setDefault(locale);
        } catch (Exception e) {
            Log.e("aTws", "Locale.setDefault(" + locale + ") error: " + e, e);
        }
        final Resources res = context.getResources();
        final Configuration config = res.getConfiguration();
        // The Configuration from getResources is changed in place and then pushed back; null
        // metrics keep the current display metrics.
        config.locale = locale;
        config.setLayoutDirection(locale);
        res.updateConfiguration(config, null);
    }

    public static int getLayoutDirection()
    {
        // Derived from s_appLocale, not from the context, e.g. an Arabic app locale gives
        // right-to-left.
        return TextUtils.getLayoutDirectionFromLocale(s_appLocale);
    }

    /**
     * Resolves the locale for this run. With languages disabled, English is stored and applied.
     * With no stored value, "*" is stored and the system locale is used. A stored code that
     * differs from the system's language_country, e.g. system "de_DE" and stored "de", is looked
     * up from index 1, skipping "*", and applied if found. In every other case the system locale
     * is used, or English when its language is unsupported, e.g. "pl_PL" gives English. In those
     * fallback cases s_appLocale is only stored; setPrefLocale or reinforceLocale apply it to a
     * context.
     */
    public static void setAppPreferredLanguage(Context context) {
        s_systemLocale = LocaleList.getDefault().get(0);
        // Cleared first so that the branches below alone decide the final value.
        s_appLocale = null;
        String systemLanguage = LanguageItem.getLanguageAndCountry(s_systemLocale.getLanguage(), s_systemLocale.getCountry());
        boolean languageEnabled = Config.INSTANCE.languageEnabled();
        String configLanguage = Config.INSTANCE.language();
        Locale appLocale = null;
        Log.d("aTws", "system Locale: " + s_systemLocale + ", system language=" + systemLanguage + ", languageEnabled: " + languageEnabled + ", config language: " + configLanguage);
        if (!languageEnabled) {
            appLocale = setPrefLanguage(context, ENGLISH_LANGUAGE);
            Log.d("aTws", " lang disabled - used EN language");
        } else {
            if (BaseUtils.isNull(configLanguage)) {
                Config.INSTANCE.language("*");
            } else if (BaseUtils.equals(configLanguage, "*")) {
                Log.d("aTws", "configured to use system language");
            } else if (!BaseUtils.equals(systemLanguage, configLanguage)) {
                Log.d("aTws", "configured language (" + configLanguage + ") differs to system language (" + systemLanguage + ")");
                final int cnt = SUPPORTED_LANGUAGES.size();
                // A stored code that matches no supported item leaves appLocale null, so the
                // system or English fallback below is used.
                for (int i = 1; i < cnt; ++i) {
                    LanguageItem li = (LanguageItem) SUPPORTED_LANGUAGES.get(i);
                    if (BaseUtils.equals(li.getLanguageAndCountry(), configLanguage)) {
                        Log.d("aTws", " got supported language, setting language " + li + " ...");
                        appLocale = setPrefLanguage(context, li);
                        break;
                    }
                }
            } else {
                Log.d("aTws", "configured language equals to system language");
            }
        }

        if (appLocale != null) {
            s_appLocale = appLocale;
        } else {
            if (isNotSupportedLocale(s_systemLocale)) {
                s_appLocale = Locale.ENGLISH;
            } else {
                s_appLocale = s_systemLocale;
            }
        }
    }

    public static String getCurrentAppLang() {
        return getAppLang(getCurrentLocale());
    }

    public static Pair getAppAndSystemLang() {
        return new Pair<>(getCurrentAppLang(), getAppLang(s_systemLocale));
    }

    /**
     * Only Chinese keeps its country, so both scripts can be told apart, e.g. zh_TW gives "zh_TW",
     * while de_DE gives just "de".
     */
    public static String getAppLang(final Locale locale) {
        final String lang = locale.getLanguage();
        if (BaseUtils.equals(Locale.SIMPLIFIED_CHINESE.getLanguage(), lang)) { // we use simplified chinese
            return lang + "_" + locale.getCountry();
        } else {
            return lang;
        }
    }

    /**
     * Updates language in the config and shows a dialog asking user to restart the app. Updates the UI element when needed.
     *
     * @param languageAndCountry selected language&country code, e.g. "en", "en_GB"
     * @param context            activity
     * @param languagePref       UI element to update when needed (optional)
     * @return dialog displayed, or <code>null</code> if nothing was updated
     */
    public static NeedRestartDialog updateLanguageAndShowRestartDialogIfNeeded(final String languageAndCountry,
                                                                               final Context context,
                                                                               final ListPreference languagePref,
                                                                               final Runnable onDismiss)
    {
        S.debug("LANG selected " + languageAndCountry);
        NeedRestartDialog dialog = null;
        // Nothing happens and null is returned when the selected code already equals the stored
        // one.
        if (! BaseUtils.equals(Config.INSTANCE.language(), languageAndCountry)) // we are changing the language
        {
            Config.INSTANCE.language(languageAndCountry);
            // The languageChanged flag is stored together with the new code; here the new locale
            // is not applied to any context, which is why the dialog asks for a restart.
            Config.INSTANCE.languageChanged(true);

            // With a preference, it is refreshed to the new value and its display name is used in
            // the message; without one, the raw code is shown instead.
            String language = languagePref != null ? LanguageManager.setupPreference(languagePref) : languageAndCountry;
            dialog = new NeedRestartDialog(context, language) {
                @Override
                public void onOk() {
                    // The restart dialog is closed before onDismiss runs.
                    dismiss();
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                }
            };
            dialog.showDialog();
        }
        return dialog;
    }

    /**
     * Same flow as updateLanguageAndShowRestartDialogIfNeeded, for the androidx ListPreference
     * type.
     */
    public static NeedRestartDialog updateLanguageCompatAndShowRestartDialogIfNeeded(final String languageAndCountry,
                                                                               final Context context,
                                                                               final androidx.preference.ListPreference languagePref,
                                                                               final Runnable onDismiss)
    {
        S.debug("LANG selected " + languageAndCountry);
        NeedRestartDialog dialog = null;
        if (! BaseUtils.equals(Config.INSTANCE.language(), languageAndCountry)) // we are changing the language
        {
            Config.INSTANCE.language(languageAndCountry);
            Config.INSTANCE.languageChanged(true);

            String language = languagePref != null ? LanguageManager.setupPreference(languagePref) : languageAndCountry;
            dialog = new NeedRestartDialog(context, language) {
                @Override
                public void onOk() {
                    dismiss();
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                }
            };
            dialog.showDialog();
        }
        return dialog;
    }

    public static Locale getCurrentLocale() {
        return s_appLocale;
    }

    /**
     * One selectable language: a concrete locale, or the automatic entry that stands for the
     * system language.
     */
    public static class LanguageItem
    {
        /**
         * Language definition. Use <code>null</code> for device language.
         */
        public final Locale m_locale;
        /**
         * language code, e.g. "en"
         */
        public final String m_language;
        /**
         * language display name, e.g. "English"
         */
        public final String m_displayName;
        /**
         * country code - used for Locale, e.g. "GB"
         */
        public final String m_country;

        public LanguageItem()
        {
            this((Locale) null); // automatic language
        }

        public LanguageItem(final String language)
        {
            this(new Locale(language));
        }

        /**
         * With a null locale the item is the automatic one. A locale with a script shows its
         * script name rather than its full name, which keeps the two Chinese items apart. The
         * first letter is upper-cased, e.g. French's own name "français" becomes "Français".
         */
        public LanguageItem(final Locale p_locale)
        {
            m_locale = p_locale;
            if(p_locale != null)
            {
                m_language = p_locale.getLanguage();
                m_country = p_locale.getCountry();
                String s = p_locale.getScript().isEmpty() ? p_locale.getDisplayName(p_locale): p_locale.getDisplayScript(p_locale);
                m_displayName = Character.toUpperCase(s.charAt(0)) + s.substring(1);
            } else // automatic language
            {
                // "*" is the code stored in Config for the automatic choice.
                m_language = "*";
                m_country = null;
                m_displayName = "Automatic"; // a special option for system language
            }
        }

        public String getLanguageAndCountry()
        {
            return getLanguageAndCountry(m_language, m_country);
        }

        public static String getLanguageAndCountry(final String lang, final String country)
        {
            // e.g. ("zh", "CN") gives "zh_CN", and a null country gives just the language.
            return lang + (BaseUtils.isNull(country) ? "" : ("_" + country));
        }

        public String toString()
        {
            return "LanguageItem[language=" + m_language + ", country=" + m_country + ", displayName=" + m_displayName + "]";
        }

        public String displayName()
        {
            return m_displayName;
        }

        public String language()
        {
            return m_language;
        }

        public Locale locale()
        {
            return m_locale;
        }
    }

    public static abstract class NeedRestartDialog extends AlertDialog.Builder
    {
        /**
         * Set only by showDialog, so dismiss must not be called before showDialog.
         */
        public AlertDialog m_dialog;

        public NeedRestartDialog(Context context, String langName)
        {
            super(context);

            setTitle(R.string.NEW_LANGUAGE);
            setMessage(L.getString(R.string.NEW_LANGUAGE_NEED_RESTART, langName));
            // The positive button only hands control to the subclass's onOk, which decides whether
            // to dismiss and what to run next.
            setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onOk();
                }
            });
        }

        public void dismiss() {
            m_dialog.dismiss();
        }

        public Dialog showDialog()
        {
            m_dialog = show();
            return m_dialog;
        }

        public abstract void onOk();
    }

    /**
     * Single-choice list of SUPPORTED_LANGUAGES with no confirm button: tapping an item acts on it
     * right away.
     */
    public static class SelectLanguageDialog extends AlertDialog.Builder
    {
        public AlertDialog m_dialog;
        public NeedRestartDialog m_needRestartDlg; // restart info

        public SelectLanguageDialog(final Context context)
        {
            super(context);
            setTitle(R.string.LANGUAGE);

            // setup initial selected index
            final String[] langs = LanguageManager.getLanguages();
            // Preselects the stored language, or the automatic entry at index 0 when the stored
            // code is unknown or missing.
            final String configLanguage = Config.INSTANCE.language();
            int idx = ArrayUtils.indexOf(langs, configLanguage);
            if(idx < 0)
            {
                idx = 0;
            }
            setSingleChoiceItems(LanguageManager.getDisplayNames(), idx, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    onLanguageSelected(context, which);
                }
            });

            setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
        }

        /**
         * Also closes and forgets a restart dialog if one was set on m_needRestartDlg.
         */
        public void dismiss() {
            m_dialog.dismiss();
            if (m_needRestartDlg != null) {
                m_needRestartDlg.dismiss();
                m_needRestartDlg = null;
            }
        }

        public void showDialog()
        {
            m_dialog = show();
        }

        public final void onLanguageSelected(Context context, int which)
        {
            // which is a position in the list built by getDisplayNames, which follows
            // SUPPORTED_LANGUAGES order, so it indexes that list directly.
            final LanguageItem li = (LanguageItem) LanguageManager.SUPPORTED_LANGUAGES.get(which);
            onLanguageSelected(context, li.getLanguageAndCountry(), li.displayName());
        }

        public void onLanguageSelected(final Context context, final String languageAndCountry, final String displayName)
        {
            S.log("User selected: languageAndCountry = "  + languageAndCountry + ", name=" + displayName, true);
            // Passes this::dismiss, so pressing OK on the restart dialog also closes this dialog.
            // Picking the already stored language shows nothing and leaves this dialog open.
            updateLanguageAndShowRestartDialogIfNeeded(languageAndCountry, context, null, this::dismiss);
        }
    }
}
