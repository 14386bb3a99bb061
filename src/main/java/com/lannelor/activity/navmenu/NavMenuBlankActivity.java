/*
 * Placeholder root screen that, on a fresh creation, picks the screen the user should land on and
 * starts it. If it is still resumed a second later, it shows a trouble area where problems can be
 * reported. openDestinationActivity sends users for whom isNewRoUser is true to the portfolio and
 * paid or demo clients to the stored last activity and fragment. That stored choice is migrated,
 * defaulted and filtered by feature flags, and an FYI intent can take its place; any other client
 * is logged out. allowedToCreate and allowedToShow share m_collapsing and m_firstOpen to spot a
 * return to this screen while no stack collapse is running, and then open quotes instead.
 */
package com.lannelor.activity.navmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lannelor.activity.account.AccountActivity;
import com.lannelor.activity.account.AccountFragment;
import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.INavigationRootActivity;
import com.lannelor.activity.base.IRootActivity;
import com.lannelor.activity.calendar.CalendarActivity;
import com.lannelor.activity.calendar.CalendarContainerFragment;
import com.lannelor.activity.fenlemex.ScannersLibraryWebAppFragment;
import com.lannelor.activity.fenlemex.ScannersWebAppActivity;
import com.lannelor.activity.exercise.OptionExerciseListActivity;
import com.lannelor.activity.exercise.OptionExerciseListFragment;
import com.lannelor.activity.homepage.HomepageActivity;
import com.lannelor.activity.homepage.HomepageFragment;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.mta.MtaActivity;
import com.lannelor.activity.mta.MtaFragment;
import com.lannelor.activity.quotes.QuotesActivity;
import com.lannelor.activity.scanners.ScannerActivity;
import com.lannelor.activity.scanners.ScannersListActivity;
import com.lannelor.activity.scanners.ScannersListFragment;
import com.lannelor.activity.melneno.restapiwebapp.news2.NewsActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.impact.feedback.FeedbackLogic;
import com.lannelor.impact.navigation.ImpactMenuItemProvider;
import com.lannelor.shared.app.LogoutManager;
import com.lannelor.shared.bulletin.ISkipBulletinDisplay;
import com.lannelor.shared.fyi.BaseFyiListLogic;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.IClassProvider;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.RootActivityDescription;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.LogoutState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.S;

public class NavMenuBlankActivity extends BaseActivity implements INavigationRootActivity, IRootActivity,
    ISkipBulletinDisplay {

    /**
     * Milliseconds the screen must stay resumed before the trouble area is shown.
     */
    private static final int ONE_SEC = 1000;

    private Handler m_handler;

    /**
     * Null when unknown, otherwise the collapser state captured in allowedToCreate on its fail
     * path; allowedToShow reads it and then resets it to null.
     */
    private Boolean m_collapsing;

    /**
     * True only between a fresh creation and the next allowedToShow, so the quotes redirect is
     * skipped for that first show.
     */
    private boolean m_firstOpen;

    private View m_troubleContainer;

    private final Runnable UPLOAD_FAILED_TASK = new Runnable() {
        @Override
        public void run() {
            BaseUIUtil.openLogsDialog(NavMenuBlankActivity.this).show();
        }
    };

    /**
     * Posted on resume and removed on pause and on the next resume, so the area appears only after
     * a full second in the resumed state.
     */
    private Runnable m_showTrouble = new Runnable() {

        @Override
        public void run() {
            m_troubleContainer.setVisibility(View.VISIBLE);
            S.err("Trouble Aarea shown on NAV Blank !");
        }
    };
    
    @Override
    public boolean supportsTheming() {
        return true;
    }
    
    @Override
    public boolean allowShowNavMenu() {
        return false;
    }
    
    @Override
    public boolean showFeedbackButton() {
        return false;
    }

    @Override
    public boolean allowFeatureIntro() {
        return false;
    }

    @Override
    public boolean allowedToCreate(boolean fail) {
        if (fail) {
            // The collapse state is captured only when fail is true; it is kept for the next
            // allowedToShow call.
            m_collapsing = ActivityStackCollapser.instance().isCollapsing();
        }
        // Calls the base allowedToShow, not this class's override, so the quotes redirect logic
        // does not run here.
        return super.allowedToShow();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.nav_menu_blank_activity);
        m_handler = new Handler();
        
        m_troubleContainer = findViewById(R.id.trouble_report_container);
        final Button openNav = (Button) findViewById(R.id.open_navigation);
        openNav.setText(BaseUIUtil.convertToStyledText(L.getString(R.string.OPEN_NAVIGATION_UDERLINED)));
        final Button reportProblems = (Button) findViewById(R.id.report_problems);
        reportProblems.setText(BaseUIUtil.convertToStyledText(L.getString(R.string.REPORT_PROBLEM_UDERLINED)));
        
        // Only a fresh creation chooses and opens the destination; a screen recreated from saved
        // state does not open it again.
        if (savedInstanceState == null) {            
            openDestinationActivity(this);
            m_firstOpen = true;
        }
    }

    @Override
    public boolean allowedToShow() {
        // Whether a collapse is running comes from m_collapsing when it is set and from the live
        // collapser otherwise. Example: m_collapsing null, collapser idle and m_firstOpen false
        // opens quotes; m_collapsing true, or a first open, skips the redirect.
        if ((m_collapsing == null || !m_collapsing)
            && (m_collapsing != null || !ActivityStackCollapser.instance().isCollapsing())
            && !m_firstOpen) {
            // it means we are restored from background when this activity is active
            final Intent intentToQuotes = ActivityStackCollapser.collapseToQuotesIntent(NavMenuBlankActivity.this);
            intentToQuotes.putExtra("open_in_root", true);
            startActivity(intentToQuotes);
            S.err("restoring NavMenuBlankActivity when not collapsing - open QuotesActivity");
        }
        // Both flags are reset, so each captured state and the first-open exemption apply to one
        // allowedToShow call only.
        m_collapsing = null;
        m_firstOpen = false;
        return super.allowedToShow();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Removing any task still pending from an earlier resume before posting keeps at most one
        // trouble task queued.
        hideTroubleArea();
        // m_handler stays null until onCreateGuarded runs.
        if (m_handler != null) {
            m_handler.postDelayed(m_showTrouble, ONE_SEC);
        }
    }
    
    private void hideTroubleArea() {
        if (m_handler != null) {
            m_handler.removeCallbacks(m_showTrouble);
        }
        if (m_troubleContainer != null) {
            m_troubleContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideTroubleArea();
    }

    public static void openDestinationActivity(final AppCompatActivity activity) {
        final Client client = Client.instance();
        // Checked in order: isNewRoUser first, then paid or demo, and any other client is logged
        // out.
        if (client.isNewRoUser()) {
            openPortfolio(activity);
        } else if (client.isPaidOrDemo()) {
            Intent intent = null;
            Class<? extends Activity> rootActivity = null;
            Class<? extends Fragment> fragment = null;
            String extraData = null;
            // create default or last active fragment
            final IUserPersistentStorage storage = UserPersistentStorage.instance();
            // With no storage, all three last-active values stay null and the defaults below
            // apply.
            if (null != storage) {
                rootActivity = storage.lastActiveActivity();
                fragment = storage.lastActiveFragment();
                extraData = storage.lastActiveFragmentExtraData();
            }
            final boolean homePageAllowed = HomepageFragment.isHomePageAllowed();
            // showHomePage is true when there is no storage or the storage says the homepage has
            // not been shown.
            final boolean showHomePage = !(null != storage && storage.isHomepageShown());
            Intent fyiIntent = null;
            if (Control.instance().allowedFeatures().allowIBBot()) {
                fyiIntent = BaseFyiListLogic.createFyiIntentIfNeeded(activity);
            }
            // Only an activity other than RootContainerActivity is mapped; an activity with no
            // mapping keeps its own class and is opened directly.
            if (null != rootActivity && !rootActivity.equals(RootContainerActivity.class)) {
                // migration from old, non fragment based version
                final Class<? extends Fragment> migrationValue = migrateActivityToFragmentClassIfNeeded(rootActivity);
                if (null != migrationValue) {
                    rootActivity = RootContainerActivity.class;
                    fragment = migrationValue;
                }
            }
            if (null == rootActivity) {
                rootActivity = RootContainerActivity.class;
            }

            // Inside the root container the fragment defaults to quotes, the homepage then
            // overrides it and drops the FYI intent, and feature checks follow. Example: no stored
            // state, homepage allowed and not yet shown gives the homepage fragment, no FYI
            // intent, and an intent built by getLastActiveActivityIntent.
            if (rootActivity.equals(RootContainerActivity.class)) {
                if (null == fragment) {
                    // set quotes as default fragment
                    fragment = SharedFactory.getClassProvider().getQuotesFragment();
                }
                if (homePageAllowed && showHomePage) {
                    fragment = SharedFactory.getClassProvider().getHomepageFragment();
                    fyiIntent = null;
                }
                // In this branch intent stays null, so any FYI intent is dropped and the portfolio
                // fragment is opened.
                if (!homePageAllowed && BaseUtils.equals(fragment.getName(), HomepageFragment.class.getName())) {
                    fragment = SharedFactory.getClassProvider().getPortfolioContainerFragment();
                    S.log("Homepage is not allowed. " + fragment + " will be used instead");
                } else {
                    if (Control.instance().allowedFeatures().disableOptionExercise()
                        && BaseUtils.equals(OptionExerciseListFragment.class.getName(), fragment.getName())) {
                        fragment = SharedFactory.getClassProvider().getQuotesFragment();
                        S.log("Option Exercise is not allowed. " + fragment + " will be used instead");
                    } else if (SharedFactory.getClassProvider().getNewsFragment().equals(fragment)) {
                        fragment = allowedNewsFragment();
                    }
                    // An FYI intent, when present, wins over the fragment chosen above; only when
                    // it is null is the last-active intent built.
                    intent = fyiIntent;
                }
            } else {
                intent = fyiIntent;
            }
            if (null == intent) {
                intent = getLastActiveActivityIntent(activity, rootActivity, fragment, extraData);
            }

            // Every chosen intent, the FYI one included, is marked to open in root.
            intent.putExtra("open_in_root", true);
            activity.startActivity(intent);
        } else {
            S.warning("Nav blank can not define initial activity. Login cancelled already! Logging out...");
            LogoutManager.applicationLogOut(LogoutState.REGULAR);
        }

        // Runs on every branch, the logout branch included.
        if (AllowedFeatures.impactBuild()) {
            FeedbackLogic.onLogin();
        }
    }

    /**
     * Maps a formerly standalone activity to the fragment class that RootContainerActivity hosts
     * in its place; an unknown activity gives null, and the caller then keeps the activity as
     * stored.
     */
    private static Class<? extends Fragment> migrateActivityToFragmentClassIfNeeded(final Class<? extends Activity> activity) {
        final IClassProvider classProvider = SharedFactory.getClassProvider();
        if (activity.equals(HomepageActivity.class)) {
            return classProvider.getHomepageFragment();
        } else if (activity.equals(AccountActivity.class)) {
            return AccountFragment.class;
        } else if (activity.equals(QuotesActivity.class)) {
            return classProvider.getQuotesFragment();
        } else if (activity.equals(classProvider.getOrdersTradesActivity())) {
            return classProvider.getOrdersTradesFragment();
        } else if (activity.equals(OptionExerciseListActivity.class)) {
            return OptionExerciseListFragment.class;
        } else if (activity.equals(ScannersListActivity.class)) {
            return ScannersListFragment.class;
        } else if (activity.equals(ScannersWebAppActivity.class)) {
            return ScannersLibraryWebAppFragment.class;
        } else if (activity.equals(MtaActivity.class)) {
            return MtaFragment.class;
        } else if (activity.equals(CalendarActivity.class)) {
            return CalendarContainerFragment.class;
        } else if (NewsActivity.class.equals(activity)) {
            return allowedNewsFragment();
        }
        return null;
    }

    private static Class<? extends Fragment> allowedNewsFragment() {
        return SharedFactory.getClassProvider().getNewsFragment();
    }

    private static void openPortfolio(Activity activity) {
        // default destination is Portfolio for new RO user
        final Intent portfolioIntent = new Intent(activity, RootContainerActivity.class);
        portfolioIntent.putExtra("com.lannelor.root.fragment",
            SharedFactory.getClassProvider().getPortfolioContainerFragment());
        activity.startActivity(portfolioIntent);
    }
    
    /**
     * Scans the menu items for the stored destination. An item matches when its intent targets the
     * last activity, or when its fragment class equals the last fragment and, if a tag was stored,
     * its extraData equals that tag. Exactly one match is used; zero or several matches fall
     * through to the rules below.
     */
    @SuppressWarnings("unchecked")
    private static Intent getLastActiveActivityIntent(AppCompatActivity activity, Class<? extends Activity> lastActivity,
        Class<? extends Fragment> fragment, final String fragmentTag) {
        Intent intent;
        final String lastActivityName = lastActivity.getName();
        // lastFragmentName is null unless the last activity is the root container, so fragment
        // matching only happens there.
        String lastFragmentName = lastActivityName.equals(RootContainerActivity.class.getName()) && fragment != null
            ? fragment.getName() : null;
        final Map<String, MenuItemDataHolder> items;
        if (AllowedFeatures.impactBuild()) {
            items = ImpactMenuItemProvider.INSTANCE.getMenuItems(activity, false);
        } else {
            items = TwsMenuItemProvider.INSTANCE.getMenuItems(activity, false);
        }
        final List<Intent> foundItems = new ArrayList<>();
        for (final String id : items.keySet()) {
            MenuItemDataHolder holder = items.get(id);
            final Intent menuItemIntent = holder.intent();
            final Class<? extends Fragment> menuItemFragment = (Class<? extends Fragment>) holder.fragmentClass();
            if (menuItemIntent != null && menuItemIntent.getComponent() != null
                && BaseUtils.equals(menuItemIntent.getComponent().getClassName(), lastActivityName)) {
                foundItems.add(menuItemIntent);
                // An item matched by its activity is not also checked by fragment, so it adds one
                // entry rather than two.
                continue;
            }
            if (menuItemFragment != null && menuItemFragment.getName().equals(lastFragmentName)) {
                // add fragment to root activity
                final Intent rootActivityIntent = new Intent(activity, lastActivity);
                if (menuItemIntent != null && menuItemIntent.getExtras() != null) {
                    rootActivityIntent.putExtras(menuItemIntent.getExtras());
                }
                rootActivityIntent.putExtra("com.lannelor.root.fragment", menuItemFragment);
                if (fragmentTag != null) {
                    if (BaseUtils.equals(fragmentTag, holder.extraData())) {
                        foundItems.add(rootActivityIntent);
                    }
                } else {
                    foundItems.add(rootActivityIntent);
                }
            }
        }

        // Example: two menu items share the stored fragment class and no tag was stored, giving
        // two matches; that falls to the rules below and ends on quotes unless the fragment is the
        // portfolio.
        if (foundItems.size() == 1) {
            intent = foundItems.get(0);
        } else {
            // custom rules
            if (BaseUtils.equals(lastActivityName, ScannerActivity.class.getName())) {
                // A stored ScannerActivity opens either ScannersWebAppActivity or ScannerActivity,
                // depending on allowCCPScanners.
                intent = new Intent(activity, Control.instance().allowedFeatures().allowCCPScanners() ?
                    ScannersWebAppActivity.class : ScannerActivity.class);
            } else if (BaseUtils.equals(lastActivityName, RootContainerActivity.class.getName())
                && BaseUtils.equals(fragment, SharedFactory.getClassProvider().getPortfolioContainerFragment())) {
                intent = new Intent(activity, lastActivity);
                intent.putExtra("com.lannelor.root.fragment",
                    SharedFactory.getClassProvider().getPortfolioContainerFragment());
            } else {
                S.warning(
                    "Problem with location of last active activity! Returning quotes. Found items: " +
                        foundItems);
                
                // The fallback keeps the last activity class but puts the quotes fragment on it.
                intent = new Intent(activity, lastActivity);
                intent.putExtra("com.lannelor.root.fragment", SharedFactory.getClassProvider().getQuotesFragment());
            }
        }
        S.log("Last activity intent: " + intent, true);
        return intent;
    }

    @Override
    public boolean isFeatureBottomNavMenu() {
        return false;
    }

    public void onLogUpload(View view) {
        // UPLOAD_FAILED_TASK is handed to the uploader; when run, it opens the logs dialog.
        Uploader.uploadErrorReport(this, null, UPLOAD_FAILED_TASK);
    }

    @Override
    public RootActivityDescription description() {
        return new RootActivityDescription(NavMenuBlankActivity.class);
    }

    @Override
    public boolean isHandleStartupMode() {
        return false;
    }

    @Override
    public boolean allowSmsToIbKeyAds() {
        return false;
    }
}
