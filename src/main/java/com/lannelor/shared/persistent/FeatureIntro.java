/*
 * Defines the feature-introduction popups as enum constants, each with a display priority and a
 * flag saying whether new users get it queued. Each constant overrides hooks that decide whether
 * it is currently eligible, build its Dialog or DialogFragment, give its dialog id and say whether
 * it waits out the 24-hour gap. Every constant also carries mutable state shared process-wide: a
 * State and a last-shown timestamp. These are written with encode and restored with init by
 * FeatureIntroStorage, which also picks the highest-priority pending intro. showLater and
 * markShown change the state and then persist the whole set through the factory's persistent
 * storage.
 */
package com.lannelor.shared.persistent;

import amc.connection.LoginParameters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.activity.crypto.CryptoIntroDialogFragment;
import com.lannelor.activity.crypto.CryptoPlusIntroDialogFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertsUtility;
import com.lannelor.shared.activity.login.ReadOnlyAccessDialogFactory;
import com.lannelor.shared.activity.mta.MtaInvitingDialog;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.ReadOnlyAccessController;
import com.lannelor.shared.auth.token.FingerprintAuthManager;
import com.lannelor.shared.chart.StudiesInvitingDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.FeatureIntroDialog;
import com.lannelor.shared.msg.FeatureIntroDialogFragment;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.ImpactQuickTourDialog;
import com.lannelor.shared.util.FAQUtils;

import control.AllowedFeatures;
import control.Control;
import control.LinksCache;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lang.CL;

import links.ILinksProcessor;
import links.LinkData;
import links.LinksDescriptor;

import login.UserCredentials;

import notify.ClientSettings;
import notify.StatusMessage;

import persistent.AbstractConfigMap;

import utils.S;

/**
 * Constants are declared in descending priority order (300 down to 50), so values() iteration
 * already matches the order getTopFeatureIntro sorts into.
 */
public enum FeatureIntro
{
    /**
     * Highest priority and not queued for new users. It becomes eligible whenever the stored P&L
     * time zone is anything other than the rolling one, and it skips the 24-hour wait.
     */
    DESUPPORT_FIXED_PNL_TIMEZONE(300, false)
    {
        @Override
        public boolean canBeShownInt()
        {
            // Comparing against the literal means a null stored time zone also counts as fixed, so
            // the intro stays eligible.
            return !"ROLLING_TIME_ZONE".equals(Config.INSTANCE.timezone());
        }

        @Override
        public Dialog getDialog(Activity activity)
        {
            // The dialog id given here must match getDialogId below, which returns the same 109.
            FeatureIntroDialog dialog = new FeatureIntroDialog(activity,
                109,
                false,
                false,
                L.getString(R.string.WARNING));

            dialog.setMessage(CL.applyWhiteLabeledTags(L.getString(R.string.PNL_TIMEZONE_FIXED_DESUPPORT), "${mobileTws}"));
            // The OK button has no listener of its own. The time-zone switch lives in the dismiss
            // listener, so it runs however the dialog is closed, including back-press.
            dialog.setPositiveButton(L.getString(R.string.OK), null);

            // on dismiss switch to the rolling time zone and report it to the server
            dialog.setOnDismissListener(d ->
            {
                // The local config is updated first and the server is then told the same setting.
                // After that, canBeShownInt returns false, so the intro cannot reappear.
                Config.INSTANCE.timezone("ROLLING_TIME_ZONE");

                ClientSettings clientSettings = new ClientSettings();
                // The value sent is the name of the device's default time zone, as formatted by
                // AlertsUtility, with the literal suffix "|r" appended.
                clientSettings.set("timezone",
                    AlertsUtility.getTimezoneName(TimeZone.getDefault(), true) + "|r");
                StatusMessage.createAndSendStatusMessage(clientSettings, null);
            });

            return dialog;
        }

        @Override
        public int getDialogId()
        {
            return 109;
        }

        @Override
        public boolean need24HourWait()
        {
            return false;
        }
    },

    /**
     * Queued for new users through showLater, since showForNewUser is true. It is never eligible
     * in white-labeled builds.
     */
    MOBILE_TOUR_VIDEO(250, true)
    {
        @Override
        public boolean canBeShownInt()
        {
            return !Control.whiteLabeled();
        }

        @Override
        public Dialog getDialog(Activity activity)
        {
            // Impact builds get their own quick-tour dialog; every other build gets the welcome
            // popup built below.
            return AllowedFeatures.impactBuild() ? new ImpactQuickTourDialog(activity) : createMobileTourDisclaimerDialog(activity);
        }

        private Dialog createMobileTourDisclaimerDialog(final Activity context)
        {
            // The applicant flag is read once when the popup is built, and only decides whether
            // the applicant section is made visible.
            final boolean applicant = Control.instance().allowedFeatures().isApplicant();
            Dialog dlg = new Dialog(context);
            dlg.setContentView(R.layout.welcome_popup);

            ((TextView) dlg.findViewById(R.id.access_hint_textview))
                .setText(Html.fromHtml(L.getString(R.string.WELCOME_POPUP_ACCESS_FEATURE_V3), Html.FROM_HTML_MODE_COMPACT));
            // Each link button starts an asynchronous link request and then dismisses the popup at
            // once, without waiting. The captured Activity is still used later for the failure
            // Toast.
            dlg.findViewById(R.id.intro_video).setOnClickListener(v ->
            {
                openWelcomeDialogLinks(context, LinksDescriptor.INTRO_VIDEO);
                dlg.dismiss();
            });
            dlg.findViewById(R.id.getting_started_faq).setOnClickListener(v ->
            {
                openWelcomeDialogLinks(context, LinksDescriptor.GETTING_STARTED_FAQ);
                dlg.dismiss();
            });
            dlg.findViewById(R.id.skip).setOnClickListener(v -> dlg.dismiss());
            ((TextView) dlg.findViewById(R.id.welcome_title)).setText(
                L.getWhiteLabeledString(R.string.WELCOME_POPUP_WELCOME, "${mobileTws}"));

            if (applicant)
            {
                dlg.findViewById(R.id.applicant_container).setVisibility(View.VISIBLE);
                Button completeApp = dlg.findViewById(R.id.complete_app);
                completeApp.setOnClickListener(v -> AssoAuthenticator.openCompleteApplicationSsoOrHttpsUrl(context));

                // Link callbacks hop to the UI thread before opening a URL or showing a Toast.
                dlg.findViewById(R.id.mkt_data_delayed)
                    .setOnClickListener(v -> LinksCache.instance().requestLinks("delayed_data_info",
                        new ILinksProcessor()
                        {
                            @Override
                            public void onLinks(Map map)
                            {
                                BaseTwsPlatform.invokeInUIThread(() ->
                                {
                                    // If the response holds no link for the key, nothing opens.
                                    // Unlike openWelcomeDialogLinks, this path shows no Toast in
                                    // that case.
                                    LinkData link = LinksCache.getSingleLinkFromCache("delayed_data_info", map);
                                    if (link != null)
                                    {
                                        BaseClient.instance().openUrl(link.url());
                                    }
                                });
                            }

                            @Override
                            public void fail(String s)
                            {
                                BaseTwsPlatform.invokeInUIThread(() ->
                                {
                                    S.err("Getting delayed data link failed due to " + s);
                                    Toast.makeText(context, L.getString(R.string.URL_OPEN_FAILED),
                                        Toast.LENGTH_LONG).show();
                                });
                            }
                        })
                    );
            }

            return dlg;
        }

        // Requests every link of the descriptor's link type. It then keeps the entry whose id maps
        // back to this same descriptor, because the response for a type is a list.
        private void openWelcomeDialogLinks(final Context context, final LinksDescriptor linksDescriptor)
        {
            String linkType = linksDescriptor.linkType().linkType();
            LinksCache.instance().requestLinks(linkType, new ILinksProcessor()
            {
                @Override
                public void onLinks(Map map)
                {
                    BaseTwsPlatform.invokeInUIThread(() ->
                    {
                        // The response map is keyed by the link-type string and holds a list of
                        // LinkData for that key.
                        List<LinkData> intLinks = (List<LinkData>)map.get(linkType);
                        if (!S.isNull(intLinks))
                        {
                            // If several entries map to the descriptor, findAny may return any one
                            // of them.
                            LinkData link = intLinks.stream()
                                .filter(l -> (LinksDescriptor.getByLinkKey(l.id()) == linksDescriptor))
                                .findAny()
                                .orElse(null);
                            if (link != null)
                            {
                                // The getting-started entry opens the in-app FAQ under a fixed
                                // topic key, with the link header passed along. Any other
                                // descriptor opens the link's URL.
                                if (linksDescriptor == LinksDescriptor.GETTING_STARTED_FAQ)
                                {
                                    FAQUtils.openFaq(context, "get_started_with_android", link.header(), true);
                                }
                                else
                                {
                                    BaseClient.instance().openUrl(link.url());
                                }
                                // Returning here skips the failure report below, which covers both
                                // an empty list and no matching entry.
                                return;
                            }
                        }
                        // linkProcessFailed logs the error and shows the Toast.
                        linkProcessFailed("Could not fetch link of type: " + linkType + ". Got empty link in response");
                    });
                }

                @Override
                public void fail(String reason)
                {
                    BaseTwsPlatform.invokeInUIThread(() ->
                    {
                        linkProcessFailed("Could not fetch link of type: " + linkType + ". Reason: " + reason);
                    });
                }

                // Shared by the empty-response path and the fail callback, so both log the reason
                // and show the same Toast.
                private void linkProcessFailed(String reason)
                {
                    S.err(".linkProcessFailed: " + reason);
                    Toast.makeText(context, L.getString(R.string.URL_OPEN_FAILED), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public int getDialogId()
        {
            return 96;
        }

        // checkUpgrade sets an INITIAL intro to TO_BE_SHOWN and then calls this hook. The hook
        // overrides that to SHOWN, so upgrading users never see the tour.
        @Override
        public void applyDefaultsForUpgradeUser()
        {
            state(State.STATE_SHOWN);
        }
    },

    /**
     * Queued for new users and exempt from the 24-hour wait. It is eligible only for a paid,
     * non-applicant user without limited security settings and with reconnect security allowed.
     */
    RECONNECT_SECURITY(230, true)
    {
        @Override
        public boolean canBeShownInt()
        {
            return !AllowedFeatures.limitedSecuritySettings()
                && BaseClient.instance().isPaidUser()
                && !Control.instance().allowedFeatures().isApplicant()
                && BaseClient.isReconnectSecurityAllowed();
        }

        @Override
        public Dialog getDialog(Activity activity)
        {
            return FingerprintAuthManager.createReconnectSecurityHelpDialog(activity);
        }

        @Override
        public int getDialogId()
        {
            return 129;
        }

        @Override
        public boolean need24HourWait()
        {
            return false;
        }
    },

    EASY_ACCESS_CAN_USE(201)
    {
        // Runs for new users after the optional queueing. It records the paid username as the
        // read-only user and, if read-only access is not yet allowed, requests an access key with
        // a null callback.
        @Override
        public void applyDefaultsForNewUserImpl()
        {
            String paidUsername = BaseClient.instance().paidUsername();
            Config.INSTANCE.readOnlyUser(paidUsername);

            if (!Control.instance().allowedFeatures().readOnlyAccess())
            {
                SharedFactory.getClient().requestReadOnlyAccessKey(null);
            }
        }

        @Override
        public boolean canBeShownInt()
        {
            Integer backendState =
                SharedFactory.getClient().readOnlyAccessController().readOnlyAccessBackendState();

            LoginParameters loginParameters = SharedFactory.getClient().loginParameters();
            boolean simulatedOnLiveCredentials = loginParameters != null &&
                UserCredentials.isSimulatedTradingLoginWithLiveUser(loginParameters.userCredentials());

            // Equality on the controller constant means a null backend state gives false. The ad
            // also stays hidden when remember-me is on or a simulated login uses live credentials.
            return ReadOnlyAccessController.BACKEND_CAN_USE.equals(backendState)
                && !Config.INSTANCE.readOnlyAccessLoginAdShown()
                && !Config.INSTANCE.remeberMe()
                && !simulatedOnLiveCredentials;
        }

        @Override
        public Dialog getDialog(Activity activity)
        {
            return ReadOnlyAccessDialogFactory.createExpressLoginAdvEnabledDialog(activity, null);
        }

        @Override
        public int getDialogId()
        {
            return 41;
        }
    },

    EASY_ACCESS_CAN_SEE(200)
    {
        @Override
        public boolean canBeShownInt()
        {
            Integer backendState =
                SharedFactory.getClient().readOnlyAccessController().readOnlyAccessBackendState();
            // Both read-only-access intros are gated by the same readOnlyAccessLoginAdShown flag;
            // they differ only in the backend state they require.
            return ReadOnlyAccessController.BACKEND_CAN_SEE.equals(backendState)
                && !Config.INSTANCE.readOnlyAccessLoginAdShown();
        }

        @Override
        public Dialog getDialog(Activity activity)
        {
            return ReadOnlyAccessDialogFactory.createExpressLoginAdvDisabledAdDialog(activity);
        }

        @Override
        public int getDialogId()
        {
            return 47;
        }
    },
    /**
     * Mutually exclusive with CRYPTO through allowCryptoPlus. Both constants supply a
     * FeatureIntroDialogFragment and keep the default null getDialog.
     */
    CRYPTO_PLUS(120)
    {
        @Override
        public boolean canBeShownInt()
        {
            return !AllowedFeatures.impactBuild() &&
                Control.instance().allowedFeatures().allowCrypto() &&
                Control.instance().allowedFeatures().allowCryptoPlus();
        }

        @Override
        public FeatureIntroDialogFragment getDialogFragment()
        {
            return new CryptoPlusIntroDialogFragment();
        }

        @Override
        public int getDialogId()
        {
            return 194;
        }
    },
    CRYPTO(110)
    {
        @Override
        public boolean canBeShownInt()
        {
            return !AllowedFeatures.impactBuild() &&
                Control.instance().allowedFeatures().allowCrypto() &&
                !Control.instance().allowedFeatures().allowCryptoPlus();
        }

        @Override
        public FeatureIntroDialogFragment getDialogFragment()
        {
            return new CryptoIntroDialogFragment();
        }

        @Override
        public int getDialogId()
        {
            return 188;
        }
    },
    /**
     * Same eligibility test as SYNC_WATCHLIST_REMIND. This one is not queued for new users; the
     * remind variant is.
     */
    SYNC_WATCHLIST_NEW_FEATURE(100)
    {
        @Override
        public boolean canBeShownInt()
        {
            Control control = Control.instance();
            return control.storageManager() != null &&
                UserPersistentStorage.instance() != null &&
                !control.allowedFeatures().allowCCPWatchlists();
        }

        @Override
        public Dialog getDialog(Activity activity)
        {
            // The id passed to the helper matches this constant's getDialogId (52); the remind
            // variant passes 51.
            return WatchlistSyncHelper.createWatchlistImportAndSyncDialog(activity, 52);
        }

        @Override
        public int getDialogId()
        {
            return 52;
        }
    },

    SYNC_WATCHLIST_REMIND(90, true)
    {
        @Override
        public boolean canBeShownInt()
        {
            Control control = Control.instance();
            return !control.allowedFeatures().allowCCPWatchlists() &&
                control.storageManager() != null && UserPersistentStorage.instance() != null;
        }

        @Override
        public Dialog getDialog(Activity activity)
        {
            return WatchlistSyncHelper.createWatchlistImportAndSyncDialog(activity, 51);
        }

        @Override
        public int getDialogId()
        {
            return 51;
        }
    },
    MTA(80)
    {
        @Override
        public boolean canBeShownInt()
        {
            return !AllowedFeatures.impactBuild() &&
                Control.instance().allowedFeatures().allowMobileTradingAssistant();
        }

        @Override
        public Dialog getDialog(Activity activity)
        {
            return new MtaInvitingDialog(activity);
        }

        @Override
        public int getDialogId()
        {
            return 55;
        }
    },
    TECHNICAL_INDICATORS(50)
    {
        @Override
        public boolean canBeShownInt()
        {
            return Control.instance().allowedFeatures().allowStudyConfig();
        }

        @Override
        public Dialog getDialog(Activity activity)
        {
            return new StudiesInvitingDialog(activity);
        }

        @Override
        public int getDialogId()
        {
            return 67;
        }
    };

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
     */
    private static final long IN_MILLIS_24_HOURS = 86400000;
    /**
     * Public because FeatureIntroStorage.decode reads this key to route a stored record back to
     * its constant.
     */
    public static final int NAME_KEY = 1;
    private static final int STATE_KEY = 2;
    private static final int SHOWN_TIME_KEY = 3;
    private final int m_priority;
    private final boolean m_showForNewUser;
    /**
     * Lives on the enum constant, so a single state exists per intro for the whole process. It
     * starts as STATE_INITIAL until init restores the saved value.
     */
    private State m_state;
    /**
     * Will be saved as time in millis.
     */
    private long m_lastShown;

    @SuppressWarnings("WeakerAccess")
    FeatureIntro(int priority)
    {
        this(priority, false);
    }

    FeatureIntro(int priority, boolean showForNewUser)
    {
        m_priority = priority;
        m_showForNewUser = showForNewUser;
        m_state = State.STATE_INITIAL;
    }

    /**
     * Called only by FeatureIntroStorage.decode, for records whose stored name matched this
     * constant. The state is looked up by its numeric code.
     */
    public void init(AbstractConfigMap dataMap)
    {
        m_state = State.getByKey(dataMap.getInt(STATE_KEY));
        m_lastShown = dataMap.getLong(SHOWN_TIME_KEY);
    }

    public void lastShown(long lastShown)
    {
        m_lastShown = lastShown;
    }

    /**
     * Writes the state code, the timestamp and the constant name into one map. The name lets
     * decode find the owning constant regardless of record order.
     */
    public String encode()
    {
        AbstractConfigMap map = new AbstractConfigMap();
        map.put(STATE_KEY, m_state.m_code);
        map.put(SHOWN_TIME_KEY, m_lastShown);
        map.put(NAME_KEY, name());
        return map.encode();
    }

    /**
     * Converts the stored time stamp to a date, or null if never shown.
     */
    private Date lastShownDate()
    {
        return (m_lastShown == 0) ? null : new Date(m_lastShown);
    }

    public boolean isShown()
    {
        return m_state == State.STATE_SHOWN;
    }


    @Override
    public String toString()
    {
        return "FeatureIntro[" + name() + ", prio=" + m_priority + ", state=" + m_state.name() + ", shown="
            + lastShownDate() + "]";
    }

    /**
     * Returns whether this FeatureIntro was shown less than 24 hours ago.
     */
    public boolean wasShownLessThan24hAgo()
    {
        // Example: a timestamp from 23 hours ago gives a difference of 82,800,000, which is below
        // 86,400,000, so the result is true. A zero timestamp always gives false.
        return m_lastShown != 0 && (System.currentTimeMillis() - m_lastShown) < IN_MILLIS_24_HOURS;
    }

    /**
     * Persists immediately, and saveFeatureIntro stores the whole set, not just this intro.
     */
    public void showLater()
    {
        state(State.STATE_TO_BE_SHOWN);
        SharedFactory.getPersistentStorage().saveFeatureIntro();
    }

    /**
     * Final so the queueing rule can't be bypassed. Queue first, then run the per-constant hook.
     * checkUpgrade sets SHOWN just before this, so intros with showForNewUser end up TO_BE_SHOWN
     * and the others stay SHOWN.
     */
    public final void applyDefaultsForNewUser()
    {
        if (m_showForNewUser)
        {
            showLater();
        }
        applyDefaultsForNewUserImpl();
    }

    public void markShown()
    {
        state(State.STATE_SHOWN);
        SharedFactory.getPersistentStorage().saveFeatureIntro();
    }

    /**
     * Adds a global rule on top of each constant's own test: nothing is eligible while the app
     * runs in email-verification startup mode.
     */
    public boolean canBeShown()
    {
        return canBeShownInt() && !AppStartupParamsMgr.isModeTurnOn(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION);
    }

    /**
     * Defaults for the hooks below: never eligible, no dialog, no fragment, dialog id 0, the
     * 24-hour wait required and no new-user or upgrade defaults. Constants override the ones they
     * need.
     */
    public boolean canBeShownInt()
    {
        return false;
    }

    public Dialog getDialog(Activity activity)
    {
        return null;
    }

    public FeatureIntroDialogFragment getDialogFragment()
    {
        return null;
    }

    public int getDialogId()
    {
        return 0;
    }

    /**
     * When true, getTopFeatureIntro withholds this intro if any intro was shown within the last 24
     * hours.
     */
    public boolean need24HourWait()
    {
        return true;
    }

    public void applyDefaultsForNewUserImpl()
    {
    }

    public void applyDefaultsForUpgradeUser()
    {
        // nothing, default impl
    }

    public int priority()
    {
        return m_priority;
    }

    /**
     * Clears the timestamp in memory only; a later save is needed to persist it.
     */
    public void resetLastShown()
    {
        m_lastShown = 0;
    }

    public State state()
    {
        return m_state;
    }

    /**
     * Does not persist; showLater, markShown and checkUpgrade save afterwards.
     */
    public void state(State state)
    {
        m_state = state;
    }

    /**
     * The numeric codes are what gets persisted, so changing them would misread stored states.
     */
    public enum State
    {
        STATE_INITIAL(0),
        STATE_TO_BE_SHOWN(1),
        STATE_SHOWN(2);

        private int m_code;

        State(int code)
        {
            m_code = code;
        }

        /**
         * Linear search over the three codes; an unknown code yields null.
         */
        public static State getByKey(int key)
        {
            for (State state : State.values())
            {
                if (state.m_code == key)
                {
                    return state;
                }
            }
            return null;
        }

        public boolean isShown()
        {
            return this == STATE_SHOWN;
        }
    }
}
