/*
 * Extended login-options screen: it first builds the production options from the parent class,
 * then writes the current config values back and appends the login_options entries to the same
 * screen. It sets up visibility and listeners for push, telemetry, key-app and dev-build entries.
 * The visibility of those entries depends on feature checks such as
 * PushRegistrationManager.isRaltaRaAllowedToStart and ADeviceInfo.isDailyOrDev. On stop it tells
 * the platform that the build id may have changed and switches web-view debugging.
 */
package com.lannelor.activity.config;

import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.lannelor.activity.base.PrivateHotKeyManager;
import com.lannelor.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import com.lannelor.handydsa.R;
import com.lannelor.push.PushRegistrationManager;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import utils.AutomationTestIds;
import utils.BaseDeviceInfo;
import utils.S;

public class LoginOptionsFragment extends ProdLoginOptionsFragment
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        super.onCreatePreferences(savedInstanceState, rootKey);

        // write the current values back so each key is stored
        Config config = Config.INSTANCE;
        // The SSL flag is written back from useSslInternal rather than from useSsl.
        config.useSsl(config.useSslInternal());
        config.resetQuotes(config.resetQuotes());
        config.isPublicNetwork(config.isPublicNetwork());
        config.aqaMode(config.aqaMode());
        config.isIbKeyQaMode(config.isIbKeyQaMode());
        config.useSecureConnect(config.useSecureConnect());
        config.raltaRaDebugInNotificationBar(config.raltaRaDebugInNotificationBar());
        config.raltaRaExtendedLog(config.raltaRaExtendedLog());
        config.hsbcEnvironment(config.hsbcEnvironment());

        String osAPIVer = Config.INSTANCE.osAPIVer();
        // Keeps any stored OS API version and fills in the device's own value only when none is
        // stored.
        Config.INSTANCE.osAPIVer(BaseUtils.isNotNull(osAPIVer) ? osAPIVer : BaseDeviceInfo.instance().osAPIVersion());



        // Added after super has loaded login_options_prod, so these entries follow the production
        // ones on the same screen.
        addPreferencesFromResource(R.xml.login_options);

        // The static flag is set on the first failure, so later creations of this screen skip the
        // hot-key setup instead of failing again.
        if (!BaseUIUtil.s_isPrivateHotKeyManagerInaccessible)
        {
            try
            {
                PrivateHotKeyManager.installPreferenceClickListener(findPreference("INVOKE_DEBUG_KEY"), getActivity());
            }
            catch (Exception e)
            {
                BaseUIUtil.s_isPrivateHotKeyManagerInaccessible = true;
                S.err("PrivateHotKeyManager access error: " + e, e);
            }
        }

        boolean isRaltaRa = PushRegistrationManager.isRaltaRaAllowedToStart();
        setPreferenceVisible("IB_PUSH_SECTION", isRaltaRa);

        // The push farm preference is expected in login_options, because it is used without a null
        // check.
        EditTextPreference raltaRaFarm = findPreference("IB_PUSH_SERVICE_FARM");
        raltaRaFarm.setVisible(isRaltaRa);
        raltaRaFarm.setSummary(Config.INSTANCE.raltaRaServiceFarm());
        // Mirrors the new value into the summary and returns true, so the new value is still
        // stored.
        raltaRaFarm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if (newValue != null)
                {
                    preference.setSummary(newValue.toString());
                }
                return true;
            }
        });

        setPreferenceVisible("IB_PUSH_TEST_CIPHER", isRaltaRa);
        setPreferenceVisible("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", isRaltaRa);
        setPreferenceVisible("IB_PUSH_EXTENDED_LOG", isRaltaRa);

        setPreferenceVisible("USE_NEAREST_SERVER", BaseClient.canDisableRedirect());
        setPreferenceVisible("USE_NS_SECURE_CONNECT", BaseClient.canChangeSecureConnect());

        Preference enableTelemetryPreference = findPreference("ENABLE_TELEMETRY");

        // The checkbox shows the telemetry manager's current state rather than the stored
        // preference value, and changes are passed straight to the manager.
        if (enableTelemetryPreference instanceof CheckBoxPreference)
        {
            ((CheckBoxPreference) enableTelemetryPreference).setChecked(Control.instance().getTelemetryManager().enabled());

            enableTelemetryPreference.setOnPreferenceChangeListener((preference, newValue) -> {
               if (newValue instanceof Boolean)
               {
                   Control.instance().getTelemetryManager().enabled((boolean) newValue);
               }

               return true;
           });
        }

        // On daily or dev builds, key-app tags in the titles are replaced. On other builds the
        // section and both of its entries are removed from the screen.
        if (ADeviceInfo.isDailyOrDev())
        {
            applyWhiteLabeledPreference("IB_KEY_QA_MODE", "${keyApp}");

            Preference ibKeyRecoveryPreference = findPreference("IB_KEY_RECOVERY");
            applyWhiteLabeledPreference(ibKeyRecoveryPreference, "${keyApp}");

            ibKeyRecoveryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // The options activity is finished before the recovery activity is started
                    // from the preference's context.
                    getActivity().finish();
                    IbKeyRecoveryActivity.startIbKeyRecoveryActivity(preference.getContext(), false);
                    return true;
                }
            });
        }
        else
        {
            removePreference("IB_KEY_SECTION");
            removePreference("IB_KEY_QA_MODE");
            removePreference("IB_KEY_RECOVERY");
        }

        Preference preference = findPreference("DEV_BUILD");

        if (preference != null)
        {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    Toast.makeText(getActivity(), "This option changed by the secret key", Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();

        BaseTwsPlatform.buildIdMightChanged();

        AutomationTestIds.switchWebViewDebug();
    }
}
