/*
 * Tracks which special startup mode, if any, the app was opened in from a URI and its parameter
 * map, and runs that mode's action once the app is ready. appOpenParams(Uri, Map) picks the first
 * matching StartupMode. Under one lock it stores the URI, a copy of the params and the mode in the
 * shared singleton, then calls the mode's set hook. Callers then invoke proceedInMode, which runs
 * a mode's own action at most once until the mode is reset. resetMode clears the stored state,
 * calls the mode's reset hook and broadcasts the removed mode's name locally.
 */
package com.lannelor.shared.app;

import AlvoVik.IBKey;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.ibkey.DirectDebitNotificationBottomSheetDialogFragment;
import com.lannelor.ibkey.DirectDebitNotificationType;
import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.ConfigMigrationState;
import com.lannelor.shared.activity.root.IRootContainer;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.orderstrades.ITransactionsContainer;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.util.OrdersTradesIntentBuilder;
import com.connection.util.BaseError;
import com.connection.util.BaseUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyRecoveryMigrateManager;

import control.AllowedFeatures;
import control.Control;
import control.LogoutState;
import control.ServerErrorReason;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ssoserver.SsoAction;

import utils.BaseLinkUtil;
import utils.NamedLogger;
import utils.S;

/**
 * The static helpers below read and write the fields of s_instance, so the startup state is shared
 * app-wide.
 */
public class AppStartupParamsMgr
{

    public static final AppStartupParamsMgr s_instance = new AppStartupParamsMgr();
    public static final NamedLogger m_logger = new NamedLogger("AppStartupParamsMgr");

    /**
     * Lock taken by appOpenParams and resetMode so that params, action and mode are replaced or
     * cleared together; proceedInMode does not take it.
     */
    public static final Object s_modeChangeSemaphore = new Object();

    /**
     * Raw map holding a copy of the last params given to appOpenParams; resetMode empties it in
     * place rather than replacing it, so a reference obtained from appOpenParams() turns empty
     * after a reset.
     */
    public Map m_appOpenParams = new HashMap();
    /**
     * Original uri passed into
     *
     * @see #appOpenParams(Uri, Map)
     */
    @Nullable
    public Uri m_action = null;
    /**
     * Mode chosen by the last appOpenParams call, or null when none matched or after resetMode.
     */
    public StartupMode m_currentMode;
    /**
     * Last mode whose proceedInMode ran; proceedInMode compares against it to drop a second run of
     * the same mode, and resetMode sets it back to null.
     */
    public AtomicReference<StartupMode> m_modeInProgress = new AtomicReference<StartupMode>(null);

    /**
     * Returned by loginMode() of a mode; only LOGIN_REQUIRED makes liveModeRequire and
     * rwModeRequire true.
     */
    public static enum LoginMode
    {
        LOGIN_REQUIRED,
        NO_LOGIN_REQUIRED,
        NO_LOGIN_REQUIRED_DROP_TO_WELCOME
    }

    /**
     * Each constant decides from the URI and params whether it applies (isModeOn) and what to do
     * once the app proceeds (proceedInModeImpl); the other methods are per-mode switches for the
     * login screen and reset behaviour, with defaults after the constants.
     */
    public static enum StartupMode
    {
        /**
         * Chosen when direct=email_verification and AllowedFeatures.impactBuild() holds; set and
         * reset toggle the complete-application dialog flag on Control for as long as the mode is
         * current.
         */
        EMAIL_VERIFICATION {
            @Override
            public String loginHint() {
                return L.getString(R.string.LOGIN_IN_MODE_HINT);
            }

            @Override
            public String loginHint2() {
                return L.getString(R.string.LOGIN_EMAIL_VERIFY_HINT2);
            }

            @Override
            public boolean isAvailable() {
                return AllowedFeatures.impactBuild();
            }

            @Override
            public boolean isModeOn(Uri a, Map<String, String> o) {
                return super.isModeOn(a, o) && BaseUtils.equals(getDirectValue(o), "email_verification");
            }

            @Override
            public void set() {
                Control.instance().isCompleteApplicationDialogShown(true);
            }

            @Override
            public void reset() {
                Control.instance().isCompleteApplicationDialogShown(false);
            }

            @Nullable
            @Override
            public LogoutState logoutState() {
                return LogoutState.EMAIL_VERIFICATION_STARTUP_MODE;
            }

            @Override
            public void proceedInModeImpl(Activity a, Runnable r, Bundle opts) {
                // Works on a copy so removing "direct" leaves the stored params untouched; every
                // other key goes to the SSO action as extra params. Example:
                // {direct=email_verification, a=1} gives extra params {a=1}.
                Map params = new HashMap(AppStartupParamsMgr.instance().appOpenParams());
                params.remove("direct");

                // Copies the shared SsoAction constant before adding extra params to it.
                SsoAction ssoAction = SsoAction.EMAIL_VERIFICATION.copy();
                ssoAction.extraParams(params);
                AssoAuthenticator.openBrowser(a, ssoAction);
            }
        },
        /**
         * Chosen when direct=deposit_funds; available in every build.
         */
        DEPOSIT_FUNDS {
            @Override
            public String loginHint() {
                return L.getString(R.string.LOGIN_DEPOSIT_FUNDS_HINT2);
            }

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public boolean isModeOn(Uri a, Map<String, String> o) {
                return super.isModeOn(a, o) && BaseUtils.equals(getDirectValue(o), "deposit_funds");
            }

            @Nullable
            @Override
            public LogoutState logoutState() {
                return LogoutState.DEPOSIT_FUNDS_STARTUP_MODE;
            }

            @Override
            public void proceedInModeImpl(Activity a, Runnable r, Bundle opts) {
                AssoAuthenticator.requestUrlViaLinksAndProcess(a, "account_deposit");
                Analytics.logEventIfNeeded(Analytics.Event.DEEP_LINK_DEPOSIT_FUNDS);
            }
        },
        /**
         * mode() skips this constant, so appOpenParams never selects it; it shares
         * FINISH_APPLICATION's logout state but leaves the login screen unchanged.
         */
        FINISH_APPLICATION_NO_SPECIAL_HINTS {
            @Override
            public boolean isAvailable() {
                return true;
            }

            @Nullable
            @Override
            public LogoutState logoutState() {
                return StartupMode.FINISH_APPLICATION.logoutState();
            }

            @Override
            public boolean customizeLoginScreen() {
                return false;
            }

            @Override
            public void proceedInModeImpl(Activity a, Runnable r, Bundle opts) {
                // Sets the dialog flag, then runs FINISH_APPLICATION's guarded proceed, which
                // marks FINISH_APPLICATION as in progress; the resetMode call afterwards clears
                // whatever mode is current and sets the in-progress marker back to null.
                Control.instance().isCompleteApplicationDialogShown(true);
                FINISH_APPLICATION.proceedInMode(a, r);
                resetMode();
            }

            @Override
            public boolean resetOnCommonWebappContainerClose() {
                return false;
            }
        },
        FINISH_APPLICATION {
            @Override
            public String loginHint() {
                return L.getString(R.string.LOGIN_IN_MODE_HINT);
            }

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public boolean isModeOn(Uri a, Map<String, String> o) {
                return super.isModeOn(a, o) && BaseUtils.equals(getDirectValue(o), "finish_application");
            }

            @Nullable
            @Override
            public LogoutState logoutState() {
                return LogoutState.FINISH_APP_STARTUP_MODE;
            }

            @Override
            public void proceedInModeImpl(Activity a, Runnable r, Bundle opts) {
                AssoAuthenticator.openCompleteApplicationSsoOrHttpsUrl(a);
                Analytics.logEventIfNeeded(Analytics.Event.DEEP_LINK_FINISH_APPLICATION);
            }
        },
        /**
         * Matches whenever the params contain the key "otherSSOAction", whatever its value. The
         * SsoAction to open is not taken from the params; it must be stored with setSsoAction
         * beforehand and stays in this constant's own field until reset.
         */
        OTHER_SSO_ACTION {
            private SsoAction m_ssoAction;

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public boolean isModeOn(Uri a, Map<String, String> o) {
                return super.isModeOn(a, o) && o.containsKey("otherSSOAction");
            }

            @Override
            public LogoutState logoutState() {
                return LogoutState.OTHER_SSO_ACTION_STARTUP_MODE;
            }

            @Override
            public void proceedInModeImpl(Activity a, Runnable r, Bundle opts) {
                // Reads the field once into a local so the check and the call use the same value;
                // when nothing was stored, only an error is logged and no browser opens.
                SsoAction ssoAction = m_ssoAction;
                if (ssoAction != null) {
                    AssoAuthenticator.openBrowser(a, ssoAction);
                } else {
                    m_logger.err("AppStartupParamsMgr.OTHER_SSO_ACTION.proceedInMode SSO action is null");
                }
            }

            @Override
            public void reset() {
                m_ssoAction = null;
            }

            @Override
            public void setSsoAction(SsoAction ssoAction) {
                m_ssoAction = ssoAction;
            }

            @Override
            public String loginHint() {
                return L.getString(R.string.COMMON_LOGIN_HINT);
            }

            @Override
            public String loginHint2() {
                return L.getString(R.string.IMPACT_LOGIN_DESCRIPTION);
            }
        },
        /**
         * Chosen when direct=option_expiration in builds where impactBuild() holds; proceeding
         * starts the activity supplied by the class provider.
         */
        OPTION_EXPIRATION {
            @Override
            public String loginHint() {
                return L.getString(R.string.LOGIN_IN_TO_SEE_OPTIONS);
            }

            @Override
            public boolean isAvailable() {
                return AllowedFeatures.impactBuild();
            }

            @Override
            public boolean isModeOn(Uri a, Map<String, String> o) {
                return super.isModeOn(a, o) && BaseUtils.equals(getDirectValue(o), "option_expiration");
            }

            @Nullable
            @Override
            public LogoutState logoutState() {
                return LogoutState.OPTION_EXPIRATION_STARTUP_MODE;
            }

            @Override
            public void proceedInModeImpl(Activity a, Runnable r, Bundle opts) {
                final Intent intent = new Intent(a, SharedFactory.getClassProvider().getImpactOptionExpirationActivity());
                a.startActivity(intent);
            }
        },
        /**
         * Available only when isPromoNotificationAllowed(null) passes; with a null user name its
         * per-check warnings stay silent. Needs no login and matches on the key "pushPromoAction".
         */
        PROMOTION_NOTIFICATION {
            @Override
            public boolean isAvailable() {
                return AppStartupParamsMgr.isPromoNotificationAllowed(null);
            }


            @Override
            public LoginMode loginMode() {
                return LoginMode.NO_LOGIN_REQUIRED_DROP_TO_WELCOME;
            }

            @Override
            public boolean resetOnCommonWebappContainerClose() {
                return false;
            }

            @Override
            public boolean isModeOn(Uri a, Map<String, String> o) {
                return super.isModeOn(a, o) && o.containsKey("pushPromoAction");
            }

            @Nullable
            @Override
            public LogoutState logoutState() {
                return LogoutState.PROMOTION_NOTIFICATION;
            }

            @Override
            public void proceedInModeImpl(Activity a, Runnable r, Bundle opts) {
                //NOTE: OK to use appOpenParams directly, since mode + params set together as one atomic operation
                AppStartupParamsMgr instance = AppStartupParamsMgr.instance();
                // The params are read before resetMode below empties the shared map; afterwards
                // they would be gone.
                Map params = instance.appOpenParams();
                String pushType = (String) params.get("push_type");
                String campaignType = (String) params.get("campaign_params");
                m_logger.log(this + "->proceedInMode-> promotionType=" + pushType + ";promotionParams=" + campaignType, true);

                // The caller's runnable runs before the mode is reset, so it still sees this mode
                // as current.
                if (r != null) {
                    r.run();
                }

                Analytics.logEventIfNeeded(Analytics.Event.PROMOTION_NOTIFICATION_TAPPED);
                resetMode();
            }
        },
        /**
         * Matches on the key "pushFyiAction"; auto-login is allowed and it has no logout state, so
         * onLogout resets it for any non-null logout state.
         */
        FYI_NOTIFICATION {
            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public boolean isModeOn(Uri a, Map<String, String> o) {
                return super.isModeOn(a, o) && o.containsKey("pushFyiAction");
            }

            @Override
            public boolean autoLoginAllowed() {
                return true;
            }

            @Nullable
            @Override
            public LogoutState logoutState() {
                return null;
            }

            @Override
            public void proceedInModeImpl(Activity a, Runnable r, Bundle opts) {
                //NOTE: OK to use appOpenParams directly, since mode + params set together as one atomic operation
                AppStartupParamsMgr instance = AppStartupParamsMgr.instance();
                Map params = instance.appOpenParams();
                // The log id travels under the same key from the stored params into the new
                // activity's extras; when absent, a null extra is put.
                String fyiLogId = (String) params.get("com.lannelor.fyi.log_id");

                m_logger.log(this + "->proceedInMode-> FYI_NOTIFICATION, fyiLogId = " + fyiLogId);

                Intent fyiIntent = new Intent(a, SharedFactory.getClassProvider().getFyiActivity());
                fyiIntent.putExtra("com.lannelor.fyi.log_id", fyiLogId);
                a.startActivity(fyiIntent);

                resetMode();
            }
        },
        /**
         * Requires the feature flag and a non-null "tk" param, which is read later through
         * dhAuthorizationCode(). Proceeding does nothing, so the mode stays current until reset,
         * and logoutOnDuplicateRun is true only here.
         */
        DH_AUTHENTICATION {
            @Override
            public boolean isAvailable() {
                return AllowedFeatures.zenithAuthRequired();
            }

            @Override
            public boolean isModeOn(Uri a, Map<String, String> o) {
                return super.isModeOn(a, o) && o.containsKey("tk") && BaseUtils.isNotNull(o.get("tk"));
            }

            @Override
            public boolean logoutOnDuplicateRun() {
                return true;
            }

            @Override
            public boolean customizeLoginScreen() {
                return false;
            }

            @Nullable
            @Override
            public LogoutState logoutState() {
                return null;
            }

            @Override
            public void proceedInModeImpl(Activity a, Runnable r, Bundle opts) {
            }
        },
        /**
         * Matches a URI whose path is "/ibkr/ibkey/dd" (deep link) or whose scheme passes
         * BaseLinkUtil.isTwsLink with host plus path equal to "ibkey/dd" (push). It needs no login
         * and can show its own in-app bottom sheet instead of opening the page directly.
         */
        DIRECT_DEBIT {
            @Override
            public boolean isAvailable() {
                return AllowedFeatures.allowIbKeyBanking();
            }

            @Override
            public boolean showInAppNotification(Activity startupActivity, Uri action) {
                if (AllowedFeatures.allowIbKeyDirectDebit(IbKeyBaseTransactionModel.moreLogs(), new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance()))) {
                    if (isPushNotification(action) && startupActivity instanceof FragmentActivity) {
                        FragmentManager fragmentManager = ((FragmentActivity) startupActivity).getSupportFragmentManager();
                        // Dismisses bottom sheets already on screen so the new one is not stacked
                        // on them.
                        closeBottomSheetsIfNeeded(fragmentManager);
                        DirectDebitNotificationBottomSheetDialogFragment.show(fragmentManager, DirectDebitNotificationType.REVIEW_DIRECT_DEBITS, action);
                        return true;
                    }
                    return false;
                } else {
                    showDdNotAvailableSnackbar(startupActivity);
                    return true;
                }
            }

            @Override
            public LoginMode loginMode() {
                return LoginMode.NO_LOGIN_REQUIRED;
            }

            @Override
            public boolean isModeOn(Uri action, Map<String, String> appOpenParams) {
                return super.isModeOn(action, appOpenParams) && (isDeepLink(action) || isPushNotification(action));
            }

            @Nullable
            @Override
            public LogoutState logoutState() {
                return null;
            }

            @Override
            public boolean handlesInAppNotification() {
                return true;
            }

            @Override
            public boolean loginModeChooserEnabled() {
                return true;
            }

            // Opens the direct debits page in the root container, the transactions container or a new activity
            private void openDdScreen(Activity startupActivity) {
                // Three outcomes. Logged in with a root container whose bottom navigation has
                // transactions switches the root page. Logged in inside a transactions container
                // reconfigures it. Every other case starts the intent as a new activity, and a
                // logged-out user always gets the intent from createDdStartIntent.
                boolean isToOpenInRoot = false;
                boolean isLoggedInAndTransactionsSubTabAvailable = false;
                boolean isLoggedIn = Control.instance().isLoggedIn();
                IUserPersistentStorage storage = UserPersistentStorage.instance();
                Intent intent;
                if (isLoggedIn) {
                    if (startupActivity instanceof IRootContainer) {
                        // A null storage counts as no transactions tab, so the page then opens as
                        // a separate activity.
                        isToOpenInRoot = storage != null && storage.bottomNavMenuHasTransactions();
                    } else if (startupActivity instanceof ITransactionsContainer) {
                        isLoggedInAndTransactionsSubTabAvailable = true;
                    }
                    intent = new OrdersTradesIntentBuilder(OrdersTradesPageType.DIRECT_DEBITS)
                            .openInRoot(isToOpenInRoot)
                            .transparent(false)
                            .build(startupActivity);
                } else {
                    intent = SharedFactory.getIbKeyHelper().createDdStartIntent(startupActivity);
                }

                if (isToOpenInRoot) {
                    ((IRootContainer) startupActivity).switchPage(SharedFactory.getClassProvider().getOrdersTradesFragment(), intent.getExtras());
                } else {
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(SharedFactory.getTwsApp().instance().getApplicationContext());
                    // The invalidate broadcast is sent only on the non-root paths, before
                    // reconfiguring or starting the activity.
                    Intent invalidateTransactionsPagesIntent = new Intent("INVALIDATE_IBKEY_PAGES");
                    localBroadcastManager.sendBroadcast(invalidateTransactionsPagesIntent);
                    if (isLoggedInAndTransactionsSubTabAvailable) {
                        ((ITransactionsContainer) startupActivity).onReconfigure(intent);
                    } else {
                        startupActivity.startActivity(intent);
                    }
                }
            }

            @Override
            public void proceedInModeImpl(Activity startupActivity, Runnable onProceedTaskCompleted, Bundle transactionsMetadata) {
                // The URI comes from the bundle when given, else from the stored action; it must
                // be read before the resetMode below, which sets m_action to null.
                Uri action = null;
                boolean isFromInAppNotification = false;
                if (transactionsMetadata != null) {
                    // The typed getParcelable overload exists only from API 33; older versions use
                    // the untyped one with a cast.
                    if (Build.VERSION.SDK_INT >= 33) {
                        action = transactionsMetadata.getParcelable("uri", Uri.class);
                    } else {
                        action = (Uri) transactionsMetadata.getParcelable("uri");
                    }
                    isFromInAppNotification = transactionsMetadata.getBoolean("fromInAppNotification");
                }
                if (action == null) {
                    action = AppStartupParamsMgr.instance().m_action;
                }

                // Resetting before the page opens clears the in-progress marker and stored params,
                // so a later link for this same mode is not dropped by proceedInMode.
                AppStartupParamsMgr.resetMode();

                // From the in-app notification itself, showInAppNotification is skipped by
                // short-circuit and the page opens; otherwise the page opens only if no sheet or
                // snackbar was shown.
                if (isFromInAppNotification || !showInAppNotification(startupActivity, action)) {
                    openDdScreen(startupActivity);
                }

                if (action != null) {
                    // A URI matching both patterns is reported as a link, since isDeepLink is
                    // checked first; one matching neither is only logged.
                    final Analytics.Event ddEvent = isDeepLink(action) ? Analytics.Event.DD_LINK : (isPushNotification(action) ? Analytics.Event.DD_PUSH : null);
                    if (ddEvent != null) {
                        Analytics.logEvent(ddEvent, Boolean.toString(true));
                    } else {
                        m_logger.err(String.format(".DIRECT_DEBIT.proceedInMode: can't report event. This is unpredictable. Debug info: [isDeepLink = %s, isPushNotification = %s]", isDeepLink(action), isPushNotification(action)));
                    }
                } else {
                    m_logger.err(".DIRECT_DEBIT.proceedInMode: can't report event. Action in null");
                }
            }


            private void showDdNotAvailableSnackbar(Activity activity) {
                // Activated users get a plain not-available message; others also get an action
                // that starts registration, passing the config's UUID-changed flag and whether
                // recovery is possible.
                final var isIbKeyActivated = IbKeyBaseTransactionModel.isIbKeyActivated();
                var msg = isIbKeyActivated ? L.getString(R.string.IBKEY_DIRECTDEBIT_DEEPLINK_DD_NOTAVAILABLE)
                        : L.getWhiteLabeledString(R.string.IBKEY_DIRECTDEBIT_DEEPLINK_IBKEY_NOTACTIVATED_2, "${keyApp}");
                // An activity that is not an ISharedBaseActivity throws ClassCastException at the
                // cast, and one may return a null view; both cases fall back to a long Toast with
                // the same message.
                try {
                    View snackBarTarget = ((ISharedBaseActivity) activity).snackBarView();
                    if (snackBarTarget != null) {
                        Snackbar snackBar = Snackbar.make(snackBarTarget, msg, Snackbar.LENGTH_LONG);
                        if (!isIbKeyActivated) {
                            snackBar.setAction(L.getWhiteLabeledString(R.string.NAVMENU_TWOFACTOR_ACTION_ACTIVATE, "${keyApp}"), view -> {
                                SharedFactory.getIbKeyHelper().startIbKeyRegistration(view.getContext(), Config.INSTANCE.isUuidChanged(), IbKeyRecoveryMigrateManager.isRecoveryPossible());
                            });
                        }
                        snackBar.show();
                    } else {
                        m_logger.err(".proceedInMode(...) - Activity doesn't provide View for Snackbar. Falling back to Toast.");
                        showToast(activity, msg);
                    }
                } catch (ClassCastException e) {
                    m_logger.err(".proceedInMode(...) - Activity doesn't provide View for Snackbar. Falling back to Toast.");
                    showToast(activity, msg);
                }
            }

            private void showToast(Context context, String text) {
                Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                toast.show();
            }


            private void closeBottomSheetsIfNeeded(FragmentManager fragmentManager) {
                // Dismisses every BottomSheetDialogFragment currently held by this manager,
                // whatever it shows; other fragments stay.
                fragmentManager.getFragments()
                        .stream()
                        .filter(fragment -> fragment instanceof BottomSheetDialogFragment)
                        .forEach(bottomSheetFragment -> ((BottomSheetDialogFragment) bottomSheetFragment).dismiss());
            }

            private boolean isPushNotification(Uri action) {
                // Compares host and path joined, so host "ibkey" with path "/dd" matches; a null
                // URI never matches.
                return action != null && BaseLinkUtil.isTwsLink(action.getScheme()) && "ibkey/dd".equals(action.getHost() + action.getPath());
            }

            private boolean isDeepLink(Uri action) {
                // Only the path is checked; scheme and host may be anything.
                return action != null && "/ibkr/ibkey/dd".equals(action.getPath());
            }
        };

        /**
         * Default match is availability alone; each constant calls super first, so an unavailable
         * mode never matches.
         */
        public boolean isModeOn(Uri action, Map<String, String> appOpenParams) {
            return isAvailable();
        }

        public final void proceedInMode(Activity a, Bundle opts) {
            proceedInMode(a, null, opts);
        }

        public final void proceedInMode(Activity a, Runnable onProceedTaskCompleted) {
            proceedInMode(a, onProceedTaskCompleted, null);
        }

        public final void proceedInMode(Activity a) {
            proceedInMode(a, null, null);
        }

        /**
         * Every overload ends here, passing null for the missing runnable or bundle.
         */
        public final void proceedInMode(Activity a, Runnable onProceedTaskCompleted, Bundle opts) {
            // proceed only if this mode is not already in progress
            if (AppStartupParamsMgr.instance().m_modeInProgress.getAndSet(this) != this) {
                proceedInModeImpl(a, onProceedTaskCompleted, opts);
            }
        }

        public boolean autoLoginAllowed() {
            return false;
        }

        public boolean loginModeChooserEnabled() {
            return false;
        }

        public boolean restartLoginActivity() {
            return true;
        }

        public boolean customizeLoginScreen() {
            return true;
        }

        public boolean resetOnCommonWebappContainerClose() {
            return true;
        }

        public boolean showInAppNotification(Activity startupActivity, Uri action) {
            return false;
        }

        public boolean handlesInAppNotification() {
            return false;
        }

        public boolean logoutOnDuplicateRun() {
            return false;
        }

        public boolean showLoginLabel() {
            return false;
        }

        public boolean showLoginDescription() {
            return false;
        }

        public abstract boolean isAvailable();

        public LoginMode loginMode() {
            return LoginMode.LOGIN_REQUIRED;
        }

        /**
         * With the default LOGIN_REQUIRED both live and read-write mode are required;
         * PROMOTION_NOTIFICATION and DIRECT_DEBIT override loginMode and so require neither.
         */
        public boolean liveModeRequire() {
            return loginMode() == LoginMode.LOGIN_REQUIRED;
        }

        public boolean rwModeRequire() {
            return loginMode() == LoginMode.LOGIN_REQUIRED;
        }

        public String loginHint() {
            return null;
        }

        /**
         * Can be used to display another line of hint inside login screen.
         */
        public String loginHint2() {
            return null;
        }

        /**
         * A null error gives the generic failure text, an error for which
         * ServerErrorReason.isProdPaperInvalidLogin holds gives the startup-mode text, and any
         * other error gives its own text.
         */
        public String loginErrorMsg(BaseError errOrNull) {
            String errText;
            if (errOrNull == null) {
                errText = L.getString(R.string.LOGIN_FAILED);
            } else if (ServerErrorReason.isProdPaperInvalidLogin(errOrNull)) {
                errText = L.getString(R.string.LIVE_LOGIN_ERROR_IN_STARTUP_MODE);
            } else {
                errText = errOrNull.text();
            }
            return errText;
        }

        public boolean userNameRelatedError(BaseError errOrNull) {
            return ServerErrorReason.isProdPaperInvalidLogin(errOrNull);
        }

        /**
         * Called by appOpenParams under the lock when the mode becomes current; reset is its
         * counterpart, called by resetMode.
         */
        public void set() {

        }

        public void reset() {};

        public void setSsoAction(SsoAction ssoAction) {
            //empty by default
        }

        public abstract void proceedInModeImpl(Activity a, Runnable onProceedTaskCompleted, @Nullable Bundle opts);

        @Nullable
        public abstract LogoutState logoutState();

        /**
         * Returns null when the "direct" key is absent.
         */
        public String getDirectValue(Map<String, String> appOpenParams) {
            return appOpenParams.get("direct");
        }

        /**
         * Returns the first constant in declaration order whose isModeOn holds, or null.
         * FINISH_APPLICATION_NO_SPECIAL_HINTS must be skipped: it keeps the default isModeOn,
         * which is its isAvailable() and always true, so it would match every input reaching it.
         * Example: {direct=finish_application} fails the earlier checks, skips that constant and
         * matches FINISH_APPLICATION.
         */
        public static StartupMode mode(Uri a, Map<String, String> o) {
            for (StartupMode mode : values()) {
                if (mode == FINISH_APPLICATION_NO_SPECIAL_HINTS) {
                    continue; //special case of FINISH_APPLICATION
                }
                if (mode.isModeOn(a, o)) {
                    return mode;
                }
            }

            return null;
        }
    }

    public AppStartupParamsMgr() {
        super();
    }

    /**
     * Returns the live map, not a copy; resetMode empties it.
     */
    public Map appOpenParams() {
        return m_appOpenParams;
    }

    public boolean isImpactMailVerificationOn() {
        return isModeTurnOn(StartupMode.EMAIL_VERIFICATION);
    }

    /**
     * Compares with the mode chosen by the last appOpenParams call; false for every mode after a
     * reset.
     */
    public static boolean isModeTurnOn(StartupMode checkMode) {
        return checkMode == instance().m_currentMode;
    }

    public static AppStartupParamsMgr instance() {
        return s_instance;
    }

    public static StartupMode currentMode() {
        return instance().m_currentMode;
    }

    public static boolean startupModePresent() {
        return currentMode() != null;
    }

    /**
     * The raw "tk" value stored for DH_AUTHENTICATION; null once params are reset.
     */
    public String dhAuthorizationCode() {
        return (String) m_appOpenParams.get("tk");
    }

    /**
     * The mode is chosen before taking the lock. Inside it the old mode is reset, which also
     * broadcasts its removal, then params, action and mode are replaced together before the new
     * mode's set hook runs. resetMode re-enters the same lock, which Java monitors allow.
     */
    public void appOpenParams(Uri action, @NonNull Map appOpenParams) {
        boolean nonEmptyParams = !BaseUtils.isNull(appOpenParams);
        if (nonEmptyParams) {
            m_logger.log(".appOpenParams uri: " + action + " params: " + appOpenParams, true);
        }

        StartupMode mode = StartupMode.mode(action, appOpenParams);
        synchronized (s_modeChangeSemaphore) {
            resetMode();
            // Copies the caller's map, so later changes by the caller do not reach the stored
            // params.
            m_appOpenParams = new HashMap(appOpenParams);
            m_action = action;
            m_currentMode = mode;
            if (mode != null) {
                mode.set();
            }
        }

        // Reports params that matched no mode, including modes that exist but are unavailable in
        // this build.
        if (nonEmptyParams && m_currentMode == null) {
            m_logger.err("appOpenParams failed: attempt open with wrong application");
        }
    }

    /**
     * Returns false and broadcasts nothing when no mode is current.
     */
    public static boolean resetMode() {
        StartupMode startupMode = AppStartupParamsMgr.currentMode();

        if (startupMode == null) {
            return false;
        }

        return resetMode(startupMode);
    }

    /**
     * Resets the given mode even if it is not the current one; stored params, action, current mode
     * and in-progress marker are cleared either way. The broadcast goes out after the lock is
     * released, unless the caller already holds it, as appOpenParams does.
     */
    public static boolean resetMode(StartupMode mode) {
        m_logger.log(".resetMode: " + mode, true);

        synchronized (s_modeChangeSemaphore) {
            mode.reset();
            AppStartupParamsMgr instance = instance();
            instance.m_modeInProgress.set(null);
            instance.m_appOpenParams.clear();
            instance.m_action = null;
            instance.m_currentMode = null;
        }

        // Send event to any listeners
        Intent intent = new Intent("com.lannelor.startup-mode.removed");
        // name() is what findMode later passes to StartupMode.valueOf, so the extra maps back to
        // the same constant.
        intent.putExtra("com.lannelor.startup-mode.name", mode.name());

        LocalBroadcastManager.getInstance(SharedFactory.getTwsApp().instance()).sendBroadcast(intent);

        return true;
    }

    /**
     * Returns the removed mode for a "com.lannelor.startup-mode.removed" broadcast, or null for
     * any other or null intent.
     */
    public static StartupMode isModeResetNotification(Intent intent) {
        if (intent != null && "com.lannelor.startup-mode.removed".equals(intent.getAction())) {
            return findMode(intent);
        } else {
            return null;
        }
    }

    /**
     * A null intent yields a null name; a name that is not one of the constants makes valueOf
     * throw IllegalArgumentException.
     */
    public static StartupMode findMode(Intent intent) {
        String modeName = intent != null ? intent.getStringExtra("com.lannelor.startup-mode.name") : null;
        return BaseUtils.isNotNull(modeName) ? StartupMode.valueOf(modeName) : null;
    }

    /**
     * Keeps the current mode when the logout state is that mode's own and resets it otherwise.
     * Example: FINISH_APPLICATION stays current on FINISH_APP_STARTUP_MODE but is reset on any
     * other state; modes with a null logout state, such as FYI_NOTIFICATION, are reset on every
     * non-null state.
     */
    public static void onLogout(LogoutState state) {
        StartupMode mode = currentMode();
        if (mode != null && mode.logoutState() != state) {
            resetMode(mode);
        }
    }

    /**
     * Checks in order and stops at the first failure: the promo-push feature flag, no live
     * connection, no saved user settings, and IBKey.isAppActivatedLite returning false. Warnings
     * are written only for a non-null user name, except the feature-flag log, which is written
     * either way.
     */
    public static boolean isPromoNotificationAllowed(String userName) {

        boolean toRet = true;
        if (!AllowedFeatures.allowPromoPush()) {
            toRet = false;
            S.log(String.format("NotificationUtils.postPromotionNotification-> ignore \"%s\" since is not allowed", userName), true);
            return toRet;
        }

        if (Control.instance().isConnected()) {
            toRet = false;
            if (BaseUtils.isNotNull(userName))
                S.warning(String.format("AppStartupParamsMgr-> ignore \"%s\" promo notification since auth in progress", userName));
            return toRet;
        }

        if (ConfigMigrationState.hasUserSettings()) {
            toRet = false;
            if (BaseUtils.isNotNull(userName))
                S.warning(String.format("AppStartupParamsMgr-> ignore \"%s\" promo notification since config already contains some user's settings", userName));
            return toRet;
        }

        Application application = SharedFactory.getTwsApp().instance();
        IBKeyPlatformAccessor ibKeyPlaformAccessor = new IBKeyPlatformAccessor(application);
        // The last check does not return early; it only clears toRet before the common return.
        if (IBKey.isAppActivatedLite(IbKeyBaseTransactionModel.moreLogs(), ibKeyPlaformAccessor)) {
            toRet = false;
            if (BaseUtils.isNotNull(userName))
                S.warning(String.format("NotificationUtils.postPromotionNotification-> ignore \"%s\" since IBKey already installed", userName));
        }

        return toRet;
    }
}
