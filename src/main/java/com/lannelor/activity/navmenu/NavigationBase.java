/*
 * Routes navigation menu taps from a host activity to fragment pages, activities, browser URLs,
 * single sign-on actions or special actions keyed by intent extras. A tap goes through
 * onItemClick, is deferred through navigateAway when the host is an IAwayNavigationActivity, then
 * onItemClickInternal picks a handler; activity launches end in collapseIfNeededAndStart, which
 * unwinds the activity stack before starting the intent. The constructor registers this object
 * with several listener sources and onDestroy removes it, so every instance must be destroyed to
 * be released. Feature and config callbacks funnel into m_refreshRunnable, which runs
 * refreshMenuItems on the UI thread. Static helpers also decide how back presses close drawers or
 * open the menu.
 */
package com.lannelor.activity.navmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.base.INavigationDrawer;
import com.lannelor.activity.base.INavigationRootActivity;
import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.activity.base.IWebAppBackButtonProcessor;
import com.lannelor.activity.converter.CloseCurrenciesActivity;
import com.lannelor.activity.converter.ConverterActivity;
import com.lannelor.activity.liveorders.OrdersTradesActivity;
import com.lannelor.activity.main.IAwayNavigationActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.selectcontract.QueryContractActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.impact.navigation.ImpactMenuItemProvider;
import com.lannelor.impact.portfolio.ia.IAPortfolioUtils;
import com.lannelor.shared.activity.base.ICollapseToFinishedCallback;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.combo.OptionChainComboUtils;
import com.lannelor.shared.activity.root.IRootContainer;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.app.LogoutManager;
import com.lannelor.shared.fyi.NotificationMode;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.raltara.ui.TwsPushMessageHandler;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.intro.FeedbackUtils;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.selectcontract.RedirectTarget;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.component.BrowserNavigationHelper;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.QueryContractStarter;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AllowedFeatures;
import control.Control;
import control.IConfigListener;
import control.IFeaturesListener;
import control.LogoutState;

import cqe.CQEManager;

import java.util.List;

import links.LinksDescriptor;

import ssoserver.SsoAction;

import utils.NamedLogger;
import utils.SharedUtils;

import melneno.RestWebAppDescriptor;

public abstract class NavigationBase implements IFeaturesListener, IConfigListener, INavigationDrawer,
    BaseMenuItemsProvider.IEventsListener {
    /**
     * The prefix uses the runtime subclass name, so a subclass named Foo logs lines starting with
     * "Foo: ".
     */
    public final NamedLogger LOG = new NamedLogger(getClass().getSimpleName() + ": ");
    public final AppCompatActivity m_activity;
    /**
     * Read again in onDestroy, so unregistering matches exactly what the constructor registered.
     */
    public final boolean m_listenForAllowedFeaturesUpdate;
    public NavigationBase(AppCompatActivity activity, boolean listenForAllowedFeaturesUpdate) {
        m_activity = activity;
        m_listenForAllowedFeaturesUpdate = listenForAllowedFeaturesUpdate;
        if (m_listenForAllowedFeaturesUpdate) {
            Control.instance().allowedFeatures().addListener(this);
            // m_refreshRunnable is a field initializer, so it is already non-null here even though
            // it is declared below the constructor.
            RestWebAppDescriptor.addListener(m_refreshRunnable);
            Config.INSTANCE.addListener(this);
        }
        // onDestroy repeats this test, so the same provider is detached as long as impactBuild()
        // gives the same answer both times.
        if (AllowedFeatures.impactBuild()) {
            ImpactMenuItemProvider.INSTANCE.addListener(this);
        } else {
            TwsMenuItemProvider.INSTANCE.addListener(this);
        }
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * Away-navigation hosts receive the browser launch as a Runnable and decide when it runs;
     * other hosts open the URL at once.
     */
    public void openUrl(final String url) {
        if (m_activity instanceof IAwayNavigationActivity) {
            final Context context = m_activity;
            final Runnable  openBrowser = () -> BrowserNavigationHelper.openURL(context, url);
            ((IAwayNavigationActivity)m_activity).navigateAway(openBrowser);
        } else {
            BrowserNavigationHelper.openURL(m_activity, url);
        }
    }

    /**
     * Passes a null SsoAction, so navigateToScreen uses the container when it is non-null and
     * otherwise falls back to the intent.
     */
    public void navigateAway(final Class container, final Intent intent) {
        if (m_activity instanceof IAwayNavigationActivity) {
            final Runnable navigate = () -> navigateToScreen(container, null, intent);
            ((IAwayNavigationActivity)m_activity).navigateAway(navigate);
        } else {
            navigateToScreen(container, null, intent);
        }
    }

    /**
     * Logs only intents that name an explicit component; every launch still goes through the
     * stack-collapsing path.
     */
    private void startActivity(Intent intent) {
        if (intent.getComponent() != null) {
            LOG.log("Nav Menu " + intent.getComponent().getClassName() + " clicked " + intent, true);
        }
        collapseIfNeededAndStart(m_activity, intent);
    }

    /**
     * True only when the intent names a component matching the activity's class, the activity is
     * not a searching OrdersTradesActivity, and the two QueryContractActivity full-auth variants
     * do not differ.
     */
    public static boolean isSameActivity(Activity activity, Intent intent) {
            return intent.getComponent() != null && ActivityStackCollapser.isSameActivity(activity, intent.getComponent().getClassName())
                && !isFromAlraFen(activity) && !areDifferentQueryContractActivities(activity, intent);
    }

    /**
     * A search-mode OrdersTradesActivity is reported as different, so a matching intent is
     * launched rather than treated as already open.
     */
    public static boolean isFromAlraFen(Activity activity) {
        if (activity instanceof OrdersTradesActivity) return ((OrdersTradesActivity)activity).isInSearchMode();
        return false;
    }

    /**
     * Because ^ binds tighter than &&, this reads as QueryContractActivity && (current has
     * FULLAUTH_EXTRA) XOR (new value equals "FULLAUTH_EXTRA"); e.g. current without the extra and
     * new with it gives false ^ true, so they differ.
     */
    public static boolean areDifferentQueryContractActivities(Activity activity, Intent intent) {
            return activity instanceof QueryContractActivity && (safeGetExtra(activity.getIntent().getExtras(), "FULLAUTH_EXTRA") != null) ^
                    ("FULLAUTH_EXTRA".equals(safeGetExtra(intent.getExtras(), "FULLAUTH_EXTRA")));
    }

    /**
     * Bundle.getString also returns null when the key is absent or its value is not a String.
     */
    public static String safeGetExtra(Bundle extras, String key) {
        return extras != null ? extras.getString(key) : null;
    }

    /**
     * Any non-null "no_collapse" string skips collapsing and starts the intent on top of the
     * current stack.
     */
    public static void collapseIfNeededAndStart(final Activity activity, final Intent intent) {
        if (intent.getStringExtra("no_collapse") != null) {
            BaseUIUtil.startActivity(activity, intent);
            return;
        }

        final ICollapseToFinishedCallback callback = new ICollapseToFinishedCallback() {
            @Override
            public void onCollapseDone(Activity collapsedTo, boolean canceled) {
                // If the collapse is canceled or ends with no activity, the intent is dropped
                // without starting.
                if (!canceled && collapsedTo != null) {
                    BaseUIUtil.startActivity(collapsedTo, intent);
                }
            }

            @Override
            public boolean isFinalTaget(Activity activity) {
                // RootContainerActivity is never accepted as the final target, even when the
                // intent names that class.
                return !(activity instanceof RootContainerActivity) && NavigationBase.isSameActivity(activity, intent);
            }
        };

        ActivityStackCollapser.instance().collapseTo(activity, NavMenuBlankActivity.class, callback);
    }

    /**
     * Returns true when the event was consumed. An open start drawer is closed first, otherwise an
     * open end drawer; only one closes per call, and the back-key case is checked only when
     * neither drawer is visible.
     */
    public static boolean openNavMenuIfNecessary(int keyCode, Activity activity, NavigationDrawer navigationDrawer) {
        if (navigationDrawer != null && navigationDrawer.drawerLayout().isDrawerVisible(Gravity.START)) {
            navigationDrawer.drawerLayout().closeDrawer(Gravity.START);
            return true;
        }
        if (navigationDrawer != null && navigationDrawer.drawerLayout().isDrawerVisible(Gravity.END)) {
            navigationDrawer.drawerLayout().closeDrawer(Gravity.END);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && isNavigationRoot(activity) &&
                (!(activity instanceof IWebAppBackButtonProcessor) || !((IWebAppBackButtonProcessor)activity).backPressAction().filter(BackPressAction::sendBackMsg).isPresent())) {
            processNavRootActivityBackPress(activity, navigationDrawer);
            return  true;
        }
        return false;
    }

    /**
     * With showMenuOnBack the drawer is toggled, and nothing happens if it is null; otherwise
     * dialog 98 is shown through the activity's managed dialogs.
     */
    public static void processNavRootActivityBackPress(Activity activity, NavigationDrawer navigationDrawer) {
        if (Config.INSTANCE.showMenuOnBack()) {
            if (navigationDrawer != null)
                navigationDrawer.toggleDrawer();
        } else
            activity.showDialog(98);
    }

    /**
     * Takes Object, so null or unrelated types give false; conditional roots count only while
     * their isNavigationRoot() returns true.
     */
    public static boolean isNavigationRoot(Object object) {
        return object instanceof INavigationRootActivity &&
            (!(object instanceof IConditionalNavigationRootActivity) || ((IConditionalNavigationRootActivity)object).isNavigationRoot());
    }

    public void onItemClick(final MenuItemDataHolder dataHolder) {
        if (m_activity instanceof IAwayNavigationActivity) {
            final Runnable navigate = () -> onItemClickInternal(dataHolder);
            ((IAwayNavigationActivity)m_activity).navigateAway(navigate);
        } else {
            onItemClickInternal(dataHolder);
        }
    }

    /**
     * Precedence: an alternate click wins outright, then intent extras, then a links request
     * message, then a links descriptor, then screen navigation; an intent with extras never
     * reaches the link branches.
     */
    public final void onItemClickInternal(final MenuItemDataHolder dataHolder) {
        final Runnable altOnClick = dataHolder.getAltOnClick();

        if (altOnClick != null) {
            altOnClick.run();
            return;
        }

        LinksDescriptor linksDescriptor = dataHolder.getLinksDescriptor();
        String linksRequestMessage = dataHolder.getLinksRequestMessage();

        final Intent intent = dataHolder.intent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            Object customNav = extras.get("FULLAUTH_CUSTOM_NAV_EXTRA");
            // Any value under this key delays the whole extras dispatch until
            // startFullAuthIfNeeded invokes its callback.
            if (customNav != null) {
                final Bundle fExtras = extras;
                RoRwSwitchLogic.startFullAuthIfNeeded(m_activity, c -> onItemClickInternalExtra(fExtras, intent, dataHolder));
            } else {
                onItemClickInternalExtra(extras, intent, dataHolder);
            }
        } else if (linksRequestMessage != null) {
            AssoAuthenticator.requestUrlViaLinksAndProcess(m_activity, linksRequestMessage);
        } else if (linksDescriptor != null) {
            SharedUtils.openLink(linksDescriptor);
        } else {
            navigateToScreen(dataHolder.fragmentClass(), dataHolder.ssoAction(), intent);
        }
    }

    /**
     * The first matching key wins, in this order. Branches using get() need a non-null value,
     * while containsKey branches fire even when the value is null. extras must be non-null.
     */
    public void onItemClickInternalExtra(Bundle extras, Intent intent, MenuItemDataHolder dataHolder) {
         if (extras.get("UPGRADE") != null) {
            Client.instance().upgradeTws();
         } else if (extras.get("LOGOUT") != null) {
            // Users who are not free get dialog 3; free users without CCP watchlists sync their
            // watchlist and then log out; other free users log out directly.
            if (!Client.instance().isFreeUser()) {
                m_activity.showDialog(3);
            } else if (!Control.instance().allowedFeatures().allowCCPWatchlists()) {
                Client.instance().loginSubscription().syncWatchListAndLogout();
            } else {
                 LogoutManager.applicationLogOut(LogoutState.REGULAR);
             }
         } else if (extras.containsKey("BETA_VERSION_EXTRA")) {
            // Opens the store testing page and uploads the log tagged "BETA".
            Client.instance().openUrl("https://play.google.com/apps/testing/com.lannelor.handydsa", false);
            FeedbackUtils.sendLogToServer("BETA");
        } else if (extras.get("NOTIFICATION") != null) {
            onNotificationTap(dataHolder.fragmentClass(), intent);
        } else if (extras.get("FULLAUTH_EXTRA") != null) {
            RoRwSwitchLogic.startFullAuthIfNeeded(m_activity, c -> navigateToScreen(dataHolder.fragmentClass(), dataHolder.ssoAction(), intent));
        } else if (extras.get("CONVERT_EXTRA") != null) {
            ConverterActivity.startActivity((BaseActivity) m_activity, null);
        } else if (extras.get("IBOT_FEEDBACK") != null) {
            FeedbackUtils.startFeedback(m_activity);
        } else if (extras.get("BUY_ORDER_EXPANDABLE") != null) {
            // 'B' and 'S' pass the order side to the order-creation search intent.
            startSearchScreenForOrder('B');
        } else if (extras.get("SELL_ORDER_EXPANDABLE") != null) {
            startSearchScreenForOrder('S');
        } else if (extras.get("BOOK_TRADER_EXPANDABLE") != null) {
            startAlraFenSearch();
        } else if (extras.get("OPTIONS_EXPANDABLE") != null) {
            startOptionsSearch();
        } else if (extras.get("CLOSE_CURRENCIES_EXPANDABLE") != null) {
            startCloseCurrencies();
        } else if (extras.containsKey("MANAGE_MY_ACCOUNT_EXTRA")) {
            Toast.makeText(m_activity,
                L.getString(R.string.LOGIN_TO_CLIENT_PORTAL),
                Toast.LENGTH_LONG).show();
        } else if (extras.containsKey("PENDING_PORTAL_TASKS")) {
            // When the pending-task descriptor is invalid, the tap does nothing.
            if (CQEManager.getInstance().portalPendgingTaskDescriptor().isValid()) {
                final CQEManager cqeManager = CQEManager.getInstance();
                BaseClient.instance().openCQELink(m_activity, cqeManager.portalPendgingTaskDescriptor().URL());
            }
        } else if (extras.containsKey("INTERACTIVE_ADVISORS_ID")) {
            IAPortfolioUtils.openIA(m_activity);
        } else if (extras.containsKey("FEEDBACK")) {
            UserPersistentStorage.instance().userGaveFeedback(true);
            // The feedback form is tagged by build type, e.g. an impact build reports "Account
            // Summary".
            String productTag =  AllowedFeatures.impactBuild() ? "Account Summary" : "Navigation Menu";
            ((BaseActivity)m_activity).getOrCreateFeedbackLogic().startFeedbackForm(productTag);
        } else {
            navigateToScreen(dataHolder.fragmentClass(), dataHolder.ssoAction(), intent);
        }
    }

    /**
     * Mode selection: unread TWS push messages give TWS_PUSH; otherwise unread bulletins give
     * BULLETIN; otherwise FYI. A null subscription counts as no unread bulletins. The mode's code
     * name is written into the given intent, which must be non-null.
     */
    public final void onNotificationTap(Class container, Intent intent) {
        ILoginSubscription subscription = SharedFactory.getClient().loginSubscription();
        boolean bulletinsUnread = subscription != null
                && !subscription.asyncNotificationManager().bulletinsMessageHandler().allBulletinsRead();

        NotificationMode mode = TwsPushMessageHandler.instance().allMessagesRead() ?
                (bulletinsUnread ? NotificationMode.BULLETIN : NotificationMode.FYI) : NotificationMode.TWS_PUSH;
        intent.putExtra("com.lannelor.fyi.notification_mode", mode.codeName());
        navigateToScreen(container, null, intent);
    }

    private void startSearchScreenForOrder(char ca) {
        Intent intent = QueryContractStarter.searchIntentForOrderCreation(m_activity, ca, null, false);
        // Search screens open on top of the current stack instead of collapsing it.
        intent.putExtra("no_collapse", "true");
        startActivity(intent);
    }

    public final void startAlraFenSearch() {
        final List<SecType> querySecTypes = SecType.alraFenSearchableSecTypes();
        // The String array lists sec types passed along separately from the searchable list
        // encoded from alraFenSearchableSecTypes.
        final Intent queryIntent = QueryContractStarter.queryContractIntentWithRedirect(m_activity,
                new String[]{SecType.IND.toString(), SecType.BAG.toString(), SecType.BOND.toString(), SecType.BILL.toString(), SecType.FIXED.toString(), SecType.FUND.toString()},
                SecType.encodeFromList(querySecTypes), RedirectTarget.BOOK_TRADER);
        // Same no-collapse rule as the other search launches.
        queryIntent.putExtra("no_collapse", "true");
        startActivity(queryIntent);
    }

    public final void startOptionsSearch() {
        Intent intent = OptionChainComboUtils.createInlineSearchIntentForOptCombo(m_activity);
        intent.putExtra("no_collapse", "true");
        startActivity(intent);
    }

    public final void startCloseCurrencies() {
        // Starts directly through CloseCurrenciesActivity, bypassing the logging and collapsing in
        // startActivity.
        CloseCurrenciesActivity.startActivity((BaseActivity) m_activity, "clspcsh");
    }

    /**
     * Precedence: a fragment class switches or opens a page; otherwise an SsoAction opens the
     * browser; otherwise an intent matching the top activity reconfigures it; otherwise the intent
     * is started. With all three null nothing happens.
     */
    public final void navigateToScreen(Class fragmentClass, SsoAction ssoAction, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        Activity top = SharedBaseActivityLogic.topMostActivity();
        if (fragmentClass != null) {
            // A root container swaps its page in place with the intent's extras.
            if (m_activity instanceof IRootContainer) {
                ((IRootContainer)m_activity).switchPage(fragmentClass, extras);
            } else if (m_activity instanceof BaseSingleFragmentActivity) {
                IBaseFragment currentFragment = ((BaseSingleFragmentActivity)m_activity).fragment();

                // The same fragment class is asked to reconfigure with the new extras; if it
                // returns false, or the class differs, a new root container is opened.
                if (currentFragment != null && BaseUtils.equals(fragmentClass, currentFragment.getClass())) {
                    if(!((BaseSingleFragmentActivity)m_activity).reconfigureCurrentFragmentIfNeeded(extras)) {
                        startRootContainerActivity(extras, fragmentClass);
                    }
                } else {
                    startRootContainerActivity(extras, fragmentClass);
                }
            } else {
                startRootContainerActivity(extras, fragmentClass);
            }
        } else if (ssoAction != null) {
            AssoAuthenticator.openBrowser(m_activity, ssoAction);
        } else if (intent != null && intent.getComponent() != null && isSameActivity(top, intent)) {
            if (top instanceof ISharedBaseActivity) {
                final ISharedBaseActivity activity = (ISharedBaseActivity) top;
                activity.onReconfigure(intent);
            } else {
                // Tops that are not ISharedBaseActivity cannot reconfigure, so the tap is only
                // logged.
                LOG.log(intent.getComponent().getClassName() + " click ignored due to already opened", true);
            }
        } else if (intent != null) {
            startActivity(intent);
        }
    }

    public final void startRootContainerActivity(final Bundle extras, final Class fragmentClass) {
            // Extras are copied before the fragment key is added, so the fragment class overrides
            // any entry with the same key in extras.
            final Intent intent = new Intent(m_activity, RootContainerActivity.class);
            if (extras != null) {
                intent.putExtras(extras);
            }
            intent.putExtra("com.lannelor.root.fragment", fragmentClass);
            startActivity(intent);
    }

    /**
     * Mirrors the constructor's registrations; skipping this leaves the listener sources holding
     * this object and its activity.
     */
    public void onDestroy() {
        if (m_listenForAllowedFeaturesUpdate) {
            Control.instance().allowedFeatures().removeListener(this);
            RestWebAppDescriptor.removeListener(m_refreshRunnable);
            Config.INSTANCE.removeListener(this);
        }

        if (AllowedFeatures.impactBuild()) {
            ImpactMenuItemProvider.INSTANCE.removeListener(this);
        } else {
            TwsMenuItemProvider.INSTANCE.removeListener(this);
        }
    }

    /**
     * A single instance, so the same object is passed to RestWebAppDescriptor.addListener and
     * removeListener; runOnUiThread runs the refresh immediately when already on the UI thread, or
     * posts it otherwise.
     */
    public final Runnable m_refreshRunnable = new Runnable() {
        @Override
        public void run() {
            m_activity.runOnUiThread(() -> refreshMenuItems());
        }
    };

    @Override
    public void afterUpdate(String tag, Object param) {
	}
	
	@Override
	public boolean invokeInUiThread() {
		return true;
	}

	@Override
	public void cleaned() {
		// A cleaned notification triggers a full menu refresh.
		m_refreshRunnable.run();
	}

	@Override
	public void update(AllowedFeatures allowedFeatures, boolean isUpdate) {
       	// Only updates with isUpdate true refresh the menu; calls with isUpdate false leave the
       	// menu as it is.
       	if (isUpdate) {
            m_refreshRunnable.run();
        }
	}
}
