/*
 * Configures individual settings preferences that are reached through an
 * IAppCompatConfigurationProvider. Each setup method looks up a preference by key, then either
 * wires its listener or removes it from the screen when feature gating denies it. A method returns
 * quietly when its key is absent, except setupIncreaseContrast, which only removes. Listeners
 * fetch the activity from the provider when they run rather than caching it. The restart dialog
 * created by the language listener is held in m_needRestartDlg so that destroy() can dismiss it;
 * the owner calls destroy() when the screen is torn down.
 */
package com.lannelor.shared.activity.config;

import android.app.Activity;
import android.app.Dialog;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.auth.biometric.IbBiometricManager;
import com.lannelor.shared.auth.token.FingerprintAuthManager;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.component.IPrivacyModeHolder;
import com.lannelor.shared.ui.component.PrivacyModeTextView;

import control.AllowedFeatures;
import control.Control;

public abstract class BaseAppcompatConfigurationLogic {
    /**
     * Source of preference lookup, removal and the current activity for the setup methods and
     * their listeners; fixed at construction.
     */
    public final IAppCompatConfigurationProvider m_provider;
    /**
     * Restart dialog opened by the language listener, or null; reset by the callback handed to
     * LanguageManager or by destroy().
     */
    public LanguageManager.NeedRestartDialog m_needRestartDlg;

    public static Control control() {
        return Control.instance();
    }

    public BaseAppcompatConfigurationLogic(IAppCompatConfigurationProvider provider) {
        m_provider = provider;
    }

    public Dialog createReconnectSecurityInfoDialog(Activity activity) {
        return FingerprintAuthManager.createReconnectSecurityHelpDialog(activity);
    }

    public void setupPrivacyPreference() {
        // The cast requires PRIVACY_MODE to be a two-state preference; any other type throws
        // ClassCastException.
        TwoStatePreference preference = (TwoStatePreference) m_provider.findPreference("PRIVACY_MODE");
        if (preference == null)
            return;
        if (AllowedFeatures.s_allowPrivacyMode.simulated(true)) {
            preference.setChecked(Config.INSTANCE.privacyMode());
            // Flips the stored flag instead of reading newValue. It then pushes the new value to
            // the activity when that activity holds privacy mode, and sends PrivacyModeTextView's
            // broadcast; returning true lets the checkbox change.
            preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                Config config = Config.INSTANCE;
                config.privacyMode(!config.privacyMode());
                Activity activity = m_provider.getActivity();
                if (activity instanceof IPrivacyModeHolder) {
                    ((IPrivacyModeHolder) activity).privacyMode(Config.INSTANCE.privacyMode());
                }
                PrivacyModeTextView.sendBroadcast(m_provider.getActivity());
                return true;
            });
        } else
            m_provider.removePreference("PRIVACY_MODE");

    }

    public void setupPostOrderStatusScreen() {
        TwoStatePreference preference = (TwoStatePreference) m_provider.findPreference("POST_ORDER_STATUS_SCREEN");
        if (preference == null) return;
        // When post-trade experience is allowed, each toggle is reported to telemetry with its new
        // Boolean value; otherwise the row is removed.
        if (control().allowedFeatures().allowPostTradeExperience()) {
            preference.setOnPreferenceChangeListener((preference1, o) -> {
                control().getTelemetryManager().sendPostTradeVisibilityEvent(m_provider.getActivity(), (Boolean) o);
                return true;
            });
        } else {
            m_provider.removePreference("POST_ORDER_STATUS_SCREEN");
        }
    }

    public void setupIncreaseContrast() {
        if (AllowedFeatures.useHsbcUi()) {
            m_provider.removePreference("INCREASED_CONTRAST");
        }
    }

    /**
     * Lookup and removal go through the given provider, while the click listener reaches the
     * activity through m_provider.
     */
    public void setupReconnectPreference(IAppCompatConfigurationProvider provider) {
        Preference reconnectSecurity = provider.findPreference("RECONNECT_SECURITY");
        if (reconnectSecurity != null && allowReconnectSecurity()) {
            // Biometrics when a biometric method is available, PIN/pattern when only a device lock
            // or fingerprint check passes, otherwise none.
            reconnectSecurity.setSummary(IbBiometricManager.isLockOrFingerprintAvailable() ? (IbBiometricManager.biometricIsAvailable() ? R.string.BIOMETRICS : R.string.PIN_PATTERN)
                    : R.string.NONE);

            reconnectSecurity.setOnPreferenceClickListener((preference) -> {
                        // Opens managed dialog 129 on the provider's current activity; returning
                        // true marks the click as handled.
                        m_provider.getActivity().showDialog(129);
                        return true;
                    }
            );

        } else if (reconnectSecurity != null) {
            provider.removePreference("RECONNECT_SECURITY");
        }
    }

    /**
     * All three must hold: the client allows reconnect security, the user is not an applicant, and
     * security settings are not limited.
     */
    public static boolean allowReconnectSecurity() {
        return BaseClient.isReconnectSecurityAllowed() && !Control.instance().allowedFeatures().isApplicant() && !AllowedFeatures.limitedSecuritySettings();
    }

    public void setupLanguagePreference() {
        ListPreference languagePreference = (ListPreference) m_provider.findPreference("LANGUAGE");
        if (languagePreference != null) {
            if (!Config.INSTANCE.languageEnabled()) {
                m_provider.removePreference("LANGUAGE");
                return;
            }
            LanguageManager.setupPreference(languagePreference);
            // LanguageManager applies the choice and may return a restart dialog, which is kept
            // for destroy(); the lambda it receives sets the field back to null. Returning false
            // stops the preference framework from persisting newValue itself.
            languagePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                String lang = (String) newValue;
                m_needRestartDlg = LanguageManager.updateLanguageCompatAndShowRestartDialogIfNeeded(
                        lang, m_provider.getActivity(), languagePreference, () -> m_needRestartDlg = null);
                return false;
            });
        }
    }

    /**
     * Dismisses a pending restart dialog so it does not outlive the screen; a second call does
     * nothing because the field is nulled.
     */
    public void destroy() {
        if (m_needRestartDlg != null) {
            m_needRestartDlg.dismiss();
            m_needRestartDlg = null;
        }
    }
}
