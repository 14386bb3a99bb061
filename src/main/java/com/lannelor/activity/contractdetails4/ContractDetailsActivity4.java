/*
 * Hosts the contract details screens as pages of a ViewPager2 filled by
 * ContractDetails4PagerAdapter and sends activity-level events (back, dialogs, results, bulletins,
 * privacy, config menu) to its ContractDetailsFragment4 pages. The pager ignores direct swipes: a
 * gesture overlay pages it with fake drags, but only for touches that start above the bottom of
 * the active page's toolbar. The nested subscription object records which child subscriptions each
 * page registered. On every page selection it unsubscribes the pages that are more than one away
 * from the current one. The page-change callback is registered in onResume and removed in onPause,
 * so page indices are only tracked while the activity is resumed.
 */
package com.lannelor.activity.contractdetails4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.SharedBaseFragment;
import com.lannelor.activity.contractdetails.ICDSubscriptionsManager;
import com.lannelor.activity.contractdetails.IContractDetails;
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.bulletin.BulletinsMessageHandler;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.lannelor.util.UIUtil;
import com.connection.util.ILog;
import com.google.android.material.tabs.TabLayout;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import orders.OrderDataRecord;

import utils.NamedLogger;

/**
 * Resolves its subscription lazily through getSubscription and answers subscription lookups from
 * sections by searching the resumed page's child fragments.
 */
public class ContractDetailsActivity4 extends BaseActivity<ContractDetailsActivity4.ContractDetailsActivitySubscription4>
    implements IPageConfigurable, IContractDetails, ICDSubscriptionsManager
{
    /**
     * Page selections arrive only while this callback is registered between onResume and onPause,
     * and the configuration workaround also receives it.
     */
    public class PageChangeListener extends ViewPager2.OnPageChangeCallback
    {
        @Override public void onPageSelected(int position)
        {
            super.onPageSelected(position);
            // This stores the index and may unsubscribe distant pages; it does nothing when paging
            // is not an allowed feature.
            getSubscription().currentScreenIndex(position);
        }
    }

    /**
     * Holds page-level subscription state. Children register under their screen index, page
     * changes unsubscribe distant screens, and destroy tears down every child it has recorded.
     */
    public static class ContractDetailsActivitySubscription4 extends StatefullSubscription
    {
        /**
         * Maps a screen index to the keys of the child subscriptions registered by that screen.
         * The keys stay here after unsubscribeChildren and are removed only by destroy.
         */
        public final Map<Integer, Set<SubscriptionKey>> m_subscriptionKeys;
        /**
         * Stays 0 whenever paging is disallowed, because the setter returns early in that case.
         */
        public int m_currentScreenIndex;
        /**
         * Orders keys with SUBCRIBE_FIRST_UNSUBSCRIBE_LAST priority after keys with any other
         * priority. Keys with equal priority compare as 0, so their stream order is kept.
         */
        public final Comparator<SubscriptionKey> m_unsubscribeOrderComparator;

        public ContractDetailsActivitySubscription4(SubscriptionKey subscriptionKey)
        {
            super(subscriptionKey);
            m_subscriptionKeys = new HashMap<>();
            m_currentScreenIndex = 0;
            // Left has that priority and right does not: the result is 1, so left sorts later. The
            // reverse case returns -1.
            m_unsubscribeOrderComparator = (left, right) -> {
                if (left.processPriority() == right.processPriority())
                    return 0;
                return left.processPriority() == BaseSubscription.ProcessPriority.SUBCRIBE_FIRST_UNSUBSCRIBE_LAST ?
                        1 : -1;
            };
            // Registers with the manager as soon as the object is built, so SubscriptionMgr can
            // find it before any page exists.
            SubscriptionMgr.setSubscription(this);
        }

        @Override public String loggerName() { return "ContractDetailsActivitySubscription4"; }

        @Override public void destroy(Activity activity) { destroy((ContractDetailsActivity4)activity); }

        public int currentScreenIndex()
        {
            return m_currentScreenIndex;
        }

        public void currentScreenIndex(int currentScreenIndex)
        {
            // When paging is off, neither the index nor the child subscriptions change.
            if( !AllowedFeatures.allowContractDetailsPaging() )
            {
                logger().log(".currentScreenIndex Contract details paging is not allowed");
                return;
            }
            m_currentScreenIndex = currentScreenIndex;
            // Runs after the index is stored, because the kept window (current ±1) is computed
            // from the new value.
            unsubscribeChildren();
        }

        @Override public void onSubscribe() {}
        @Override public void onUnsubscribe() {}

        public void destroy(ContractDetailsActivity4 cda)
        {
            logger().debug(".destroy");
            // Destroys every registered child on every screen, not just the far ones.
            // Unsubscribe-last keys go last, and keys the manager no longer knows are skipped.
            m_subscriptionKeys.values()
                    .stream()
                    .flatMap(Collection::stream)
                    .sorted(m_unsubscribeOrderComparator)
                    .map(SubscriptionMgr::getSubscriptionByKey)
                    .filter(Objects::nonNull)
                    .forEach(subscr -> subscr.destroy((IBaseFragment)null))
            ;
            // The map is cleared before super.destroy, so a later page change finds nothing to
            // unsubscribe.
            m_subscriptionKeys.clear();
            super.destroy(cda);
        }

        public void registerChildSubscription(BaseSubscription subscription, int screenIdx)
        {
            if( !AllowedFeatures.allowContractDetailsPaging() )
            {
                logger().log(".registerChildSubscription Contract details paging is not allowed");
                return;
            }
            // The key is added on the UI thread, where page-selection callbacks read and filter
            // the same HashMap. The log line therefore shows the current index at the moment the
            // task runs.
            runOnUIThread(() ->
            {
                logger().debug(".registerChildSubscription." +
                        " CD index: " + m_currentScreenIndex +
                        " Subscription key: " + subscription.subscriptionKey());
                // The key goes under the caller's screenIdx and not under m_currentScreenIndex, so
                // a neighbour page that is still loading is filed under its own screen. A set
                // ignores a key registered twice.
                getOrCreateCurrentKeys(screenIdx).add(subscription.subscriptionKey());
            });
        }

        public final Set<SubscriptionKey> getOrCreateCurrentKeys(int screenIdx)
        {
            // Creates the empty set on first use. A screen index never seen before gets a new
            // entry.
            return m_subscriptionKeys.computeIfAbsent(screenIdx, screen -> new HashSet<>());
        }

        public final void unsubscribeChildren()
        {
            // unsubscribe all screens except the current one and its direct neighbours
            m_subscriptionKeys.keySet()
                    .stream()
                    .filter(availableIdx ->
                            availableIdx < m_currentScreenIndex - 1 || availableIdx > m_currentScreenIndex + 1)
                    .sorted()
                    .map(idx -> {
                        logger().debug("ContractDetailsActivitySubscription4.unsubscribeChildren filtered idx: " + idx);
                        return m_subscriptionKeys.get(idx);
                    })
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    // keys marked unsubscribe-last are processed last
                    .sorted(m_unsubscribeOrderComparator)
                    .forEach(key -> {
                        BaseSubscription subscription = SubscriptionMgr.getSubscriptionByKey(key);
                        if( subscription != null )
                        {
                            // Only the subscribed flag is switched off. The subscription and its
                            // key stay registered, so the screen can subscribe again when it comes
                            // back within range.
                            subscription.setSubscribed(false);
                            logger().debug("ContractDetailsActivitySubscription4.unsubscribeChildren unsubscribed subscription: " + subscription);
                        }
                        else
                            logger().err("ContractDetailsActivitySubscription4.unsubscribeChildren. Can't find subscription for the key: " + key);
                    })
            ;
        }
    }

    /**
     * Set once by createSubscription. Until then getSubscription falls back to locateSubscription.
     */
    private ContractDetailsActivitySubscription4 m_subscription;
    /**
     * One page on each side stays built. unsubscribeChildren keeps the same one-page window
     * subscribed.
     */
    private static final int OFFSCREEN_PAGES_LIMIT = 1;
    private final ILog m_logger;
    private ViewPager2 m_viewPager;
    private TabLayout m_indicator;
    private ContractDetails4PagerAdapter m_pagerAdapter;
    private final ViewPager2.OnPageChangeCallback m_pageChangeCallback;
    private Tooltip m_toolTip;
    private GestureOverlayView m_gestureOverlayView;
    /**
     * Last x coordinate of a fake drag, used to turn absolute MOVE positions into deltas. Starts
     * at -1 and is reseeded on each ACTION_DOWN that begins a drag.
     */
    private float m_lastTouchValue;

    public ContractDetailsActivity4()
    {
        m_logger = new NamedLogger("ContractDetailsActivity4@" + hashCode());
        m_pageChangeCallback = new PageChangeListener();
        m_lastTouchValue = -1f;
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        setFeatureFullscreen();

        setContentView(R.layout.contract_details_activity_4);

        m_viewPager = findViewById(R.id.viewpager);
        m_pagerAdapter = new ContractDetails4PagerAdapter(this, getIntent().getExtras());

        // Swipes on the pager itself are disabled. Paging only happens through the fake drags in
        // handlePagingTouchEvent.
        m_viewPager.setUserInputEnabled(false);
        m_viewPager.setOffscreenPageLimit(OFFSCREEN_PAGES_LIMIT);
        m_indicator = findViewById(R.id.indicator);
        m_viewPager.setAdapter(m_pagerAdapter);
        // links the tab indicator to the pager; tabs themselves are not clickable
        OneWayTabLayoutMediator mediator = new OneWayTabLayoutMediator(m_indicator, m_viewPager, (tab, position) -> {
            tab.view.setClickable(false);
        });
        mediator.attach();

        // place the indicator right below the action bar
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_indicator.getLayoutParams();
        // Example: a 56 px action bar and an 8 px indicator give a top margin of 48 px, so the
        // indicator's bottom edge lines up with the bottom of the action bar.
        lp.topMargin = L.getDimensionPixels(R.dimen.abc_action_bar_default_height_material) -
            L.getDimensionPixels(R.dimen.cd4_carousel_indicator_height);

        // With zero or one page there is nothing to page through. The indicator is hidden and the
        // index is pinned to 0.
        if( m_pagerAdapter.getItemCount() < 2 )
        {
            m_indicator.setVisibility(View.GONE);
            getSubscription().currentScreenIndex(0);
        }
        else
        {
            // A fresh start takes the adapter's starter page. A restored activity reuses the index
            // kept in the subscription, because the pager starts again at 0.
            int starterItem = savedInstanceState == null ?
                    m_pagerAdapter.starterItem() :
                    getSubscription().currentScreenIndex();
            // Passing false jumps straight to the page without animating through the pages in
            // between.
            m_viewPager.setCurrentItem(starterItem, false);
            getSubscription().currentScreenIndex(starterItem);
            // Selecting the tab is posted 100 ms later, after the mediator has built the tabs. The
            // lambda captures starterItem, which must therefore be effectively final.
            m_indicator.postDelayed(() -> m_indicator.getTabAt(starterItem).select(), 100L);
        }

        m_gestureOverlayView = findViewById(R.id.touchOverlay);
        // All four gesture phases go to one handler, which branches on the MotionEvent action.
        m_gestureOverlayView.addOnGestureListener(new GestureOverlayView.OnGestureListener()
        {
            @Override public void onGestureStarted(GestureOverlayView g, MotionEvent e)
            {
                handlePagingTouchEvent(e);
            }
            @Override public void onGesture(GestureOverlayView g, MotionEvent e)
            {
                handlePagingTouchEvent(e);
            }
            @Override public void onGestureEnded(GestureOverlayView g, MotionEvent e)
            {
                handlePagingTouchEvent(e);
            }
            @Override public void onGestureCancelled(GestureOverlayView g, MotionEvent e)
            {
                handlePagingTouchEvent(e);
            }
        });
    }

    @Override
    public void onDestroyGuarded()
    {
        // detach the adapter so the pager's fragments are released
        if( m_viewPager != null )
        {
            // Clearing the adapter before dropping the references lets the pager release its page
            // fragments while the activity is torn down.
            m_viewPager.setAdapter(null);
            m_viewPager = null;
        }

        m_pagerAdapter = null;
        m_toolTip = null;

        // The superclass runs last, after this activity's own views are released.
        super.onDestroyGuarded();
    }

    @Override
    public void onConfigurationChangeGuarded(Configuration newConfiguration)
    {
        // on rotation, apply the ViewPager2 layout workaround
        super.onConfigurationChangeGuarded(newConfiguration);
        ViewPager2 vp = m_viewPager;
        ContractDetails4PagerAdapter pa = m_pagerAdapter;
        // Only runs with more than one page and a live pager, since a single page cannot show the
        // layout problem.
        if(
            pa != null
            && pa.getItemCount() > 1
            && vp != null
        )
        {
            if(
                newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE
            )
            {
                // The page-change callback is handed to the helper as a singleton list, so it goes
                // through the workaround with the pager.
                UIUtil.viewPager2_bug175796502
                    (
                        vp,
                        Collections.singletonList(m_pageChangeCallback),
                        m_logger
                    );
            }
        }
    }

    @Override public void onLayoutChanged
    (
        View v,
        int left,
        int top,
        int right,
        int bottom,
        int oldLeft,
        int oldTop,
        int oldRight,
        int oldBottom
    )
    {
        // The config menu view is looked up inside the resumed page. Pages that are not resumed
        // are ignored.
        @Nullable SharedBaseFragment activeFrag = findActiveFragment();
        @Nullable View configView = activeFrag != null ?
            activeFrag.findViewById(R.id.page_config_menu) :
            null;
        // The tooltip moves only while it is on screen and the active page has a config menu view
        // to anchor it. The changed view v is cast to FrameLayout as the container.
        if
        (
            m_toolTip != null &&
            configView != null &&
            m_toolTip.state() == Tooltip.State.SHOWING
        )
            m_toolTip.update((FrameLayout) v, configView);
    }

    /**
     * Returns the screen y of the active toolbar's bottom edge. Example: a toolbar at screen y 100
     * that is 120 px tall gives 220.
     */
    private float pagingTouchMaxValue()
    {
        @Nullable ContractDetailsFragment4 activeFrag = findActiveFragment();
        if( activeFrag == null ) {
            m_logger.err(".pagingTouchMaxValue activeFrag is null");
            // Returning 0 means no touch (rawY is not below 0) can start a drag while no page is
            // resumed.
            return 0;
        }

        View toolbar = activeFrag.toolbar();
        if( toolbar == null ) {
            m_logger.err(".pagingTouchMaxValue toolbar is null");
            return 0;
        }

        int[] coordinates = new int[2];
        toolbar.getLocationOnScreen(coordinates);

        return (float) (coordinates[1] + toolbar.getHeight());
    }

    /**
     * Changes the enabled state of the active page's toolbar only. It logs and does nothing if the
     * page or its toolbar is missing.
     */
    private void toolbarEnabled( boolean b )
    {
        @Nullable ContractDetailsFragment4 activeFrag = findActiveFragment();
        if( activeFrag == null ) {
            m_logger.err(".toolbarEnabled activeFrag is null");
            return;
        }

        View toolbar = activeFrag.toolbar();
        if( toolbar == null ) {
            m_logger.err(".toolbarEnabled toolbar is null");
            return;
        }

        toolbar.setEnabled(b);
    }

    /**
     * Pages the view pager by fake dragging when a touch starts above the bottom of the active toolbar.
     */
    private void handlePagingTouchEvent(MotionEvent event)
    {
        if( !AllowedFeatures.allowContractDetailsPaging() )
            return;

        if( m_viewPager == null )
            return;

        switch (event.getAction())
        {
            // Any ending re-enables the toolbar that ACTION_MOVE disabled and finishes the fake
            // drag, so the pager settles on a page.
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: {
                toolbarEnabled(true);
                m_viewPager.endFakeDrag();
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // A new drag starts only when none is running and the touch lies above the toolbar
                // bottom. With the 220 boundary, a touch at rawY 150 starts paging and one at rawY
                // 300 does not.
                if
                (
                    !m_viewPager.isFakeDragging()
                    &&
                    event.getRawY() < pagingTouchMaxValue()
                )
                {
                    m_viewPager.beginFakeDrag();
                    // seed starting (x) position
                    m_lastTouchValue = event.getX();
                }
                break;
            }
            // Moves count only after a DOWN has started a fake drag. Any other touch passes
            // through without paging.
            case MotionEvent.ACTION_MOVE: {
                if (m_viewPager.isFakeDragging()) {
                    // The toolbar is disabled while dragging so that releasing the finger over it
                    // does not also trigger a toolbar action.
                    toolbarEnabled(false);
                    float newTouchValue = event.getX();
                    // compute relative change in (x) position
                    float dragValue = newTouchValue - m_lastTouchValue;
                    // Example: x moving from 300 to 260 gives fakeDragBy(-40). Storing the new x
                    // makes the next move relative to this one.
                    m_viewPager.fakeDragBy(dragValue);
                    m_lastTouchValue = newTouchValue;
                }
                break;
            }
        }
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();

        // This runs before the legacy check, so it still happens when the activity is about to
        // hand over and finish.
        applyConfigIconVisibility();

        if( Config.INSTANCE.showLegacyContractDetails() )
        {
            // When the legacy screen is configured, this activity hands over and finishes. It
            // returns before registering the page callback.
            openLegacyContractDetails();
            return;
        }

        if( m_viewPager != null ) // NPE-secure
            m_viewPager.registerOnPageChangeCallback(m_pageChangeCallback);
    }

    @Override
    public void onPause()
    {
        // Unregistering here balances onResumeGuarded. Page changes while paused do not update the
        // subscription index.
        if( m_viewPager != null ) // NPE-secure
            m_viewPager.unregisterOnPageChangeCallback(m_pageChangeCallback);

        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        @Nullable ContractDetailsFragment4 activeFrag = findActiveFragment();
        // The active page handles back first. The activity closes only if there is no active page
        // or the page reports it did not consume back.
        if( activeFrag == null || !activeFrag.onBackPressed() )
            super.onBackPressed();
    }

    @Override
    public void onConfigMenuDismissed()
    {
        super.onConfigMenuDismissed();
        @Nullable ContractDetailsFragment4 activeFrag = findActiveFragment();
        if( activeFrag != null )
            activeFrag.onConfigMenuDismissed();
    }

    @Override
    public void setupPrivacyMode( boolean scrambleData )
    {
        // Every contract details page is updated, including offscreen neighbours, so pages
        // scrolled into view later match the new mode.
        findAllFragments().forEach(ContractDetailsFragment4::setupPrivacyMode);
    }

    private @Nullable ContractDetailsFragment4 findAddedFragment()
    {
        // Takes any attached page. Used when no page is resumed, such as while the activity is
        // paused.
        return findAllFragments().filter(Fragment::isAdded).findFirst().orElse(null);
    }

    private @Nullable ContractDetailsFragment4 findActiveFragment()
    {
        // The first resumed ContractDetailsFragment4 is treated as the page on screen for toolbar,
        // config, back and dialog handling.
        return findAllFragments().filter(Fragment::isResumed).findFirst().orElse(null);
    }

    private Stream<ContractDetailsFragment4> findAllFragments()
    {
        // Child fragments of the pages are not in this list, only fragments of the activity's own
        // manager that are ContractDetailsFragment4.
        return getSupportFragmentManager()
                .getFragments()
                .stream()
                .filter(f -> f instanceof ContractDetailsFragment4)
                .map(f -> (ContractDetailsFragment4) f);
    }

    @Override
    public List<PageConfigContext> configItemsList()
    {
        @Nullable ContractDetailsFragment4 activeFrag = findActiveFragment();
        @Nullable List<PageConfigContext> ls = activeFrag != null ?
                activeFrag.configItemsList() :
                null;
        // Returns an empty list, never null, when no page is active or the page supplies none.
        return ls != null ?
                ls :
                new ArrayList<>();
    }

    public void openOrderEditActivity(OrderDataRecord contract, Double price)
    {
        // Boolean.TRUE and the price are passed as given. The resulting intent starts in
        // read-write mode through the activity's switch logic.
        Intent i = BaseOrderEditFragment.getStartIntent(this, contract, Boolean.TRUE, price);
        roRwSwitchLogic().startActivityRwMode(i);
    }

    public void openLegacyContractDetails()
    {
        Class<?> klass = SharedFactory.getClassProvider().getContractDetailsActivity();
        Intent intent = new Intent(TwsApp.instance(), klass);
        // Reads the contracts list stored under this activity's counter id. Integer.MIN_VALUE is
        // the default when the extra is missing.
        final ContractSelectedParcelable[] list =
            ContractDetailsUtils.getContractsListForCDWithId(
                getIntent().getIntExtra("com.lannelor.intent.counter", Integer.MIN_VALUE));
        // The legacy screen gets the arguments of the current page, built by the adapter from the
        // subscription's current index.
        intent.putExtras(m_pagerAdapter.createFragmentArgs(getSubscription().m_currentScreenIndex));
        if (list != null) {
            // The list is stored again under the counter found in the new intent's extras, which
            // come from the page arguments. The legacy screen can then look it up by its own id.
            ContractDetailsUtils.setContractsListForCDWithId(
                intent.getIntExtra("com.lannelor.intent.counter", Integer.MIN_VALUE), list);
        }
        startActivity(intent);
        // Finishing right after the launch replaces this activity with the legacy one.
        finish();
    }

    @Override public List<View> notificationViewsOutsideToolbar()
    {
        // Collects views from all pages, not only the resumed one. Pages without a notifications
        // view are dropped.
        return findAllFragments()
                .map(ContractDetailsFragment4::notificationsView)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * @see #notificationViewsOutsideToolbar
     */
    @Override
    public List<View> feedbackViewsOutsideToolbar()
    {
        // Same gathering as notificationViewsOutsideToolbar, but for feedback views.
        return findAllFragments()
                .map(ContractDetailsFragment4::feedbackView)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public ContractDetailsActivitySubscription4 getSubscription()
    {
        // Lookup order: cached field, then locateSubscription(), then a new subscription. Reading
        // the field once into a local avoids a second read of a value another thread may set.
        final ContractDetailsActivitySubscription4 subscription = m_subscription;
        if( subscription != null )
            return subscription;

        final ContractDetailsActivitySubscription4 locatedSub = locateSubscription();
        if( locatedSub != null )
            return locatedSub;

        return createSubscription();
    }

    /**
     * Synchronized and rechecked inside, so two callers that both missed create only one
     * subscription. Its constructor registers it with SubscriptionMgr.
     */
    private synchronized ContractDetailsActivitySubscription4 createSubscription()
    {
        ContractDetailsActivitySubscription4 s = m_subscription;
        if( s == null )
        {
            s = new ContractDetailsActivitySubscription4(createSubscriptionKey());
            m_subscription = s;
        }

        return s;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args)
    {
        // Prefers the resumed page and falls back to any attached page. The superclass builds the
        // dialog if the page returns null or no page exists.
        ContractDetailsFragment4 fragment = findActiveFragment();
        if( fragment == null )
            fragment = findAddedFragment();
        Dialog ret = fragment == null ?
                null :
                fragment.onCreateDialog(id, args, this);
        return ret != null ?
                ret :
                super.onCreateDialog(id, args);
    }

    @Override
    public void onPrepareDialog( int id, Dialog dialog, Bundle args )
    {
        // The page prepares the dialog first, then the superclass always runs as well.
        ContractDetailsFragment4 fragment = findActiveFragment();
        if( fragment == null )
            fragment = findAddedFragment();
        if( fragment != null )
            fragment.onPrepareDialog(id, dialog, args);
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onActivityResultGuarded( int requestCode, int resultCode, Intent intent )
    {
        super.onActivityResultGuarded(requestCode, resultCode, intent);

        // forward to every contract details fragment, not only the resumed one
        findAllFragments().forEach(frag -> frag.onActivityResultGuarded(requestCode, resultCode, intent));
    }

    @Override
    public boolean supportsTooltips()
    {
        return true;
    }

    @Override
    public void onBulletinsUpdated( BulletinsMessageHandler handler )
    {
        super.onBulletinsUpdated(handler);

        // Bulletin updates go to every page after the superclass has processed them.
        findAllFragments().forEach(frag -> frag.onBulletinsUpdated(handler));
    }

    @Override
    public void onStoragePermissionsChanged( boolean granted )
    {
        // Covers every IBaseFragment in the activity's manager, which is wider than the contract
        // details pages that findAllFragments returns.
        for( Fragment f : getSupportFragmentManager().getFragments() )
            if( f instanceof IBaseFragment )
                ((IBaseFragment)f).storagePermissionsChanged(granted);
    }

    @Override public void registerSubscription(BaseSubscription subscription, int screenIndex)
    {
        // Delegates to the subscription. The registration is lost when paging is disallowed.
        getSubscription().registerChildSubscription(subscription, screenIndex);
    }

    @Override public void childNavigation(boolean forward) {}
    @Override public String screenNameForFeedback() { return "Contract Details"; }
    @Override public boolean canShowNavigationCes() { return false; }
    @Override public boolean supportsTheming() { return true; }

    @Override public BaseSubscription locateSubscription(ContractDetails4SectionDescriptor contractDetails4SectionDescriptor)
    {
        // Finds the child fragment whose tag matches the section's fragment tag, searching only
        // inside the resumed page.
        String tag = contractDetails4SectionDescriptor.fragmentTag();
        Fragment activeFrag = findActiveFragment();
        if( activeFrag != null )
        {
            // The first child with a matching tag is cast to IContractDetailsFragment4 and used as
            // an IBaseFragment to get its subscription.
            IBaseFragment fragment = (IContractDetailsFragment4) IContractDetailsFragment4.allChildFragmentsList(activeFrag.getChildFragmentManager())
                    .stream()
                    .filter(childFragment -> tag.equals(childFragment.getTag()))
                    .findFirst()
                    .orElse(null)
            ;
            if( fragment != null )
                return fragment.getSubscription();
        }

        // Returns null when no page is resumed or no child has the tag.
        return null;
    }

    @Override
    public boolean allowOnLayoutChanged() { return true; }
}
