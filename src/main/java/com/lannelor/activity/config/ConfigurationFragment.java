/*
 * Builds the app's configuration screen. The fragment inflates the configuration preference XML
 * and removes entries whose feature, session or account conditions are not met. It then binds
 * click and change listeners that open other activities, show dialogs or write to user storage.
 * Much of the setup and dialog building is handed to a ConfigurationLogic that exists from
 * onAttach until onDetach, so several callers check it for null. A preference key passed in the
 * launching intent is scrolled to once, on the next resume.
 */
package com.lannelor.activity.config;

import screens.ScreenHost;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.fenlemex.WatchlistLibraryWebAppActivity;
import com.lannelor.activity.fenlemex.WatchlistLibrarySource;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.storage.WatchlistSyncActivity;
import com.lannelor.activity.trades.TradingSettingsActivity;
import com.lannelor.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.app.CertificateInfo;
import com.lannelor.shared.persistent.UserPersistentStorage;

import resources.ResourceStrings;

import java.security.cert.X509Certificate;

import configlogic.ConfigurationLogic;

import security.CertificateDialog;
import security.ReadOnlyKeyController;

import utils.AccountUtils;
import utils.ViewUtils;

import preferences.ConfigurationHost;
import preferences.PreferenceKeys;

import control.AppRegistry;

import common.AppLogger;
import common.ContractOrdersSubscription;

import calendar.CalendarSubscription;

import expresslogin.ExpressLoginActivations;
import expresslogin.LocaleUtils;

import browser.BrowserLauncher;

import prefs.AppPrefs;
import prefs.UserStorage;

import strings.StringUtils;
import settingsutils.DebugPreferences;
import settingsutils.WatchlistCleaner;
import accounts.AccountTypes;
import telemetry.TelemetryEvent;
import dialogs.ConfirmationDialog;

/**
 * Preferences/settings/configuration.
 */
public class ConfigurationFragment
    extends BasePreferenceFragment
        implements ConfigurationHost, ScreenHost, RootContainerActivity.Host
{
    /**
     * Each call fetches the AppRegistry singleton afresh rather than caching it in a field.
     */
    private static AppRegistry control() {return AppRegistry.getInstance();}
    private static ReadOnlyKeyController readOnlyAccessController() {return BrowserLauncher.getInstance().getReadOnlyKeyController();}

    /**
     * Fetched once when the fragment is constructed; the watchlist and consolidated exchange
     * listeners below read and write through it.
     */
    private final UserStorage m_userPersistentStorage = UserPersistentStorage.getInstance();

    /**
     * Created in onAttach and set to null in onDetach, so code that can run after detach must
     * check it before use.
     */
    private ConfigurationLogic m_logic;
    /**
     * Key read from the launching intent in onCreate; onResumeGuarded consumes it and resets it to
     * null so later resumes do not scroll again.
     */
    private String m_preferenceToScrollTo;

    /** Disable confirmation. */
    private ConfirmationDialog m_expressLoginDisable;
    /** Disabled activation. */
    private ConfirmationDialog m_expressLoginDisabledActivation;
    /** Enabled activation. */
    private ConfirmationDialog m_expressLoginEnabledActivation;

    /**
     * Callback from a dialog that the read only key has arrived, need to update controls in settings.
     */
    private final Runnable m_onReadOnlyKeyArrived;

    {
        // Passed to the enabled activation dialogs so the settings screen can react after the
        // dialog reports the key.
        m_onReadOnlyKeyArrived = new Runnable() {
            @Override
            public void run() {
                // Does nothing but log when the fragment is not resumed, so a callback arriving
                // while paused or detached never touches getActivity() or the preferences.
                if (ConfigurationFragment.this.isResumed()) {
                    // Posting to the UI thread keeps the preference access there, whatever thread
                    // invokes the callback.
                    getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // m_logic is read into a local and checked again inside the posted
                                // runnable, because onDetach may clear the field between posting
                                // and running.
                                final ConfigurationLogic logic = m_logic;
                                if (logic != null) {
                                    logic.getExpressLoginPreference();
                                }
                            }
                        }
                    );
                }
                else {
                    AppLogger.warn("Read only key arrival ignored since fragment already detached from activity");
                }
            }
        };
    }

    private ConfirmationDialog createExpressLoginDisableConfirmationDialog() {
        // The id 43 given here is the same id that onCreateDialog answers with
        // m_expressLoginDisable.
        final ConfirmationDialog ret = new ConfirmationDialog(getActivity(), 43);
        // disable confirmation
        final Runnable onConfirm = () -> {
            // Only the positive button clears the read-only key; the refresh that follows reads
            // the express login state after the reset.
            readOnlyAccessController().reset();
            // update controls
            m_logic.getExpressLoginPreference();
        };
        // On dismiss only the control is refreshed. The key is reset only from the positive
        // button.
        ret.setOnDismissListener(() -> m_logic.getExpressLoginPreference());
        ret.setMessage(R.string.EXPRESS_LOGIN_DISABLE_CONFIRMATION);
        ret.setPositiveButton(ResourceStrings.getString(R.string.YES), onConfirm);
        ret.setNegativeButton(ResourceStrings.getString(R.string.NO), null);
        return ret;
    }

    private void setupBackBehaviorPreference() {
        final ListPreference preference = (ListPreference) findPreference("SHOW_MENU_BACK");
        // The list's values and change handling are set by the logic, which also receives the
        // activity.
        m_logic.setupBackBehavior(preference, getActivity());
    }

    /**
     * Chooses one of three layouts for the watchlist entries and then handles trading. For
     * example, with cloud watchlists supported and no legacy session, SAVE_WATCHLISTS_TO_CLOUD and
     * LEGACY_WATCHLIST_IMPORT are removed and WATCHLIST_IMPORT_AND_SYNC opens the web app. With
     * only a legacy session, the same entry opens WatchlistSyncActivity and the cloud checkbox is
     * bound. With neither, all three entries are removed.
     */
    private void setupCloudPreference() {
        final boolean isCloudWatchlistsSupported = control().getFeatures().hasCloudWatchlists();

        // A non-null legacy session is the only test for whether older watchlists exist to import.
        final boolean hasActWatchlists = (control().getLegacySession() != null);

        if (isCloudWatchlistsSupported) {
            removePreference("SAVE_WATCHLISTS_TO_CLOUD");

            final Preference syncPreference = findPreference("WATCHLIST_IMPORT_AND_SYNC");
            syncPreference.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final Intent intent =
                            WatchlistLibraryWebAppActivity.createIntent(
                                ConfigurationFragment.this.getContext(),
                                WatchlistLibrarySource.Origin.FROM_CONFIGURATION,
                                null
                            );
                        // The extra carries a localized message for the web app to display when it
                        // opens.
                        intent.putExtra("com.lannelor.activity.open.message", ResourceStrings.getString(R.string.WATCHLISTS_SYNC_SEAMLESSLY));
                        startActivity(intent);
                        // Returning false leaves the click unmarked as handled by this listener;
                        // the activity has already been started above.
                        return false;
                    }
                }
            );

            if (hasActWatchlists) {
                Preference PRFRNC_WATCHLIST_IMPORT = findPreference("LEGACY_WATCHLIST_IMPORT");
                PRFRNC_WATCHLIST_IMPORT.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            startActivity(new Intent(getActivity(), WatchlistSyncActivity.class));
                            return false;
                        }
                    }
                );
            }
            else {
                removePreference("LEGACY_WATCHLIST_IMPORT");
            }
        }
        else if (hasActWatchlists) {
            final Preference PRFRNC_WATCHLIST_IMPORT;
            PRFRNC_WATCHLIST_IMPORT = findPreference("WATCHLIST_IMPORT_AND_SYNC");
            PRFRNC_WATCHLIST_IMPORT.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            startActivity(new Intent(getActivity(), WatchlistSyncActivity.class));
                            return false;
                        }
                    }
            );
            final CheckBoxPreference PRFRNC_SAVE_WATCHLISTS_TO_CLOUD;
            PRFRNC_SAVE_WATCHLISTS_TO_CLOUD = (CheckBoxPreference) findPreference("SAVE_WATCHLISTS_TO_CLOUD");
            // The checkbox is seeded from user storage rather than from its own persisted value,
            // so the two stay in step when the screen opens.
            PRFRNC_SAVE_WATCHLISTS_TO_CLOUD.setChecked(m_userPersistentStorage.isSaveWatchlistsToCloud());
            PRFRNC_SAVE_WATCHLISTS_TO_CLOUD.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final boolean value = (Boolean) newValue;
                            m_userPersistentStorage.setSaveWatchlistsToCloud(value);
                            // Turning the option on switches to cloud watchlists. Turning it off
                            // switches back to local ones and clears stored watchlist data through
                            // WatchlistCleaner.
                            if (value) {
                                // then switch to cloud watchlists
                                m_userPersistentStorage.setLocalWatchlists(false);
                            }
                            else {
                                // switch to local watchlists
                                m_userPersistentStorage.setLocalWatchlists(true);
                                WatchlistCleaner.clear(m_userPersistentStorage);
                            }
                            // Returning true lets the checkbox keep and persist the new value.
                            return true;
                        }
                    }
            );
            removePreference("LEGACY_WATCHLIST_IMPORT");
        }
        else {
            removePreference("WATCHLIST_IMPORT_AND_SYNC");
            removePreference("SAVE_WATCHLISTS_TO_CLOUD");
            removePreference("LEGACY_WATCHLIST_IMPORT");
        }

        final boolean isTradingSupported = control().getFeatures().hasTrading();
        if (isTradingSupported) {
            Preference PRFRNC_TRADING_SETTINGS = findPreference("TRADING_SETTINGS");
            PRFRNC_TRADING_SETTINGS.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        TradingSettingsActivity.openMainScreen((BaseActivity) getActivity());
                        return false;
                    }
                }
            );
        }
        else {
            removePreference("TRADING_SETTINGS");
        }

        // The whole CLOUD group goes only when trading, legacy watchlists and cloud watchlists are
        // all absent; one of them is enough to keep it.
        if (!isTradingSupported && !hasActWatchlists && !isCloudWatchlistsSupported) {
            removePreference("CLOUD");
        }
    }

    private void setupExpressLoginPreference() {
        // In restricted mode the entry is removed and the three dialog fields stay null, so
        // onCreateDialog returns null for those ids.
        if (BrowserLauncher.getInstance().isRestricted()) {
            removePreference(PreferenceKeys.EXPRESS_LOGIN_KEY);
        }
        else {
            m_expressLoginEnabledActivation = ExpressLoginActivations.createEnabled(getActivity(), m_onReadOnlyKeyArrived);

            m_expressLoginDisabledActivation = ExpressLoginActivations.createDisabled(getActivity());

            m_expressLoginDisable = createExpressLoginDisableConfirmationDialog();

            m_logic.getExpressLoginPreference().setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Boolean.equals is used so that a null or non-Boolean value matches
                        // neither branch and only the false return applies.
                        if (Boolean.TRUE.equals(newValue)) {
                            // enable
                            final Integer key = control().getReadOnlyKeyType();
                            // A key type equal to DEFAULT_KEY_TYPE shows the disabled-activation
                            // dialog; any other type shows the enabled one with the arrival
                            // callback.
                            if (ReadOnlyKeyController.DEFAULT_KEY_TYPE.equals(key)) { // the default read only key
                                ExpressLoginActivations.createDisabled(getActivity()).show();
                            }
                            else {
                                ExpressLoginActivations.createEnabled(getActivity(), m_onReadOnlyKeyArrived).show();
                            }
                        }
                        else if (Boolean.FALSE.equals(newValue)) {
                            // disable
                            createExpressLoginDisableConfirmationDialog().show();
                        }

                        // Always rejecting the change keeps the switch unchanged here; its state
                        // is refreshed later by the dialogs, the key callback or
                        // onPreferencesChanged.
                        return false;
                    }
                }
            );
        }
    }

    private void setupInvertedTickColorsPreference() {
        // Removes TICK_COLORS_SCHEMA when the feature flag is off; otherwise the logic configures
        // the list.
        if (AppRegistry.getInstance().getFeatures().hasInvertedTickColors()) {
            final ListPreference preference = (ListPreference) findPreference("TICK_COLORS_SCHEMA");
            m_logic.setupTickColors(preference);
        }
        else {
            removePreference("TICK_COLORS_SCHEMA");
        }
    }

    private void setupLanguagePreference() {
        if (!AppPrefs.Prefs.hasLanguageSupport()) {
            removePreference("LANGUAGE");
        }
        else {
            final ListPreference preference = (ListPreference) findPreference("LANGUAGE");
            m_logic.setupLanguage(preference, getActivity());
        }
    }

    private void setupNewsPreference() {
        final Preference preference = findPreference("NEWS_LANGUAGE_SETTINGS");
        // Binds only when the preference exists and news language is enabled. Otherwise it removes
        // the key "NEWS", which differs from the key looked up above.
        if (preference != null && ContractOrdersSubscription.getInstance().isNewsLanguageEnabled()) {
            preference.setOnPreferenceClickListener(
                preference1 -> {
                    // The intent comes from NewsLanguageSettingsActivity, so the extras it needs
                    // are set there.
                    startActivity(NewsLanguageSettingsActivity.getStartIntent(getActivity()));
                    return false;
                }
            );
        }
        else {
            removePreference("NEWS");
        }
    }

    private void setupPostOrderStatusScreen() {
        final CheckBoxPreference preference = (CheckBoxPreference) findPreference("POST_ORDER_STATUS_SCREEN");
        // Only removes the checkbox when it is present and the feature is missing; when kept, no
        // listener is added here.
        if (preference != null && !control().getFeatures().hasPostOrderStatus()) {
            removePreference("POST_ORDER_STATUS_SCREEN");
        }
    }

    private void setupShowConsolidatedExchange() {
        final CheckBoxPreference preference = (CheckBoxPreference) findPreference("SHOW_CONSOLIDATED_EXCHANGE");
        // Returns early when the XML lacks the checkbox, so neither removal nor binding is
        // attempted.
        if (preference == null) {
            return;
        }
        if (control().getFeatures().hasConsolidatedExchange()) {
            // Like the cloud checkbox, it is seeded from and written back to user storage rather
            // than only to its own persisted value.
            preference.setChecked(m_userPersistentStorage.isShowConsolidatedExchange());
            preference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        m_userPersistentStorage.setShowConsolidatedExchange((Boolean) newValue);
                        return true;
                    }
                }
            );
        }
        else {
            removePreference("SHOW_CONSOLIDATED_EXCHANGE");
        }
    }

    private void setupShowLegacyOptionChain() {
        if (ContractOrdersSubscription.getInstance().isLegacyOptionChainEnabled()) {
            final CheckBoxPreference preference = (CheckBoxPreference) findPreference("SHOW_LEGACY_OPTION_CHAINS");
            m_logic.setupLegacyOptionChains(preference);
        }
        else {
            removePreference("SHOW_LEGACY_OPTION_CHAINS");
        }
    }

    private void setupThemePreference() {
        // A static flag on AppRegistry decides whether the theme list is kept and handed to the
        // logic.
        if (AppRegistry.THEME_ENABLED) {
            final ListPreference preference = (ListPreference) findPreference("THEME");
            m_logic.setupTheme(preference);
        }
        else {
            removePreference("THEME");
        }
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.CONFIGURATION);
    }

    /**
     * Reports false while detached. Otherwise it casts the host to BaseActivity and delegates to
     * it.
     */
    public boolean hasBulletins() {
        final FragmentActivity activity = getActivity();
        return (activity != null) && ((BaseActivity) activity).hasBulletins();
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        return false;
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return false;
    }

    @Override
    public void onAcctMgmt() {
        // The account passed on is resolved from the same activity through AccountUtils.
        final FragmentActivity activity = getActivity();
        CalendarSubscription.openAccountManagement(activity, AccountUtils.getAccount(activity), AccountTypes.ACCOUNT_MANAGEMENT);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The logic is created here rather than in onCreate so that it exists before onCreate and
        // onCreatePreferences use it.
        m_logic = new ConfigurationLogic(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before the preferences are inflated, so their titles are loaded in
        // the applied language.
        LocaleUtils.applyLocale(getActivity());

        // Each level is null-checked because a fragment may be created without an activity intent
        // or without extras.
        if (getActivity() != null) {
            if (getActivity().getIntent() != null) {
                if (getActivity().getIntent().getExtras() != null) {
                    m_preferenceToScrollTo = getActivity().getIntent().getExtras().getString("CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE");
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(final int id, final Bundle args, final Activity activity) {
        // Maps dialog ids to dialogs. Ids 41 to 43 return dialogs stored by
        // setupExpressLoginPreference and are null until it has run. Unknown ids fall to the
        // default and return null.
        switch (id) {
            case 32 : {
                return m_logic.createMainDialog();
            }
            case 41 : {
                return m_expressLoginEnabledActivation;
            }
            case 42 : {
                return m_expressLoginDisabledActivation;
            }
            case 43 : {
                return m_expressLoginDisable;
            }
            // SSL certificate
            case 70 : {
                // The current certificate info comes from the registry's certificate source; null
                // is logged as a disconnect and no dialog is built.
                final CertificateInfo certInfo = (CertificateInfo) AppRegistry.getInstance().getCertificateSource().getCurrent();
                if (certInfo == null) {
                    AppLogger.error("can not show SSL_CERTIFICATE dlg - already disconnected");
                    return null;
                }
                final X509Certificate cert = certInfo.getCertificate();
                if (cert == null) {
                    AppLogger.error("can not show SSL_CERTIFICATE dlg - no certificate");
                    return null;
                }
                // The dialog is shown for the current certificate and can be cancelled by back or
                // an outside touch.
                final CertificateDialog dialog = new CertificateDialog(activity, null, cert);
                dialog.setCancelable(true);
                return dialog;
            }
            case 75 : {
                return m_logic.createPinDialog(activity);
            }
            case 80 : {
                return m_logic.createPrivacyDialog(activity);
            }
            case 90 : {
                return m_logic.createAlertDialog(activity);
            }
            case 111 : {
                return m_logic.createHelpDialog(activity);
            }
            case 112 : {
                return m_logic.createWarningDialog(activity);
            }
            case 114 : {
                return m_logic.createInfoDialog(activity);
            }
            case 118 : {
                return m_logic.createNetworkDialog(activity);
            }
            case 129 : {
                return m_logic.createServerDialog(activity);
            }
            case 132 : {
                return m_logic.createProxyDialog(activity);
            }
            case 136 : {
                return m_logic.createTimeZoneDialog(activity);
            }
            case 149 : {
                return m_logic.createUpdateDialog(activity);
            }
            case 150 : {
                return m_logic.createRestartDialog(activity);
            }
            case 180 : {
                return m_logic.createLogDialog(activity);
            }
            default : {
                return null;
            }
        }
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        // The logic is initialized before anything reads its preferences, including
        // getExpressLoginPreference in setupExpressLoginPreference.
        m_logic.initialize();
        // Each setter receives its own getter's result, storing the current value again before the
        // XML below is inflated.
        AppPrefs.Prefs.setBackBehavior(AppPrefs.Prefs.getBackBehavior());
        AppPrefs.Prefs.setTickColorsSchema(AppPrefs.Prefs.getTickColorsSchema());
        AppPrefs.Prefs.setLanguage(AppPrefs.Prefs.getLanguage());
        AppPrefs.Prefs.setTheme(AppPrefs.Prefs.getTheme());
        AppPrefs.Prefs.setExpressLogin(AppPrefs.Prefs.getExpressLogin());
        AppPrefs.Prefs.setShowLegacyOptionChains(AppPrefs.Prefs.getShowLegacyOptionChains());
        AppPrefs.Prefs.setSaveUsername(AppPrefs.Prefs.getSaveUsername());
        AppPrefs.Prefs.setShowConsolidatedExchange(AppPrefs.Prefs.getShowConsolidatedExchange());
        AppPrefs.Prefs.setPostOrderStatusScreen(AppPrefs.Prefs.getPostOrderStatusScreen());

        // Every findPreference and removePreference below depends on this inflation having
        // happened first.
        addPreferencesFromResource(R.xml.configuration);

        // Reads back the int that onSaveInstanceState stores under LOGIC_STATE_KEY; on a first
        // creation Android passes a null bundle.
        m_logic.restoreState(savedInstanceState);

        // Guests lose the EMAIL entry. Otherwise it shows the stored email as summary when that
        // has text.
        if (BrowserLauncher.getInstance().isGuest()) {
            removePreference("EMAIL");
        }
        else {
            final Preference email = findPreference("EMAIL");
            final String text = AppPrefs.Prefs.getEmail();
            if (StringUtils.hasText(text)) {
                email.setSummary(text);
            }

            email.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // A value equal to the current summary is rejected with false, so it is
                        // not persisted again. A different value updates the summary and is
                        // accepted.
                        if (!StringUtils.equals(newValue, email.getSummary())) {
                            email.setSummary(newValue.toString());
                            return true;
                        }
                        return false;
                    }
                }
            );
        }

        // SAVE_USERNAME is removed only when saving usernames is not allowed and the user is not a
        // guest; guests keep it.
        if (!BrowserLauncher.getInstance().canSaveUsername() && !BrowserLauncher.getInstance().isGuest()) {
            removePreference("SAVE_USERNAME");
        }

        m_logic.setupAdvancedPreferences();

        // Runs after setupAdvancedPreferences and before the other feature-specific setups; each
        // one works on the already inflated screen.
        setupExpressLoginPreference();
        setupCloudPreference();

        DebugPreferences.setupFarm((EditTextPreference) findPreference("LAST_FARM"));
        DebugPreferences.setupBuild((EditTextPreference) findPreference("SERVER_BUILD_AND_REV"));

        m_logic.setupSymbolPreferences();
        setupLanguagePreference();
        setupThemePreference();
        setupInvertedTickColorsPreference();
        setupShowLegacyOptionChain();
        setupBackBehaviorPreference();
        m_logic.setupNotifications();
        m_logic.setupLayoutPreferences();
        // The logic is bound to this fragment and then syncRequired runs once here; onResume
        // repeats it through syncRequiredPreference.
        m_logic.bindFragment(this);
        m_logic.syncRequired(this);
        m_logic.setupDisplayPreferences();
        m_logic.setupSearchPreferences();
        setupShowConsolidatedExchange();
        m_logic.setupConsolidatedPreferences();
        m_logic.setupUpdates();
        m_logic.setupLogPreferences();
        m_logic.setupDebugPreferences();
        m_logic.setupLanguageList();
        m_logic.setupRemainingPreferences();
        setupNewsPreference();
    }

    @Override
    public void onDestroy() {
        // In the fragment lifecycle onDestroy runs before onDetach, so the logic is normally still
        // present here; the check covers the other case.
        super.onDestroy();
        if (m_logic != null) {
            m_logic.release();
        }
    }

    @Override
    public void onDetach() {
        // Clearing the logic before the superclass detaches is what makes the null checks in the
        // callbacks and save path meaningful.
        m_logic = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are reported to telemetry only when notifiesTelemetry allows it, so the
        // two events stay paired.
        if (notifiesTelemetry()) {
            control().getTelemetry().notifyPause(this, TelemetryEvent.Empty);
        }
    }

    @Override
    public void onPreferencesChanged(final String key) {
        super.onPreferencesChanged(key);

        // Refreshes express login only when the key AppPrefs reports as changed matches the key
        // passed in, compared by AppLogger.isEqual.
        if (AppLogger.isEqual(AppPrefs.getChangedKey(), key)) {
            m_logic.getExpressLoginPreference();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-syncing on every resume picks up changes made in activities or dialogs opened from
        // this screen.
        syncRequiredPreference();

        // Scrolling runs after the resync, so it targets the screen after any preference changes
        // have been applied.
        onResumeGuarded();

        if (notifiesTelemetry()) {
            control().getTelemetry().notifyResume(this, TelemetryEvent.Empty);
        }
    }

    public void onResumeGuarded() {
        if (m_preferenceToScrollTo != null) {
            scrollToPreference(m_preferenceToScrollTo);
            m_preferenceToScrollTo = null;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final ConfigurationLogic logic = m_logic;
        if (logic != null) {
            outState.putInt(PreferenceKeys.LOGIC_STATE_KEY, logic.getSavedState());
        }
    }

    @Override
    public void scrollToPreference(String preference) {
        // A negative position means the key was not found on the screen, so no scroll happens.
        final int position = ViewUtils.findPreferencePosition(getPreferenceScreen(), preference);
        if (position >= 0) {
            getListView().scrollToPosition(position);
        }
    }

    /**
     * Null-safe because it is public and can be called while the fragment is detached. It runs the
     * same three refresh steps that onResume relies on.
     */
    public void syncRequiredPreference() {
        if (m_logic != null) {
            m_logic.syncRequired(this);
            m_logic.getExpressLoginPreference();
            m_logic.setupDebugPreferences();
        }
    }
}
