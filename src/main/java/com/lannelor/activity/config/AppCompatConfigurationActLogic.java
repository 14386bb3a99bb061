/*
 * Binds settings-screen preferences, looked up by key through the provider, to values held in
 * Config.INSTANCE and to the server. Most toggles take their initial state from Config. On change
 * they build a ClientSettings payload and hand it to StatusMessage.createAndSendStatusMessage with
 * a StatusMessageProcessor, whose updateGUIifNeeded brings the widget back in line with Config.
 * The express-login checkbox works differently: it opens one of three suppressible dialogs built
 * in setupExpressLoginPreference. Its checked and enabled state is recomputed by
 * refreshExpressLoginCheckBox, which also runs when a read-only key arrives. Most setup methods
 * return early when their preference key is not found.
 */
package com.lannelor.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.navmenu.BottomNavigationEditorActivity;
import com.lannelor.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.config.BaseAppcompatConfigurationLogic;
import com.lannelor.shared.activity.config.IAppCompatConfigurationProvider;
import com.lannelor.shared.activity.config.StatusMessageProcessor;
import com.lannelor.shared.activity.login.ReadOnlyAccessDialogFactory;
import com.lannelor.shared.app.AConnectionWrapper;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.ReadOnlyAccessController;
import com.lannelor.shared.auth.token.StAccessController;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;
import com.lannelor.util.UIUtil;
import com.connection.auth2.AuthTokenType;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionParams;
import com.connection.connect.UserType;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.security.cert.X509Certificate;

import notify.ClientSettings;
import notify.StatusMessage;

import utils.S;

public class AppCompatConfigurationActLogic extends BaseAppcompatConfigurationLogic {
    /**
     * Theme code last handed to sendThemeToServer, kept static so it is shared by all instances.
     * It starts null, so the first call always sends, because equals(null) is false.
     */
    public static String s_lastSentTheme;
    /**
     * These three dialogs are created in setupExpressLoginPreference and stay null until it runs;
     * the getters at the end of the class return them as they are.
     */
    public SuppressibleDialog m_expressLoginDisabledActivation;
    public SuppressibleDialog m_expressLoginEnabledActivation;
    public SuppressibleDialog m_expressLoginDisable;

    public final IUserPersistentStorage m_userPersistentStorage = UserPersistentStorage.instance();
    /**
     * Passed to the enabled-activation dialog. The checkbox refresh is posted with runOnUiThread,
     * and if the provider no longer has an activity it is skipped with only a warning.
     */
    public final Runnable m_onReadOnlyKeyArrived = () -> {
        if (m_provider.getActivity() != null) {
            m_provider.getActivity().runOnUiThread(() -> refreshExpressLoginCheckBox());
        } else {
            S.warning("Read only key arrival ignored since fragment already detached from activity");
        }
    };

    public AppCompatConfigurationActLogic(IAppCompatConfigurationProvider provider) {
        super(provider);
    }

    /**
     * Fetched from the shared client on every call rather than cached in a field.
     */
    public static ReadOnlyAccessController readOnlyAccessController() {
        return SharedFactory.getClient().readOnlyAccessController();
    }


    /**
     * The checked state mirrors Config.useSsl for the production user's host and port. The switch
     * can only be used when SSL is on and the current connection wrapper has a certificate. In
     * that case a click shows dialog 70 and puts the checked state back.
     */
    public void setupUseSslPreferenceSwitch() {
        ConnectionParams liveParameters =
                SharedFactory.getClient().lookupConnectionParams(UserType.PROD_USER);
        boolean useSSL = Config.INSTANCE.useSsl(liveParameters.hostPort());

        SwitchPreferenceCompat useSSLPref = ((SwitchPreferenceCompat) m_provider.findPreference("USE_SSL_STR"));
        if (useSSLPref != null) {
            AConnectionWrapper s_wrapper = (AConnectionWrapper) Control.instance().connection().connectionWrapper();
            X509Certificate aServerCA = s_wrapper == null ? null : s_wrapper.getCertificate();
            boolean isCertificate = !(aServerCA == null);
            // Both parts must hold. For example, SSL on with no connection wrapper gives a null
            // certificate, so this is false and the switch is left disabled.
            final boolean unSecured = useSSL && isCertificate;

            useSSLPref.setChecked(useSSL);
            if (unSecured) {
                useSSLPref.setOnPreferenceClickListener(preference -> {
                    Activity a = m_provider.getActivity();
                    if (a == null) {
                        S.err("Config Logic: can't show SSL_CERTIFICATE Dialog due no live Activity.");
                    } else {
                        a.showDialog(70);
                    }
                    // Resets the switch to the configured value whatever the click did, so tapping
                    // never changes the SSL setting from here.
                    useSSLPref.setChecked(useSSL);
                    return true;
                });
            }
            // Enabled and selectable both follow the same flag, so in every other case the switch
            // only displays the stored value.
            useSSLPref.setEnabled(unSecured);
            useSSLPref.setSelectable(unSecured);
        }
    }

    /**
     * The initial state comes from Config.allowFxPreciseOrders, and the switch is locked while
     * showFxPrecision is off. A change sends "pfxo" and returns true so the widget flips at once.
     * The processor later resets it to Config's value if the two disagree.
     */
    public void setupFxPreciseOrders() {
        TwoStatePreference fxPreciseOrdersPref = ((TwoStatePreference) m_provider.findPreference("ALLOW_FX_PRECISE_ORDERS"));
        if (fxPreciseOrdersPref == null) {
            return;
        }
        fxPreciseOrdersPref.setChecked(Config.INSTANCE.allowFxPreciseOrders());

        if (!Config.INSTANCE.showFxPrecision()) {
            fxPreciseOrdersPref.setEnabled(false);
            fxPreciseOrdersPref.setSelectable(false);
        }

        fxPreciseOrdersPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object value) {
                ClientSettings toSend = new ClientSettings();
                toSend.setBoolean("pfxo", (Boolean) value);

                StatusMessageProcessor stMessageProcessor = new StatusMessageProcessor(toSend, "setupFxPreciseOrders") {
                    @Override
                    public void updateGUIifNeeded() {
                        if (!(fxPreciseOrdersPref.isChecked() == Config.INSTANCE.allowFxPreciseOrders())) {
                            fxPreciseOrdersPref.setChecked(Config.INSTANCE.allowFxPreciseOrders());
                        }
                    }

                    @Override
                    public Activity activity() {
                        return m_provider.getActivity();
                    }
                };
                StatusMessage.createAndSendStatusMessage(toSend, stMessageProcessor);
                return true;
            }
        });
    }

    /**
     * Governs the dependent ALLOW_FX_PRECISE_ORDERS switch. Turning precision off disables that
     * switch and, if it was checked, unchecks it and sends "pfxo" false in the same payload as
     * "fxp". The dependent preference must exist or every change is refused.
     */
    public void setupFxPrecision() {
        TwoStatePreference fxPrecisionPref = ((TwoStatePreference) m_provider.findPreference("SHOW_FX_PRECISION"));
        if (fxPrecisionPref == null) {
            return;
        }

        fxPrecisionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Looked up once, when the listener is created inside setupFxPrecision. If it is
            // missing at that moment, every later change returns false and logs an error.
            public TwoStatePreference fxPreciseOrdersPref = ((TwoStatePreference) m_provider.findPreference("ALLOW_FX_PRECISE_ORDERS"));

            @Override
            public boolean onPreferenceChange(Preference pref, Object value) {
                if (fxPreciseOrdersPref == null) {
                    S.err("AppCompatConfigurationActLogic.setupFxPrecision ALLOW_FX_PRECISE_ORDERS preference not found");
                    return false;
                }
                ClientSettings toSend = new ClientSettings();
                toSend.setBoolean("fxp", (Boolean) value);

                // Example: value false while precise orders is checked gives the payload
                // fxp=false, pfxo=false. The dependent switch is disabled and unchecked before the
                // message is sent.
                if ((Boolean) value) {
                    fxPreciseOrdersPref.setEnabled(true);
                    fxPreciseOrdersPref.setSelectable(true);
                } else {
                    fxPreciseOrdersPref.setEnabled(false);
                    fxPreciseOrdersPref.setSelectable(false);
                    if (fxPreciseOrdersPref.isChecked()) {
                        toSend.setBoolean("pfxo", false);
                        fxPreciseOrdersPref.setChecked(false);
                    }
                }

                StatusMessageProcessor stMessageProcessor = new StatusMessageProcessor(toSend, "setupFxPrecision") {

                    @Override
                    public Activity activity() {
                        return m_provider.getActivity();
                    }

                    @Override
                    public void updateGUIifNeeded() {
                        if (!(fxPrecisionPref.isChecked() == Config.INSTANCE.showFxPrecision())) {
                            fxPrecisionPref.setChecked(Config.INSTANCE.showFxPrecision());
                        }

                        // Only re-enables and checks the dependent switch when Config allows
                        // precise orders. Otherwise it is left as the listener set it.
                        if (Config.INSTANCE.allowFxPreciseOrders()) {
                            fxPreciseOrdersPref.setSelectable(true);
                            fxPreciseOrdersPref.setEnabled(true);
                            fxPreciseOrdersPref.setChecked(true);
                        }
                    }
                };
                StatusMessage.createAndSendStatusMessage(toSend, stMessageProcessor);

                return true;
            }
        });
        // Runs after the listener is installed. setChecked does not call the change listener, so
        // nothing is sent here.
        fxPrecisionPref.setChecked(Config.INSTANCE.showFxPrecision());
    }

    /**
     * Converts the application theme id to a string and sends it as "ct", mapped through
     * BaseClient.themeCodeToValue. It returns early when the code equals s_lastSentTheme. It is
     * static and takes the activity explicitly, so it can be called without a logic instance.
     * updateGUIifNeeded is empty because no widget depends on the reply.
     */
    public static void sendThemeToServer(final Activity activity) {

        String themeCode = Integer.toString(TwsThemeUtils.getApplicationTheme(activity));
        if (themeCode.equals(s_lastSentTheme)) {
            return;
        }
        ClientSettings toSend = new ClientSettings();
        toSend.set("ct", BaseClient.themeCodeToValue(themeCode));
        StatusMessageProcessor stMessageProcessor = new StatusMessageProcessor(toSend, "setupThemePreference", false) {
            @Override
            public Activity activity() {
                return activity;
            }

            @Override
            public void updateGUIifNeeded() {
            }
        };
        StatusMessage.createAndSendStatusMessage(toSend, stMessageProcessor);
        // Recorded as soon as the message is handed off, not when a reply comes. Later calls with
        // the same theme therefore return early whatever the outcome.
        s_lastSentTheme = themeCode;
    }

    public void setupEmail() {
        final Preference emailPref = m_provider.findPreference("EMAIL");
        if (emailPref != null) {
            String email = Config.INSTANCE.email();
            if (BaseUtils.isNotNull(email)) {
                emailPref.setSummary(email);
            } else {
                emailPref.setSummary("example@email.com");
            }
            emailPref.setOnPreferenceChangeListener((preference, newValue) -> {
                if (!BaseUtils.equals(newValue, emailPref.getSummary())) {
                    emailPref.setSummary(BaseUtils.isNotNull(newValue.toString()) ? newValue.toString() : "example@email.com");
                    return true;
                }
                return false;
            });
        }
    }

    public Dialog createAutoReconnectHelpDialog(Activity activity) {
        // The token lifetime is read at the time the dialog is built, so the text shows the
        // current value of StAccessController.s_stTokenLifeTime.
        String message = String.format(L.getString(R.string.AUTO_RECONNECT_HELP_), StAccessController.s_stTokenLifeTime);
        return BaseUIUtil.createMessageDialog(activity, message, null);
    }

    public Dialog createPrivacyModeHelpDialog(Activity activity) {
        return createHelpDialog(R.string.PRIVACY_MODE_SETTING_TOOLTIP_, activity);
    }

    public final Dialog createHelpDialog(int stringResourceId, Activity activity) {
        return BaseUIUtil.createMessageDialog(activity, stringResourceId, null);
    }

    /**
     * Checked follows readOnlyAccessEnabled. Enabled is false whenever
     * allowedFeatures().readOnlyAccess() is true. Otherwise it is true when express login is on.
     * When express login is off, it is true unless the mobile auth params carry token type TST.
     * Example: feature flag false, express login off, params with TST gives disabled. The possibly
     * null preference is returned so setupExpressLoginPreference can attach its listener.
     */
    public TwoStatePreference refreshExpressLoginCheckBox() {
        final TwoStatePreference expressLoginCheckBox = (TwoStatePreference) m_provider.findPreference("EXPRESS_LOGIN");
        if (expressLoginCheckBox != null) {
            boolean expressLoginEnabled = readOnlyAccessController().readOnlyAccessEnabled();
            expressLoginCheckBox.setChecked(expressLoginEnabled);
            boolean readOnlyAccess = Control.instance().allowedFeatures().readOnlyAccess();
            boolean enable = false;
            if (!readOnlyAccess) {
                enable = true;
                if (!expressLoginEnabled) {
                    MobileAuthParams params = AuthenticationHandler.mobileAuthParams();
                    enable = params == null || params.authTokenType() != AuthTokenType.TST;
                }
            }
            expressLoginCheckBox.setEnabled(enable);
        }
        return expressLoginCheckBox;
    }

    /**
     * Sends "c" with the new boolean and returns true so the widget flips at once. No resync
     * follows, because updateGUIifNeeded is empty.
     */
    public void setupShowComboPositions() {
        TwoStatePreference phiTowStateComboPosPref = ((TwoStatePreference) m_provider.findPreference("COMBO_POSITIONS_ENABLED"));
        if (phiTowStateComboPosPref == null) {
            return;
        }
        phiTowStateComboPosPref.setChecked(Config.INSTANCE.comboPositionsEnabled());
        phiTowStateComboPosPref.setOnPreferenceChangeListener((preference, newValue) -> {
            final ClientSettings clientSettings = new ClientSettings();
            clientSettings.setBoolean("c", (Boolean) newValue);
            StatusMessageProcessor stMessageProcessor = new StatusMessageProcessor(clientSettings, "setupComboPosEnable") {
                @Override
                public void updateGUIifNeeded() {
                }

                @Override
                public Activity activity() {
                    return m_provider.getActivity();
                }
            };
            StatusMessage.createAndSendStatusMessage(clientSettings, stMessageProcessor);
            return true;
        });
    }

    /**
     * Applied locally through UIUtil.switchToLegacyMenu, with no server message. Turning the menu
     * on can open the "RevertLegacyNav" feedback form. This needs feedback to be allowed, a
     * BaseActivity host, and the form not shown before. The flag is then stored in Config, so the
     * form appears at most once.
     */
    public void setupShowLegacyMenu(final FragmentActivity activity) {
        TwoStatePreference showLegacyMenu = ((TwoStatePreference) m_provider.findPreference("SHOW_LEGACY_MENU"));
        if (showLegacyMenu == null) {
            return;
        }
        showLegacyMenu.setChecked(Config.INSTANCE.showLegacyMenu());
        showLegacyMenu.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean legacyMenuFlag = (Boolean) newValue;
            UIUtil.switchToLegacyMenu(legacyMenuFlag);
            if (AllowedFeatures.allowFeedback() && legacyMenuFlag && !Config.INSTANCE.legacyNavMenuFeedbackShown() && activity instanceof BaseActivity) {
                ((BaseActivity) activity).getOrCreateFeedbackLogic().startFeedbackForm("RevertLegacyNav");
                Config.INSTANCE.legacyNavMenuFeedbackShown(true);
            }
            return true;
        });
    }

    /**
     * The summary is rendered from an HTML string resource. The change listener returns false, so
     * the widget does not flip right away. It is made unselectable until the processor sets it
     * from Config and re-enables it. A value of true sends "ipv" as "b"; false sends "c".
     */
    public void setupShowPositionValuesInBaseCurrency() {
        TwoStatePreference showPositionValuesInBaseCurrency = (TwoStatePreference) m_provider.findPreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY");
        if (showPositionValuesInBaseCurrency == null) {
            return;
        }

        String summaryStr = L.getString(R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_SUMMARY);
        showPositionValuesInBaseCurrency.setSummary(Html.fromHtml(summaryStr));

        showPositionValuesInBaseCurrency.setOnPreferenceChangeListener((preference, newValue) -> {
            Boolean positionValuesInBaseCurrency = (Boolean) newValue;
            final ClientSettings clientSettings = new ClientSettings();
            clientSettings.set("ipv", positionValuesInBaseCurrency ? "b" : "c");
            showPositionValuesInBaseCurrency.setSelectable(false);
            StatusMessageProcessor stMessageProcessor = new StatusMessageProcessor(clientSettings, "setupShowPositionValuesInBaseCurrency") {
                @Override
                public Activity activity() {
                    return m_provider.getActivity();
                }

                @Override
                public void updateGUIifNeeded() {
                    if (!(showPositionValuesInBaseCurrency.isChecked() == Config.INSTANCE.showPositionValuesInBaseCurrency())) {
                        showPositionValuesInBaseCurrency.setChecked(Config.INSTANCE.showPositionValuesInBaseCurrency());
                    }
                    showPositionValuesInBaseCurrency.setSelectable(true);
                    // Market data is cleared and then requested again so the shown position values
                    // are rebuilt under the new setting.
                    Control.instance().cleanMktData(false);
                    Control.instance().requestMktData();
                }
            };
            StatusMessage.createAndSendStatusMessage(clientSettings, stMessageProcessor);
            return false;
        });
    }

    public void setupNewsPreference() {
        Preference newsPref = m_provider.findPreference("NEWS_LANGUAGE_SETTINGS");
        if (newsPref != null) {
            // Returns false, so default click handling is not suppressed after the activity is
            // started.
            newsPref.setOnPreferenceClickListener(preference -> {
                m_provider.getActivity().startActivity(NewsLanguageSettingsActivity.getStartIntent(m_provider.getActivity()));
                return false;
            });
        }
    }

    public void setupCustomizeNavBarPreference() {
        Preference navBarPref = m_provider.findPreference("CUSTOMIZE_NAVIGATION_BAR");
        if (navBarPref != null) {
            navBarPref.setOnPreferenceClickListener(preference -> {
                Intent intent = BaseUIUtil.createIntent(m_provider.getActivity(), BottomNavigationEditorActivity.class);
                // Started for a result with BOTTOM_MENU_EDITOR_REQUEST_CODE, so the result goes to
                // the hosting activity's onActivityResult.
                m_provider.getActivity().startActivityForResult(intent, ActivityRequestCodes.BOTTOM_MENU_EDITOR_REQUEST_CODE);
                return false;
            });
        }
    }


    /**
     * Suppressible dialog id 43. The same runnable is used for the default action and the YES
     * button, so each one disables read-only access by user and then refreshes the checkbox. NO
     * has no action.
     */
    public final SuppressibleDialog createExpressLoginDisableConfirmationDialog() {
        SuppressibleDialog dialog = new SuppressibleDialog(m_provider.getActivity(), 43);
        Runnable action = () -> {
            readOnlyAccessController();
            ReadOnlyAccessController.disableReadOnlyAccessByUser();
            refreshExpressLoginCheckBox();
        };
        dialog.setDefaultAction(action);
        dialog.setMessage(R.string.EXPRESS_LOGIN_DISABLE_CONFIRMATION);
        dialog.setPositiveButton(L.getString(R.string.YES), action);
        dialog.setNegativeButton(L.getString(R.string.NO), null);
        return dialog;
    }


    /**
     * Needs a live activity from the provider, since all three dialogs are built from it before
     * the listener is attached. The listener always returns false, so a tap never flips the
     * checkbox itself. Its state is set by refreshExpressLoginCheckBox instead. Checking it opens
     * an activation dialog; unchecking opens the disable confirmation.
     */
    public void setupExpressLoginPreference() {
        m_expressLoginEnabledActivation = ReadOnlyAccessDialogFactory.createExpressLoginAdvEnabledDialog(m_provider.getActivity(),
                m_onReadOnlyKeyArrived);
        m_expressLoginDisabledActivation = ReadOnlyAccessDialogFactory.createExpressLoginAdvDisabledDialog(m_provider.getActivity());
        m_expressLoginDisable = createExpressLoginDisableConfirmationDialog();
        Preference pref = refreshExpressLoginCheckBox();
        if (pref != null) {
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                if (Boolean.TRUE.equals(newValue)) {
                    Integer state = BaseAppcompatConfigurationLogic.control().readOnlyAccessBackendState();
                    // The comparison uses equals on an Integer, so a null backend state falls
                    // through to the enabled-activation dialog, which is the one given
                    // m_onReadOnlyKeyArrived.
                    if (ReadOnlyAccessController.BACKEND_CAN_SEE.equals(state)) {
                        m_expressLoginDisabledActivation.showDialog();
                    } else {
                        m_expressLoginEnabledActivation.showDialog();
                    }
                } else if (Boolean.FALSE.equals(newValue)) {
                    m_expressLoginDisable.showDialog();
                }
                return false;
            });
        }
    }

    public SuppressibleDialog expressLoginDisable() {
        return m_expressLoginDisable;
    }

    public SuppressibleDialog expressLoginDisabledActivation() {
        return m_expressLoginDisabledActivation;
    }

    public SuppressibleDialog expressLoginEnabledActivation() {
        return m_expressLoginEnabledActivation;
    }
}
