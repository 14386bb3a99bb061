/*
 * Hosts one swappable root fragment and passes activity events to it: back and key presses,
 * search, navigation-menu clicks, FYI and bulletin updates, quotes queries and portfolio page
 * switches. When the fragment declines an event, the base activity handles it. The launching
 * intent names the fragment class, and a quotes screen is used when that class cannot be
 * instantiated. Alongside the fragment it keeps a bottom navigation adapter, an account-menu intro
 * tooltip anchored to the toolbar navigation icon, and a quick tour window that is saved and
 * restored and holds back CQE bottom sheets. Account and recurring-investment listeners are added
 * in onResumeGuarded and removed in onPause, and a local broadcast receiver lives from
 * onCreateGuarded to onDestroyGuarded.
 */
package com.lannelor.activity.main;

import account.Account;
import account.AccountsListListener;
import account.IAccountRecInvDataUpdateListener;
import account.IAccountUpdateListener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.base.ActivityLogic;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseActivityLogic;
import com.lannelor.activity.base.BaseFragmentActivity;
import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.base.INavigationDrawer;
import com.lannelor.activity.base.IRootActivity;
import com.lannelor.activity.base.IWebAppBackButtonProcessor;
import com.lannelor.activity.crypto.IHomePageNavigationActivity;
import com.lannelor.activity.homepage.HomepageFragment;
import com.lannelor.activity.liveorders.ITradeLaunchpadProcessor;
import com.lannelor.activity.navmenu.BottomNavigationMenuAdapter;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.activity.navmenu.NavigationDrawer;
import com.lannelor.activity.portfolio.IPortfolioContainer;
import com.lannelor.activity.portfolio.PortfolioContainerFragment;
import com.lannelor.activity.portfolio.PortfolioPageNames;
import com.lannelor.activity.quotes.QuotesFragment;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import com.lannelor.activity.melneno.restapiwebapp.lens.LensStatesManager;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.impact.app.base.ImpactActivityLogic;
import com.lannelor.impact.customereffortscore.CesConfigurationManager;
import com.lannelor.impact.navigation.ImpactBottomNavigationMenuAdapter;
import com.lannelor.impact.quotes.ImpactQuotesFragment;
import com.lannelor.impact.userapplstatus.UserApplicationStateBottomSheet;
import com.lannelor.impact.userapplstatus.UserApplicationStateManager;
import com.lannelor.shared.activity.alerts.AlertsDialogFactory;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.quotes.IQuotesAdapter;
import com.lannelor.shared.activity.quotes.IQuotesProvider;
import com.lannelor.shared.activity.quotes.IQuotesSubscription;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.root.IRootContainer;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.bulletin.BulletinsMessageHandler;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.uar.UARDataManager;
import com.lannelor.shared.ui.ImpactBaseTooltipWindow;
import com.lannelor.shared.ui.ImpactQuickTourWindow;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.ui.tooltip.TooltipFactory;
import com.lannelor.shared.ui.tooltip.TooltipType;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.PermissionsManager;
import com.lannelor.util.RootActivityDescription;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import control.AllowedFeatures;
import control.Control;
import control.LinksCache;

import cqe.CQEToastMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import links.ILinksProcessor;
import links.LinkType;

import notify.AsyncToastMessage;

import utils.Optional;
import utils.S;

/**
 * The type argument makes fragment() return IRootContainerFragment, so the delegating overrides
 * below call fragment hooks without casting; many of them call fragment() without a null check and
 * so assume a fragment is attached.
 */
public class RootContainerActivity extends BaseSingleFragmentActivity<RootContainerActivity.IRootContainerFragment>
		implements IConditionalNavigationRootActivity, IRootActivity, ITradeLaunchpadProcessor,
		IWebAppBackButtonProcessor, IAwayNavigationActivity, IQuotesProvider, ImpactBaseTooltipWindow.ITooltipProvider, IHomePageNavigationActivity,
		IPortfolioContainer, IRootContainer, TwsToolbar.NavDrawableChangeListener {


	/**
	 * Null until the bottom-nav feature is on and the views were found; destroyBottomNavigation
	 * sets it back to null, so every null check here means no live adapter.
	 */
	private          NavigationBase                       m_bottomNavigationAdapter;
	private          FrameLayout                          m_bottomNavigationContainer;
	private          BottomNavigationView                 m_bottomNavigationView;
	/**
	 * Once a tooltip has been obtained, tryShowAccMenuIntroTooltip returns at its first check, so
	 * the lookup happens once per activity instance.
	 */
	private          Tooltip                              m_accMenuIntroTooltip = null;
	/**
	 * Set by showImpactTooltip or recreated on state restore; allowToShowBottomSheet reads it to
	 * decide whether CQE messages must wait.
	 */
	private          ImpactQuickTourWindow                m_introLayer;
	/**
	 * A portfolio page requested while the current fragment was not a portfolio container;
	 * onAttachFragment copies it into the next portfolio container's arguments and clears it on
	 * every attach.
	 */
	private          PortfolioPageNames                   m_needToSwitchToPortfolioPage;
	/**
	 * Rebuilds title and toolbar behaviour when the account list changes; it is registered in
	 * onResumeGuarded only in the impact build.
	 */
	private final    IAccountUpdateListener               m_accountListener     = new AccountsListListener() {
		@Override
		public void onAccountListChanged() {
			setupHeader();
		}
	};
	/**
	 * The drawer is looked up when the callback fires, and its refresh is posted to the UI thread
	 * because the callback may arrive on another thread.
	 */
	private final    IAccountRecInvDataUpdateListener     m_recInvListener      = new IAccountRecInvDataUpdateListener() {
		@Override
		public void onRecurringInvAccountDataUpdated() {
			NavigationDrawer navigationDrawer = baseLogic().navigationDrawer();
			if(navigationDrawer != null) {
				BaseTwsPlatform.invokeInUIThread(() -> navigationDrawer.refreshMenuItems());
			}
		}
	};
	/**
	 * Runs as the completion of the transfers links request; success and failure both post a
	 * drawer refresh, so the menu is redrawn once the request ends either way.
	 */
	private final    Runnable                             m_navigationDrawerUpdater  = () -> runOnUiThread(() -> {
		NavigationDrawer navigationDrawer = navigationDrawer();
		if(navigationDrawer != null) {
			navigationDrawer.refreshMenuItems();
		}
	});
	/**
	 * Replaces the fragment with the homepage fragment and reuses the launching intent's extras;
	 * the action string must match the filter registered in onCreateGuarded.
	 */
	private final BroadcastReceiver                             m_commonBroadcastReceiver                             = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			if("com.lannelor.shared.action.switch_homepage".equals(intent.getAction())) {
				changeFragment(SharedFactory.getClassProvider().getHomepageFragment(), getIntent().getExtras());
			}
		}
	};

	@Override public BaseSubscription.SubscriptionKey createSubscriptionKey() { return SubscriptionMgr.ROOT_CONTAINER; }

	/**
	 * Impact build with a single-account setup uses the impact root title, an impact multi-account
	 * setup uses the nofeedback variant, and other builds use the standard root title.
	 */
	@Override public int customTitleLayoutId() {
		return AllowedFeatures.impactBuild()
			   ? (Control.instance().allocatDataHolder().singleAccountSetup()
				  ? R.layout.impact_window_title_root_container
				  : R.layout.impact_window_title_root_container_nofeedback)
			   : R.layout.window_title_root_container;
	}

	/**
	 * Both this and the next override read fragment() directly, so they expect a fragment to be
	 * attached.
	 */
	@Override public boolean supportsBottomSheetConfigMenu() { return fragment().supportsBottomSheetConfigMenu(); }

	@Override public boolean enableImpactTradeLaunchpad() { return super.enableImpactTradeLaunchpad() && fragment().enableImpactTradeLaunchpad(); }

	/**
	 * The container type is set before super so that base creation works with the chosen type.
	 */
	@Override public void onCreateGuarded(Bundle savedInstanceState) {
		setRootContainerType(AllowedFeatures.impactBuild() ? BaseActivity.ContainerType.IMPACT : BaseActivity.ContainerType.COORDINATOR_LAYOUT);
		super.onCreateGuarded(savedInstanceState);

		Account account = Control.instance().account();
		// The first-time impact settings screen opens only when it has not been shown yet and an
		// account exists; the flag is set right after, so it opens at most once.
		if(!LensStatesManager.getInstance().impactSettingScreenShown()
				&& account != null && Control.instance().firstTimeUser()
				&& (AllowedFeatures.impactNonGlobalTrader())) {
			// A single-account setup also asks the account's lens setting state for permission,
			// while a multi-account setup opens the screen without that check.
			if(Control.instance().allocatDataHolder().singleAccountSetup()) {
				if(LensStatesManager.getInstance().currentSettingState(account.accountCode()).allowedToShowSettingOnStartup()) {
					startActivity(createImpactSettingIntentForFirsTimeUser(this));
					LensStatesManager.getInstance().impactSettingScreenShown(true);
				}
			} else {
				startActivity(createImpactSettingIntentForFirsTimeUser(this));
				LensStatesManager.getInstance().impactSettingScreenShown(true);
			}
		}

		if(AllowedFeatures.impactBuild()) {
			BaseUIUtil.setWatermark((TextView) findViewById(R.id.watermark_text));
		}
		// Runs only on a fresh start, not on recreation, and only on API 33 or higher, where
		// posting notifications needs a runtime permission.
		if(savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			PermissionsManager.requestNotificationsPermissionIfNeeded(this);
		}
		// Registered on the app-wide LocalBroadcastManager, so it must be unregistered in
		// onDestroyGuarded or the receiver keeps this activity reachable.
		LocalBroadcastManager.getInstance(TwsApp.instance()).registerReceiver(m_commonBroadcastReceiver, new IntentFilter("com.lannelor.shared.action.switch_homepage"));
		final TwsToolbar twsToolbar = getTwsToolbar();
		if(twsToolbar != null) {
			// Lets onNavDrawableChanged hide the intro tooltip when the navigation icon stops
			// being the account opener.
			twsToolbar.addNavDrawableChangeListener(this);
		}
		final NavigationDrawer navigationDrawer = navigationDrawer();
		if(navigationDrawer != null) {
			// Opening the drawer dismisses the intro tooltip, because the tooltip points at the
			// drawer opener and its job is done.
			navigationDrawer.addNavigationDrawerListener(new DrawerLayout.DrawerListener() {
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) { }

				@Override
				public void onDrawerOpened(View drawerView) {
					RootContainerActivity.this.dismissAccMenuIntroToolTipIfShowing();
				}

				@Override
				public void onDrawerClosed(View drawerView) { }

				@Override
				public void onDrawerStateChanged(int newState) { }
			});
		}
		// Shows or hides the bottom-nav container to match the feature flag at creation;
		// refreshBottomNavMenu later keeps it in sync.
		BaseUIUtil.visibleOrGone(findViewById(R.id.bottomNavigationContainer), isFeatureBottomNavMenu());
	}

	/**
	 * The tooltip is anchored to the toolbar navigation view, so any icon other than ACCOUNT would
	 * leave it pointing at the wrong control.
	 */
	@Override public void onNavDrawableChanged(TwsToolbar.NavDefaultDrawable state) {
		if(state != TwsToolbar.NavDefaultDrawable.ACCOUNT) {
			dismissAccMenuIntroToolTipIfShowing();
		}
	}

	@Override
	public void onDestroyGuarded() {
		// The receiver is unregistered and the adapter torn down before super, while the activity
		// state is still intact.
		LocalBroadcastManager.getInstance(TwsApp.instance()).unregisterReceiver(m_commonBroadcastReceiver);
		destroyBottomNavigation();
		super.onDestroyGuarded();
	}

	/**
	 * The extra flagged true tells the lens settings screen that it was opened for a first-time
	 * user.
	 */
	public static Intent createImpactSettingIntentForFirsTimeUser(final Context context) {
		Intent intent = SharedFactory.getLensHelper().getImpLensSettingStartIntent(context);
		intent.putExtra("com.lannelor.activity.melneno.restapiwebapp.impactdashboard.firsttimeuser", true);
		return intent;
	}

	/**
	 * Bottom items are refreshed only once fragment() is available, since the adapter reflects the
	 * current fragment.
	 */
	@Override public void registerFragment(Fragment fragment) {
		super.registerFragment(fragment);
		if(fragment() != null) {
			refreshBottomNavigationItems();
		}
	}

	/**
	 * Reuses the existing adapter when there is one; otherwise refreshBottomNavMenu may create it
	 * if the feature is on.
	 */
	private void refreshBottomNavigationItems() {
		INavigationDrawer bottomAdapter = getBottomNavigationMenu();
		if(bottomAdapter != null) {
			bottomAdapter.refreshMenuItems();   // refresh menu items without re-creating the object
		} else {
			refreshBottomNavMenu();     // maybe it was not created - create new one
		}
	}

	/**
	 * Both views are looked up every time, but the adapter is created only when visible is true;
	 * refreshBottomNavMenu can create it later.
	 */
	private void initializeBottomNavMenu(View contentView, final boolean visible) {
		m_bottomNavigationContainer = contentView.findViewById(R.id.bottomNavigationContainer);
		m_bottomNavigationView      = contentView.findViewById(R.id.bottomNavigation);
		if(visible) {
			m_bottomNavigationAdapter = createBottomNavigationAdapter(contentView);
		}
	}

	private NavigationBase createBottomNavigationAdapter(final View view) {
		return AllowedFeatures.impactBuild()
			   ? new ImpactBottomNavigationMenuAdapter(view, this)
			   : new BottomNavigationMenuAdapter(view, this);
	}

	/**
	 * Both setContentView overloads rebuild bottom navigation after the base inflates the layout,
	 * because the view lookups need the new content in place.
	 */
	@Override public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setAndRefreshBottomNavigation();
	}

	@Override public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		setAndRefreshBottomNavigation();
	}

	/**
	 * Does nothing when the base activity reports that neither a bottom nor a title nav menu can
	 * be shown.
	 */
	private void setAndRefreshBottomNavigation() {
		if(canShowBottomOrInsertTitleNavMenu()) {
			initializeBottomNavMenu(contentView(), isFeatureBottomNavMenu());
			refreshBottomNavMenu();
		}
	}

	/**
	 * Calls super first, then updates the adapter's items without recreating it.
	 */
	@Override
	public void refreshBottomNavMenuIfNeeded() {
		super.refreshBottomNavMenuIfNeeded();
		if(m_bottomNavigationAdapter != null) {
			m_bottomNavigationAdapter.refreshMenuItems();
		}
	}

	@Override
	public void setNavigationType(TwsToolbar.NavDefaultDrawable navDefaultDrawable) {
		super.setNavigationType(navDefaultDrawable);
		refreshBottomNavMenu();  // refresh the bottom nav when the toolbar changes
	}

	/**
	 * Creates the adapter lazily when the feature is on, both views exist and no adapter is alive;
	 * when the feature is off it destroys any adapter and hides the container.
	 */
	public void refreshBottomNavMenu() {
		if(isFeatureBottomNavMenu()) {
			if(m_bottomNavigationAdapter == null) {
				if(m_bottomNavigationContainer != null && m_bottomNavigationView != null) {
					m_bottomNavigationContainer.setVisibility(View.VISIBLE);
					m_bottomNavigationAdapter = createBottomNavigationAdapter(m_bottomNavigationView);
				}
			}
		} else {
			destroyBottomNavigation();
			if(m_bottomNavigationView != null) {
				m_bottomNavigationContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Obligation dialogs and the trade launchpad FAB are checked only once fragment() is set. A
	 * pending portfolio page is written into the attached container's arguments under the tabbed
	 * page-name key, creating a Bundle when there were none. The request is cleared on every
	 * attach, used or not.
	 */
	@Override public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if(fragment() != null) {
			if(baseLogic() != null) {
				baseLogic().checkObligationDialogsAndFeatureIntro();
			}
			invalidateTradeLaunchpadFAB();
		}
		if ((m_needToSwitchToPortfolioPage != null) && (fragment instanceof IPortfolioContainer)) {
			Bundle arguments = fragment.getArguments();
			arguments = arguments != null ? arguments : new Bundle();
			arguments.putString("com.lannelor.activity.tabbed.page.name", m_needToSwitchToPortfolioPage.symbol());
			fragment.setArguments(arguments);
		}
		m_needToSwitchToPortfolioPage = null;
	}

	/**
	 * The fragment class comes from a serializable extra. Any failure, including a missing extra
	 * that leaves fakeClass null, is logged and replaced by the default fragment. The intent
	 * extras then become the arguments of whichever fragment was built. The final cast expects
	 * that fragment to implement IRootContainerFragment.
	 */
	@Override public IRootContainerFragment createFragment() {
		final Intent intent = getIntent();
		@SuppressWarnings("unchecked") Class<? extends Fragment> fakeClass = (Class<? extends Fragment>)intent.getSerializableExtra("com.lannelor.root.fragment");
		Fragment fragment;
		try {
			fragment = fakeClass.newInstance();
		} catch(Exception e) {
			S.err("Error creating new Fragment " + fakeClass + ": " + e, e);
			fragment = createDefaultFragment();
		}
		fragment.setArguments(intent.getExtras());
		return (IRootContainerFragment)fragment;
	}

	/**
	 * The impact build gets the impact quotes screen and other builds the standard quotes screen.
	 */
	private Fragment createDefaultFragment() {
		return AllowedFeatures.impactBuild() ? new ImpactQuotesFragment<>() : new QuotesFragment();
	}

	/**
	 * Only an explicit FALSE falls back to the base handler; TRUE or null stop here, so a fragment
	 * can return null to swallow the click.
	 */
	@Override public void onNavMenuClick(View v) {
		Boolean result = fragment().onNavMenuClick(v);

		if(result != null && !result) {
			super.onNavMenuClick(v);
		}
	}

	/**
	 * The fragment gets first refusal; returning false lets the activity's default back behaviour
	 * run.
	 */
	@Override public void onBackPressed() {
		if(!fragment().onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Wrapped in navigateAway so the fragment can hold or reroute leaving the screen before the
	 * search starts.
	 */
	@Override public void startSearch() {
		navigateAway(() -> {
			if(!fragment().startSearch(this)) {
				super.startSearch();
			}
		});
	}

	@Override public void orderSubmitSnackbarAction() {
		if(!fragment().orderSubmitSnackbarAction()) {
			super.orderSubmitSnackbarAction();
		}
	}

    /**
     * The impact build listens for account changes. The legacy menu build needs the transfers link
     * before the drawer can show it, so the link is fetched when it is missing from the cache.
     */
    @Override public void onResumeGuarded() {
		super.onResumeGuarded();
		if(AllowedFeatures.impactBuild()) {
			Control.instance().addAccountListener(m_accountListener);
		} else if(Config.INSTANCE.showLegacyMenu()) {                               // load necessary data to correctly show menu
			final String transfersLinkType = LinkType.TRANSFERS.linkType();
			if(LinksCache.instance().cache().get(transfersLinkType) == null) {
				UARDataManager.INSTANCE.getOrRequestLinks(transfersLinkType, new ILinksProcessor() {
					@Override public void onLinks(Map cache) { onFinish(); }
					@Override public void fail(String reason) { onFinish(); }

					public final void onFinish() { m_navigationDrawerUpdater.run(); }
				});
			}
		}
		// Paired with the removal in onPause, so the listener is attached only while the activity
		// is in the foreground.
		RecurringInvestmentManager.instance().addRecurringInvestmentsAccountListener(m_recInvListener);

		// Show the account menu intro tooltip if needed
		tryShowAccMenuIntroTooltip();

		// Syncs the bottom nav with the current feature state before resuming the adapter, which
		// may have just been created.
		refreshBottomNavMenu();
		if(m_bottomNavigationAdapter != null) {
			m_bottomNavigationAdapter.onResume();
		}
	}

	/**
	 * Skipped on the portfolio container and when the tooltip type says it should not be shown. It
	 * also stops when no tooltip or no toolbar navigation view is available. Otherwise the action
	 * button is relabelled to open the drawer and the tooltip is shown above the navigation icon.
	 */
	private void tryShowAccMenuIntroTooltip() {
		if (m_accMenuIntroTooltip != null) {
			return;
		}
		final TooltipType type = TooltipType.ACCOUNT_MENU_INTRODUCTION;
		if (type.shouldBeShown() && !(fragment() instanceof PortfolioContainerFragment)) {
			m_accMenuIntroTooltip = TooltipFactory.instance().getTooltipByType(this, type, Gravity.TOP | Gravity.START);
			if(m_accMenuIntroTooltip == null) {
				return;
			}
			final TwsToolbar twsToolbar = getTwsToolbar();
			final View anchor = twsToolbar != null ? twsToolbar.getNavigationView() : null;
			if(anchor == null) {
				return;
			}
			// add onclick listener to the button in the tooltip view
			Button btn = m_accMenuIntroTooltip.view().findViewById(R.id.btnTooltipAction);
			if (btn != null) {
				btn.setText(L.getString(R.string.TAKE_ME_THERE));
				// The click rechecks both the tooltip and the drawer, since either may be gone by
				// the time the button is tapped.
				btn.setOnClickListener(v -> {
					NavigationDrawer drawer = navigationDrawer();
					if(m_accMenuIntroTooltip != null && drawer != null) {
						m_accMenuIntroTooltip.dismiss();
						drawer.openDrawer();
					}
				});
			}
			// Show the tooltip anchored to the toolbar navigation view
			showTooltip(m_accMenuIntroTooltip, anchor);
		}
	}

	/**
	 * Undoes onResumeGuarded with the same impact-build condition, and pauses the adapter before
	 * super.
	 */
	@Override public void onPause() {
		if(AllowedFeatures.impactBuild()) {
			Control.instance().removeAccountListener(m_accountListener);
		}
		RecurringInvestmentManager.instance().removeRecurringInvestmentsAccountListener(m_recInvListener);
		if(m_bottomNavigationAdapter != null) {
			m_bottomNavigationAdapter.onPause();
		}
		super.onPause();
	}

	/**
	 * The adapter is told to clean up before the reference is dropped, so later null checks skip
	 * it.
	 */
	private void destroyBottomNavigation() {
		if(m_bottomNavigationAdapter != null) {
			m_bottomNavigationAdapter.onDestroy();
			m_bottomNavigationAdapter = null;   // to avoid any further use
		}
	}

	/**
	 * Ignores resumes of fragments that are not the current root fragment. With privacy mode off,
	 * false is passed. With it on, the fragment's toggle flag is passed, or true for a fragment
	 * that is not an IRootContainerFragment. The resumed fragment is then saved as the last active
	 * one.
	 */
	@Override public void onFragmentResumed(IBaseFragment fragment) {
		final IRootContainerFragment currentFragment = fragment();
		if(fragment == currentFragment) {
			boolean privacyModeOn = Config.INSTANCE.privacyMode();
			setupPrivacyMode(privacyModeOn ? (fragment instanceof IRootContainerFragment ? ((IRootContainerFragment)fragment).isPrivacyModeToggleEnabled() : true) : privacyModeOn);
			refreshToolbar();
			saveLastActiveFragment(currentFragment);
		}
	}

	/**
	 * Returns false when no fragment is attached, so the caller handles the click itself.
	 */
	@Override public boolean processTradeLaunchpadClick(OrdersTradesPageType tab) {
		IRootContainerFragment fragment = fragment();
		return fragment != null && fragment.processTradeLaunchpadClick(tab);
	}

	/**
	 * Does nothing until a fragment exists, because the toggle flag comes from the fragment.
	 */
	@Override public void setupPrivacyMode() {
		if (fragment() != null) {
			super.setupPrivacyMode(fragment().isPrivacyModeToggleEnabled());
		}
	}

	/**
	 * Returns null, after logging, when no fragment is attached.
	 */
	@Override public String screenNameForFeedback() {
		final IRootContainerFragment fragment = fragment();
		String screenNameForFeedback = null;
		if(fragment != null) {
			screenNameForFeedback = fragment.screenNameForFeedback();
		} else {
			S.err("Feedback name cannot be retrieved because fragment is null.");
		}
		return screenNameForFeedback;
	}

	/**
	 * Checks the SHOWING state so that a tooltip never shown or already closed is left alone.
	 */
	private void dismissAccMenuIntroToolTipIfShowing() {
		if ((m_accMenuIntroTooltip != null) && (m_accMenuIntroTooltip.state() == Tooltip.State.SHOWING)) {
			m_accMenuIntroTooltip.dismiss();
		}
	}

	/**
	 * A null flag counts as not a navigation root. On a root, any showing tooltip is closed and
	 * the show check runs again for the new fragment, and the navigation CES survey may appear.
	 */
	@Override public void onFragmentChanged(Boolean isNavigationRoot) {
		super.onFragmentChanged(isNavigationRoot);
		if(isNavigationRoot != null && isNavigationRoot) {
			dismissAccMenuIntroToolTipIfShowing();
			tryShowAccMenuIntroTooltip();
			if(canShowNavigationCes()) {
				CesConfigurationManager.INSTANCE.displayNavigationCESIfNeeded(getSupportFragmentManager());
			}
		}
	}

	/**
	 * When the fragment shows its import dialog, the base disclaimer dialog is skipped.
	 */
	@Override public void onNoPaperAccountDisclaimerDialogNeeded(BaseActivityLogic logic) {
		S.log("onNoPaperAccountDisclaimerDialogNeeded()");
		if(!fragment().displayImportDialog()) {
			super.onNoPaperAccountDisclaimerDialogNeeded(logic);
		}
	}

	/**
	 * Telemetry is turned off at the activity level; IRootContainerFragment.notifiesTelemetry
	 * reports for the fragment instead.
	 */
	@Override public BaseActivityLogic.IBaseActivity createActivityInterface() {
		return new BaseActivity.ActivityInterfaceDefaultImpl() {
			@Override public boolean notifiesTelemetry() {
				return false;
			}
			// Only the non-impact adapter has customize hints, so the impact adapter is skipped.
			@Override public void onPaperTermsAccepted() {
				if(m_bottomNavigationAdapter instanceof BottomNavigationMenuAdapter) {
					((BottomNavigationMenuAdapter)m_bottomNavigationAdapter).showCustomizeHintsIfNeeded();
				}
			}
		};
	}

	/**
	 * Both logic variants override the same two hooks. Post-migration checks defer to the
	 * fragment's import dialog, and the feature intro is skipped when the user application bottom
	 * sheet is shown instead.
	 */
	@Override
	public BaseActivityLogic createBaseActivityLogic(BaseActivityLogic.IBaseActivity activity) {
		return AllowedFeatures.impactBuild() ? new ImpactActivityLogic(activity) {
			@Override public boolean checkAfterFenleMexMigrateSteps() {
				return RootContainerActivity.this.displayImportDialog();
			}

			@Override public void checkCompleteAppFeatureIntro(AlertsDialogFactory.IFeatureIntroAwareActivity activity) {
				if(!showUserApplicationBottomSheet()) {
					super.checkCompleteAppFeatureIntro(activity);
				}
			}
		} : new ActivityLogic(activity) {
			@Override public boolean checkAfterFenleMexMigrateSteps() {
				return RootContainerActivity.this.displayImportDialog();
			}

			@Override public void checkCompleteAppFeatureIntro(AlertsDialogFactory.IFeatureIntroAwareActivity activity) {
				if(!showUserApplicationBottomSheet()) {
					super.checkCompleteAppFeatureIntro(activity);
				}
			}
		};
	}

	/**
	 * Returns true only when the manager allowed the sheet and it was shown, which tells the
	 * caller to skip its own intro.
	 */
	private boolean showUserApplicationBottomSheet() {

		UserApplicationStateManager manager = UserApplicationStateManager.instance();
		FragmentManager fMgr = getSupportFragmentManager();

		if(manager.allowToShowDialog(fMgr)) {
			UserApplicationStateBottomSheet.show(fMgr);
			return true;
		}
		return false;
	}

	/**
	 * Returns false when no fragment is attached.
	 */
	private boolean displayImportDialog() {
		final IRootContainerFragment fragment = fragment();
		if(fragment != null) {
			return fragment.displayImportDialog();
		}
		return false;
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		final IRootContainerFragment fragment = fragment();
		if(fragment != null) {
			fragment.onWindowFocusChanged(hasFocus);
		}
	}

	/**
	 * The fragment decides whether quotes are subscribed when the activity resumes.
	 */
	@Override public boolean subscribeOnResumeEvent() { return fragment().subscribeOnActivityResume(); }

	@Override public RootActivityDescription description() { return new RootActivityDescription(RootContainerActivity.class); }

	/**
	 * Contract each root fragment implements. Most defaults return false or null, which means not
	 * handled, so the activity falls back to its base behaviour.
	 */
	public interface IRootContainerFragment extends IBaseFragment, IPageConfigurable {
		default void finishedOnIncorrectStartup() { }

		default int getTitleView() {
			return R.layout.root_screen_title;
		}
		default boolean isNavigationRoot() { return true; }    // most fragments of root containers are 'navigation roots', true will be default. Return false if your fragment is not

		default boolean onBackPressed() { return false; }    // return true if back key handled
		default boolean startSearch(Activity activity) { return false; }    // return true if started
		default boolean orderSubmitSnackbarAction() { return false; }

		/** Fragment should return true to app subscribe on quotes during fragment resume and handle it by own or return false.
		 * @return boolean
		 */
		default boolean subscribeOnActivityResume() { return true; }
		/**
		 *
		 * @return Fragment title
		 */
		String getTitle();
		default boolean containsPartitions() {return false;}
		default Boolean toolbarExpanded() { return null; }
		/**
		 * The impact build defaults to NONE and other builds to DISABLED.
		 */
		default BaseFragmentActivity.ToolbarBehavior toolbarBehavior() { return AllowedFeatures.impactBuild() ? BaseFragmentActivity.ToolbarBehavior.NONE : BaseFragmentActivity.ToolbarBehavior.DISABLED; }
		default boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
		default boolean onFyisUpdated() { return false; }	// override to handle FYIs updates in fragment and not in activity level
		/**
		 * Three-way result used by RootContainerActivity.onNavMenuClick: FALSE falls back to the
		 * activity, while TRUE or null stop there.
		 */
		default Boolean onNavMenuClick(View v) { return Boolean.FALSE; }
		@Override
		default void beforeThreeDotMenuAction() { }
		default void onWindowFocusChanged(boolean hasFocus) { }
		default boolean isPrivacyModeToggleEnabled() { return true; }
		@Override
		default boolean supportsBottomSheetConfigMenu() { return !AllowedFeatures.impactBuild(); }

		default boolean enableImpactTradeLaunchpad() { return true; }
		/**
		 * @return true if special dialog to import necessary data on no-paper accounts is needed
		 */
		default boolean displayImportDialog() { return false; }

		default boolean processTradeLaunchpadClick(OrdersTradesPageType type) { return false; }

		/**
		 * True only when hosted by RootContainerActivity and placed in its fragment holder, so the
		 * same fragment nested elsewhere does not report telemetry.
		 */
		@Override
		default boolean notifiesTelemetry() {
			Activity activity = getActivity();
			return activity instanceof RootContainerActivity && getFragment().getId() == ((RootContainerActivity) activity).fragmentHolderId();
		}

		/** Return title to be used as name part of screen name for feedback */
		default String screenNameForFeedback() { return null; }

		/**
		 * Return true when the fragment takes over and will run destinationNavigator itself,
		 * possibly later; false makes the activity run it at once.
		 */
		default boolean navigateAway(Runnable destinationNavigator) { return false; }
	}

	/**
	 * With no fragment yet, the activity counts as a navigation root.
	 */
	@Override public boolean isNavigationRoot() {
		return fragment() == null || fragment().isNavigationRoot();
	}

	/**
	 * Only web-driven fragments and web-app containers with an account selector supply a back
	 * action; others get an empty Optional.
	 */
	@Override public Optional backPressAction() {
		final IRootContainerFragment fragment = fragment();
		if(fragment instanceof WebDrivenFragment) {
			return ((WebDrivenFragment) fragment).backPressAction();
		} else if(fragment instanceof BaseContainerForWebAppWithAccountSelector) {
			return ((BaseContainerForWebAppWithAccountSelector) fragment).getChildBackPressAction();
		}

		return Optional.empty();
	}

	/**
	 * This and the next two quotes accessors return null and log an error when the fragment is not
	 * a quotes provider; canProvideQuotes lets callers check first.
	 */
	@Override public IQuotesAdapter getIQuotesAdapter() {
		IRootContainerFragment fragment = fragment();
		if(fragment instanceof IQuotesProvider) {
			return ((IQuotesProvider) fragment).getIQuotesAdapter();
		} else {
			S.err("IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
			return null;
		}
	}

	@Override
	public IQuotesSubscription quotesSubscription() {
		IRootContainerFragment fragment = fragment();
		if(fragment instanceof IQuotesProvider) {
			return ((IQuotesProvider) fragment).quotesSubscription();
		} else {
			S.err("IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
			return null;
		}
	}

	@Override
	public boolean canProvideQuotes() {
		return fragment() instanceof IQuotesProvider;
	}

	@Override public QuotesPageTracker pageTracker () {
		IRootContainerFragment fragment = fragment();
		if(fragment instanceof IQuotesProvider) {
			return ((IQuotesProvider) fragment).pageTracker();
		} else {
			S.err("IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
			return null;
		}
	}

	/**
	 * Runs destinationNavigator at once unless the fragment took over the navigation.
	 */
	@Override public void navigateAway(final Runnable destinationNavigator) {
		if(!(fragment().navigateAway(destinationNavigator))) {
			destinationNavigator.run();
		}
	}

	/**
	 * The fragment sees key events first; true consumes the event.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(fragment().onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The CQE bottom sheet waits until the tour is dismissed, then shows.
	 */
	@Override public void showImpactTooltip() {
		m_introLayer = new ImpactQuickTourWindow(this, contentView());
		m_introLayer.onDismissListener(() -> {
			showCqeBottomSheet();
		});
		m_introLayer.show();
	}

	/**
	 * Rebuilds the tour only when the saved state marks it as showing, and reattaches the same
	 * dismiss hook as showImpactTooltip.
	 */
	@Override
	public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
		super.onRestoreInstanceStateGuarded(savedInstanceState);
		if (ImpactQuickTourWindow.isShowing(savedInstanceState)){
			m_introLayer = new ImpactQuickTourWindow(this, contentView());
			m_introLayer.onRestoreFromInstanceState(savedInstanceState, contentView());
			m_introLayer.onDismissListener(() -> {
				showCqeBottomSheet();
			});
		}
	}

	/**
	 * Messages that are not CQE messages pass even while the tour is up.
	 */
	@Override public boolean allowToShowBottomSheet(AsyncToastMessage toastMessage) {    //  Should CQE dialog be invoked now?
		// CQE messages are held back while the quick tour is showing
		return m_introLayer == null || !m_introLayer.isShowing() || !(toastMessage instanceof CQEToastMessage);
	}

	/**
	 * Saves the tour state so that onRestoreInstanceStateGuarded can bring it back.
	 */
	@Override
	public void onSaveInstanceStateGuarded(final Bundle outState) {
		super.onSaveInstanceStateGuarded(outState);
		if(m_introLayer != null) {
			m_introLayer.onSaveInstanceState(outState);
		}
	}

	/**
	 * Does nothing when the client does not allow the home page, and uses an empty Bundle when
	 * there is no intent.
	 */
	@Override public void switchFragmentToHomePage() {
		if (!Client.instance().isHomePageAllowed())
			return;

		Bundle bundle = null != getIntent() ? getIntent().getExtras() : new Bundle();
		switchFragment(HomepageFragment.class, bundle);
	}

	/**
	 * Ignored unless the homepage fragment is the current one.
	 */
	@Override public void scrollToHomePageSection(IHomePageNavigationActivity.HomepageSection section) {
		IRootContainerFragment fragment = fragment();
		if (fragment instanceof HomepageFragment) {
			((HomepageFragment)fragment).scrollToSection(section);
		}
	}

	/**
	 * For the notification request, a denial or an API level below 33 resets the rationale-dialog
	 * flag to false; every other request code goes to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PermissionsManager.PERMISSION_REQUEST_NOTIFICATIONS) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !PermissionsManager.isNotificationsPermissionGranted(permissions, grantResults)) {
				PermissionsManager.notificationsPermissionRationaleDialogShown(false);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Stores the fragment class and its extra data; nothing is saved when user storage is not
	 * available.
	 */
	private void saveLastActiveFragment(IRootContainerFragment fragment) {
		final IUserPersistentStorage ups = UserPersistentStorage.instance();
		if(ups != null) {
			Class<?> fragmentClass = fragment.getFragment().getClass();
			S.log("saving last Active fragment: "+fragmentClass, true);
			ups.lastActiveFragment(fragmentClass);
			ups.lastActiveFragmentExtraData(fragment.extraDataForPersistent());
		}
	}

	/**
	 * Like onBulletinsUpdated below, the fragment handles the update first and the activity
	 * handles it only when the fragment returns false.
	 */
	@Override public void onFyisUpdated() {
		if(!fragment().onFyisUpdated()) {
			super.onFyisUpdated();
		}
	}

	@Override public void onBulletinsUpdated(BulletinsMessageHandler handler) {
		if(!fragment().onBulletinsUpdated(handler)) {
			super.onBulletinsUpdated(handler);
		}
	}

	@Override public void finishedOnIncorrectStartup() {
		if(fragment() != null) {
			fragment().finishedOnIncorrectStartup();
		}
	}

	/**
	 * With no fragment, the FYI button is shown.
	 */
	@Override public boolean showHeaderFyiButton() {
		return fragment() == null || fragment().allowNotificationsOnToolbar();
	}
	/**
	 * Title, title view, toolbar behaviour and expansion all come from the fragment; nothing
	 * changes while no fragment is attached.
	 */
	@Override public void setupHeader() {
		final IRootContainerFragment fragment = fragment();
		if(fragment != null) {
			setTitle(fragment.getTitle(), fragment.getTitleView());
			setBehaviors(fragment.toolbarBehavior(), true, fragment.toolbarExpanded());
		}
	}

	/**
	 * After the tool views are cleared, the navigation icon returns to the default menu opener,
	 * which also refreshes the bottom nav through setNavigationType.
	 */
	@Override public void clearToolbarToolViews() {
		super.clearToolbarToolViews();
		setNavigationType(TwsToolbar.defaultMenuOpener());
	}
	/**
	 * A portfolio container switches directly. Otherwise the page is remembered for
	 * onAttachFragment, and the container is opened when navigateIfNeeded is true. False is
	 * returned because that switch completes later, or only after some future attach when
	 * navigateIfNeeded is false.
	 */
	@Override
	public boolean switchToPortfolioPage(PortfolioPageNames pageName, boolean navigateIfNeeded) {
		IRootContainerFragment fr = fragment();
		if (fr instanceof IPortfolioContainer) {
			return ((IPortfolioContainer)fr).switchToPortfolioPage(pageName, navigateIfNeeded);
		} else {
			m_needToSwitchToPortfolioPage = pageName;
			if (navigateIfNeeded)
				changeFragment(SharedFactory.getClassProvider().getPortfolioContainerFragment(), new Bundle());
			return false;
		}
	}

	@Override public void switchPage(Class cls, Bundle args) {
		changeFragment(cls, args);
	}

	@Override public boolean supportsTooltips() {
		return true;
	}
	@Override public boolean supportsWideScreen() { return true; }

	@Override public boolean supportsTheming() {
		return true;
	}

	@Override public boolean allowShowNavMenu() { return true; }

	@Override public boolean supportsCQEPendingTasks() { return true; }

	/**
	 * False when no fragment is attached.
	 */
	@Override public boolean configItemsPresent() {
		IRootContainerFragment configItems = fragment();
		if (configItems != null)
			return configItems.configItemsPresent();
		else
			return false;
	}

	/**
	 * Never returns null: a missing fragment or a null list becomes an empty ArrayList.
	 */
	@Override public List<PageConfigContext> configItemsList() {
		List<PageConfigContext> result = null;
		if(fragment() != null) {
			result = fragment().configItemsList();
		}
		return result != null ? result : new ArrayList<>();
	}

	/**
	 * May return null when the bottom-nav feature is off or the adapter was destroyed.
	 */
	public NavigationBase getBottomNavigationMenu() {
		return m_bottomNavigationAdapter;
	}
}
