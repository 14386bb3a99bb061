/*
 * Production login-options screen. It loads login_options_prod, checks and completes the farm
 * connection string, and requests misc URLs again when the farm changes. It also controls the
 * visibility of the third-party-login, environment and early-access entries. Tapping third-party
 * login shows a restart dialog. That dialog is created or recovered by tag in onViewCreated, which
 * runs after onCreatePreferences, and it is released in onDestroyView. Confirming restarts the
 * app, while Cancel or dismissing it undoes the toggle.
 */
package com.lannelor.activity.config;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.lannelor.handydsa.R;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.MiscUrlsProcessor;
import com.lannelor.shared.app.TwsUncaughtExceptionHandler;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.AlertDialogFragment;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import java.util.regex.Pattern;

public class ProdLoginOptionsFragment extends BasePreferenceFragment
{
    private static final String RESTART_APP_FRAGMENT_TAG = "restartAppFragmentTag";
    private static final Pattern farmPattern = Pattern.compile("^[a-zA-Z0-9-]+(@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-.]+)*(:[0-9]{1,5})?)?$");
    private AlertDialogFragment m_hsbcLoginRestartDialogFragment;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        Config config = Config.INSTANCE;
        // Writes the current value back so the key is stored before the screen reads it.
        config.allowHsbcLogin(config.allowHsbcLogin());

        addPreferencesFromResource(R.xml.login_options_prod);

        preferenceTitle("BUILD_ID", L.getWhiteLabeledString(R.string.IB_VERSION, "${companyName}"));
        Preference farmPref = findPreference("FARM");
        if (farmPref != null)
        {
            farmPref.setOnPreferenceChangeListener((preference, value) -> {
                String oldFarmName = Config.INSTANCE.farm();
                String newFarmName = (String)value;
                // When isNotNull rejects the value, it is accepted without checks.
                if (BaseUtils.isNotNull(newFarmName))
                {
                    if (farmPattern.matcher(newFarmName).matches())
                    {
                        // A name with a hyphen and no @ gets the fixed host and port appended. It
                        // is then stored through setText and the raw value is rejected by
                        // returning false. For example, "ab-1" is stored with the suffix appended,
                        // while "ab" is accepted as typed.
                        if (completeFarmName(newFarmName))
                        {
                            newFarmName += "@farmhost.example:4000";
                            ((EditTextPreference) preference).setText(newFarmName);
                            requestMiscUrlsIfNeeded(oldFarmName, newFarmName);
                            return false;
                        }
                        else
                        {
                            requestMiscUrlsIfNeeded(oldFarmName, newFarmName);
                            return true;
                        }
                    }
                    else
                    {
                        // Values that fail the pattern are rejected and the old value is kept.
                        Toast.makeText(getContext(), "Wrong connection string", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }

                return true;
            });
        }

        boolean useHsbcUi = AllowedFeatures.useHsbcUi();
        Preference prefHsbcLogin = findPreference("3RD_PARTY_LOGIN");
        if (prefHsbcLogin != null)
        {
            prefHsbcLogin.setVisible(useHsbcUi);
            if (useHsbcUi)
            {
                prefHsbcLogin.setOnPreferenceClickListener((preference) -> {
                    // The field is null until onViewCreated has run, or after onDestroyView, and
                    // in that case the click shows nothing.
                    AlertDialogFragment fragment = m_hsbcLoginRestartDialogFragment;

                    if (fragment != null)
                    {
                        fragment.show(getParentFragmentManager(), RESTART_APP_FRAGMENT_TAG);
                    }
                    return true;
                });
            }
        }

        Preference pref = findPreference("HSBC_ENVIRONMENT");
        if (pref != null)
        {
            pref.setVisible(useHsbcUi);
            // The summary is read from Config each time it is shown, rather than from the
            // preference's own value.
            pref.setSummaryProvider((summaryProvider) -> Config.INSTANCE.hsbcEnvironment());
        }

        pref = findPreference("EARLY_ACCESS_SECTION");
        if (pref != null)
        {
            pref.setVisible(AllowedFeatures.allowEarlyAcccessMutualFundExchange());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Reuses a dialog that is still registered under the tag, for example one restored after a
        // configuration change, so its listener is attached again below.
        Fragment fragment = getParentFragmentManager().findFragmentByTag(RESTART_APP_FRAGMENT_TAG);

        if (fragment instanceof AlertDialogFragment)
        {
            m_hsbcLoginRestartDialogFragment = (AlertDialogFragment)fragment;
        }
        else
        {
            Bundle args = AlertDialogFragment.createFragmentBundle(0,
                                                                   L.getWhiteLabeledString(R.string.RESTART_APP_ALERT_TITLE, "${mobileTws}"),
                                                                   L.getWhiteLabeledString(R.string.RESTART_APP_ALERT_MESSAGE, "${mobileTws}"), L.getString(R.string.RESTART), L.getString(R.string.CANCEL));

            AlertDialogFragment newFragment = new AlertDialogFragment();
            newFragment.setArguments(args);
            m_hsbcLoginRestartDialogFragment = newFragment;
        }

        m_hsbcLoginRestartDialogFragment.setOnAlertDialogFragmentListener(new AlertDialogFragment.IAlertDialogFragmentListener()
        {
            @Override
            public void onClick(int requestCode, DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        TwsUncaughtExceptionHandler.restartAppAndKill(true);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // The click has already toggled the checkbox, so turning it back undoes
                        // the change.
                        revertSetting();
                        break;

                    default:
                        logger().err("non supported: " + which);
                }
            }

            private void revertSetting()
            {
                Preference preference = findPreference("3RD_PARTY_LOGIN");
                if (preference instanceof TwoStatePreference)
                {
                    ((TwoStatePreference)preference).setChecked(!((TwoStatePreference)preference).isChecked());
                }
            }

            @Override
            public void onDismiss(int requestCode, DialogInterface dialog)
            {
            }

            @Override
            public void onCancel(int requestCode, DialogInterface dialog)
            {
                revertSetting();
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        // Releases the dialog reference so clicks after the view is gone do nothing.
        m_hsbcLoginRestartDialogFragment = null;
        super.onDestroyView();
    }

    private void requestMiscUrlsIfNeeded(String oldFarmName, String newFarmName)
    {
        // Requests URLs only when the farm really changed, posted to the UI thread with a delay of
        // 300.
        if (!BaseUtils.equals(oldFarmName, newFarmName))
        {
            BaseTwsPlatform.invokeInUIThread(() -> MiscUrlsProcessor.requestMiscUrls(null, true, null), 300);
        }
    }

    private boolean completeFarmName(String farmName)
    {
        // True for names with a hyphen and no @. For example, "ab-1" returns true, while "ab-1@h"
        // and "ab" return false.
        return farmName.contains("-") && !farmName.contains("@");
    }

    @Override public String loggerName()
    {
        return "ProdLoginOptionsFragment";
    }
}
