/*
 * Wraps an activity's content view in an inflated DrawerLayout whose start-side drawer is a
 * RecyclerView navigation menu, and routes menu clicks to screens, dialogs, two-factor flows and
 * URLs. The constructor inflates layoutId(), places the caller's view in content_frame, then
 * builds the adapter from getMenuItems. Subclasses fill that list in getMenuItemsInternal using
 * the tryAdd and create helpers. Each outbound path (openUrl, navigateAway, item clicks, the
 * activate-via-SID action, finish application) turns off state saving on the drawer and closes it
 * before handing off. Refresh methods either rebuild the item list or only rebind rows, and the
 * in-progress flag is shared with the asynchronous ads callback.
 */
package com.lannelor.activity.navmenu;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.TwsIbKeyMainModel;
import com.lannelor.ibkey.model.debitcard.CardItem;
import com.lannelor.impact.account.AccountMetricsBottomSheetDialogFragment;
import com.lannelor.impact.account.details.AccountDetailsActivity;
import com.lannelor.impact.navigation.MenuItemBasicHolder;
import com.lannelor.impact.navigation.NavMenuBasicItem;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;
import control.LinksCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import links.ILinksProcessor;

import utils.S;

import melneno.RestWebAppType;

public abstract class NavigationDrawer extends NavigationBase {
    /**
     * Root of the inflated layout, holding both the caller's content (inside content_frame) and
     * the menu RecyclerView.
     */
    public final DrawerLayout m_drawerLayout;
    public RecyclerView m_navMenuRV;
    public NavMenuItemsAdapter m_navMenuAdapter;
    /**
     * True only while getMenuItems is running getMenuItemsInternal; the ads links callback reads
     * it to choose between appending to the list being built and asking for a full refresh.
     */
    public boolean m_isGetMenuInProgress;

    /**
     * Gets menu items for navigation menu.
     * Derived classes may add menu items to the list.
     *
     * @param context context
     * @return list of NavMenuItem's
     */
    @SuppressWarnings("SameParameterValue")
    public abstract List<NavMenuItem> getMenuItemsInternal(@NonNull Activity context, boolean isRefresh);

    /**
     * Layout inflated as the DrawerLayout; it must contain a FrameLayout with id content_frame and
     * a RecyclerView with id nav_menu_recycler_view. It is called from the base constructor,
     * before the subclass's own fields are assigned.
     */
    public abstract int layoutId();

    public abstract void expandScrollHighlightTransferPay();

    public abstract void expandScrollHighlightTwoFactor();

    public abstract void expandScrollHighlightDebitCards();

    public DrawerLayout drawerLayout() {
        return m_drawerLayout;
    }

    public NavigationDrawer(@NonNull View view, @NonNull BaseActivity context) {
        this(view, context, null);
    }

    /**
     * Inflation and initNavDrawer both run here, so layoutId and getMenuItemsInternal are invoked
     * while the subclass is still being constructed. When params is non-null, it is used as the
     * content view's layout params inside content_frame.
     */
    public NavigationDrawer(@NonNull View view, @NonNull BaseActivity context, ViewGroup.LayoutParams params) {
        super(context, true);
        m_drawerLayout = (DrawerLayout) context.getLayoutInflater().inflate(layoutId(), null);
        addNavDrawer(view, context, params);
    }

    /**
     * Hook called as the last step of initNavDrawer, after the adapter and drawer listener are
     * attached; the default does nothing.
     */
    public void onNavDrawerInitialized(Context context, RecyclerView navRecyclerView) {
        // nop
    }

    /**
     * Puts the caller's view into content_frame, passing params only when supplied, then builds
     * the menu through initNavDrawer.
     */
    public final void addNavDrawer(@NonNull View view, @NonNull BaseActivity context, ViewGroup.LayoutParams params) {
        FrameLayout mainContentView = m_drawerLayout.findViewById(R.id.content_frame);
        if (params != null) {
            mainContentView.addView(view, params);
        } else {
            mainContentView.addView(view);
        }
        initNavDrawer(context);
    }

    public void addNavigationDrawerListener(DrawerLayout.DrawerListener listener) {
        m_drawerLayout.addDrawerListener(listener);
    }

    /**
     * Sets up a vertical list, fills the adapter with the first non-refresh item list, wires the
     * in-row and whole-row click paths, and attaches a drawer listener.
     */
    public final void initNavDrawer(@NonNull BaseActivity context) {
        m_navMenuRV = m_drawerLayout.findViewById(R.id.nav_menu_recycler_view);
        m_navMenuRV.setLayoutManager(new LinearLayoutManager(context));
        m_navMenuAdapter = new NavMenuItemsAdapter(context, this);
        m_navMenuAdapter.setRootData(getMenuItems(context, false));
        // Clicks inside rows (the info icon, child rows, two-factor buttons and links) are
        // forwarded to this class's own handlers.
        m_navMenuAdapter.setItemSelectedListener(new NavMenuItemsAdapter.OnItemSelectedListener() {
            @Override
            public void onTotalValueInfoIconClick() {
                onAccountMetricsClicked();
            }

            @Override
            public void onChildItemClick(MenuItemDataHolder data) {
                NavigationDrawer.this.onItemClick(data);
            }

            @Override
            public void onTwoFactorClick(MenuItemTwoFactorHolder.Action action) {
                NavigationDrawer.this.onTwoFactorClick(action);
            }

            @Override
            public void openUrl(String url) {
                NavigationDrawer.this.openUrl(url);
            }
        });
        // Whole-row clicks are dispatched on the item type; types not listed in this switch are
        // ignored.
        m_navMenuAdapter.setOnItemClickListener(((adapter, item, view) -> {
            switch (((NavMenuItem) item).getType()) {
                case BASIC_IMPACT:
                case CARBON_OFFSETS:
                    onItemClick(((NavMenuBasicItem) item).getMenuItemBasicHolder());
                    break;

                case LOG_OUT:
                    m_activity.showDialog(3);
                    break;

                case IMPACT_ACCOUNT_SUMMARY:
                    Intent startIntent;
                    startIntent = BaseUIUtil.createIntent(m_activity, AccountDetailsActivity.class);
                    // The account details screen is started with the no_collapse and open_in_root
                    // extras; navigateAway closes the drawer before leaving.
                    startIntent.putExtra("no_collapse", "true");
                    startIntent.putExtra("open_in_root", true);
                    navigateAway(null, startIntent);
                    break;

                case TWO_FACTOR_IMPACT:
                    onTwoFactorClick(((MenuItemTwoFactorHolder) ((NavMenuBasicItem) item).getMenuItemBasicHolder()).getPrimaryAction());
                    break;

                case DEBIT_CARD:
                    // The debit card row is itself the card item; its getPrn value is passed to
                    // the pre-authorisation screen.
                    final CardItem cardItem = (NavMenuDebitCardItem) item;
                    startIntent = IbKeyCardPreAuthActivity.createStartIntent(m_activity, cardItem.getPrn());
                    startIntent.putExtra("no_collapse", "true");
                    navigateAway(null, startIntent);
                    break;

                case COMPLETE_APPLICATION:
                    onFinishApplicationClick();
                    break;
            }
        }));
        m_navMenuRV.setAdapter(m_navMenuAdapter);

        m_drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Set after the first slide of the menu drawer and reset when it closes, so rows are
            // rebound once per opening rather than on every slide frame.
            public boolean m_toRefresh = true;

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                BaseUIUtil.hideSoftKeyboard(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float v) {
                // Only slides of the menu RecyclerView itself count; another drawer in the same
                // layout does not trigger a rebind.
                if (drawerView.equals(m_navMenuRV) && m_toRefresh) {
                    refreshViews();
                    m_toRefresh = false;
                }
            }

            @Override
            public void onDrawerClosed(View v) {
                // The adapter is told about every close, but only closing the menu drawer re-arms
                // the refresh.
                m_navMenuAdapter.onDrawerClosed();
                if (v.equals(m_navMenuRV)) {
                    m_toRefresh = true;
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                m_navMenuAdapter.onDrawerStateChanged();
            }
        });

        onNavDrawerInitialized(context, m_navMenuRV);
    }

    public final void onFinishApplicationClick() {
        // The leave sequence used throughout this class: stop the DrawerLayout from saving its
        // instance state, close the menu if it is open, then hand off.
        m_drawerLayout.setSaveEnabled(false);
        closeDrawer();
        AssoAuthenticator.openCompleteApplicationSsoOrHttpsUrl(m_activity);
    }

    /**
     * Maps each two-factor action to a start intent. ACTIVATE_VIA_SID runs its own request and
     * returns early, and an unknown action is logged and ignored without closing the drawer.
     */
    public final void onTwoFactorClick(MenuItemTwoFactorHolder.Action action) {
        Intent startIntent;
        switch (action) {
            case ACTIVATE_VIA_SID:
                m_drawerLayout.setSaveEnabled(false);
                closeDrawer();
                AssoAuthenticator.executeSessionIdRequesterAction();
                return;
            case ADD_USER:
                startIntent = new Intent(m_activity, IbKeyEnableUserActivity.class);
                break;
            case GENERATE_CODE:
                startIntent = TwsIbKeyMainModel.showIbKeyChallengeAuthenticate(m_activity);
                break;
            case RECOVER_UUID:
                startIntent = IbKeyUuidRecoveryActivity.createStartIntent(m_activity, true);
                break;
            case RECOVER_COMMON:
                startIntent = IbKeyRecoveryActivity.createStartIntent(m_activity, true);
                break;
            default:
                LOG.err("Unsupported action is clicked in TwoFactor section in NavMenu. action.ordinal() = " + action.ordinal());
                return;
        }
        // Shared by the intent-based cases; navigateAway also closes the drawer.
        startIntent.putExtra("no_collapse", "true");
        navigateAway(null, startIntent);
    }

    /**
     * Shows the account metrics bottom sheet on the activity's fragment manager; unlike the
     * navigation paths, it leaves the drawer open.
     */
    public final void onAccountMetricsClicked() {
        final AccountMetricsBottomSheetDialogFragment fragment =  AccountMetricsBottomSheetDialogFragment.newInstance();
        fragment.show(m_activity.getSupportFragmentManager(), "Account Metrics");
    }

    @Override
    public void openUrl(String url) {
        m_drawerLayout.setSaveEnabled(false);
        closeDrawer();
        super.openUrl(url);
    }

    @Override
    public void navigateAway(Class target, Intent intent) {
        m_drawerLayout.setSaveEnabled(false);
        closeDrawer();
        super.navigateAway(target, intent);
    }

    @Override
    public void onItemClick(MenuItemDataHolder data) {
        // A row whose holder carries no action at all (no SSO action, fragment, intent, links data
        // or alternate click) is ignored, so the drawer stays open and NavigationBase is not
        // called.
        if (data.ssoAction() != null ||
                data.fragmentClass() != null ||
                data.intent() != null ||
                data.getLinksDescriptor() != null ||
                data.getAltOnClick() != null ||
                data.getLinksRequestMessage() != null ||
                data.getAltOnClick() != null) {
            m_drawerLayout.setSaveEnabled(false);
            closeDrawer();
            super.onItemClick(data);
        }
    }

    /**
     * Open and close both check the start-side drawer first, so repeated calls do nothing; toggle
     * flips whatever state it finds.
     */
    public void closeDrawer() {
        if (m_drawerLayout.isDrawerOpen(Gravity.START)) {
            m_drawerLayout.closeDrawer(Gravity.START);
        }
    }

    public void openDrawer() {
        if (!m_drawerLayout.isDrawerOpen(Gravity.START)) {
            m_drawerLayout.openDrawer(Gravity.START);
        }
    }

    public void toggleDrawer() {
        if (m_drawerLayout.isDrawerOpen(Gravity.START)) {
            m_drawerLayout.closeDrawer(Gravity.START);
        } else {
            m_drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Wraps the subclass builder with the in-progress flag that tryAddAdsMenuItem's callback
     * reads; isRefresh is passed through unchanged.
     */
    public List<NavMenuItem> getMenuItems(@NonNull Activity context, boolean isRefresh) {
        m_isGetMenuInProgress = true;
        final List<NavMenuItem> result = getMenuItemsInternal(context, isRefresh);
        m_isGetMenuInProgress = false;
        return result;
    }

    /**
     * Tries to add menu item from given map. Ads the item if it is present in the map with the given linksId
     *
     * @param map       data storage
     * @param menuItems list to add the item to
     * @param linksId   links id
     */
    public boolean tryAddMenuItemBasicImpact(Map<String/*link id*/, MenuItemBasicHolder> map, List<NavMenuItem> menuItems, @NonNull String linksId) {
        return tryAddMenuItemBasicImpact(map, menuItems, linksId, null);
    }

    /**
     * Appends a NavMenuBasicItem only when linksId maps to a non-null holder, and returns whether
     * it did. A null type uses the item's one-argument constructor; otherwise the given type is
     * applied. Example: with map {TRADE→h}, linksId TRADE adds one item and returns true, while
     * FOO adds nothing and returns false.
     */
    public boolean tryAddMenuItemBasicImpact(Map<String/*link id*/, MenuItemBasicHolder> map, List<NavMenuItem> menuItems, @NonNull String linksId, @Nullable NavMenuItem.Type type) {
        boolean result = false;
        MenuItemBasicHolder menuItem = map.get(linksId);
        if (menuItem != null) {
            result = true;
            if (type == null) {
                menuItems.add(new NavMenuBasicItem(menuItem));
            } else {
                menuItems.add(new NavMenuBasicItem(menuItem, type));
            }
        }
        return result;
    }

    /**
     * Tries to add TWS menu item from given map. Ads the item if it is present in the map with the given linksId
     *
     * @param map       data storage
     * @param menuItems list to add the item to
     * @param linksId   links id
     */
    public boolean tryAddMenuItemBasicTws(Map<String/*link id*/, MenuItemDataHolder> map, List<NavMenuItem> menuItems, @NonNull String linksId) {
        // Same lookup as the impact variant, but the holder is always wrapped as a BASIC_TWS
        // general item.
        final MenuItemDataHolder menuItem = map.get(linksId);
        boolean result = false;
        if (menuItem != null) {
            result = true;
            menuItems.add(new NavMenuGeneralItem(NavMenuItem.Type.BASIC_TWS, menuItem));
        }
        return result;
    }

    /**
     * Tries to add pending tasks menu item from given map. Ads the item if it is present in the map with the given linksId
     *
     * @param map       data storage
     * @param menuItems list to add the item to
     * @param linksId   links id
     */
    public boolean tryAddPendingTasksMenuItem(Map<String/*link id*/, MenuItemDataHolder> map, List<NavMenuItem> menuItems, @NonNull String linksId) {
        boolean result = false;
        // Checks containsKey rather than the value, so a key mapped to null still adds an item
        // with a null holder.
        if (map.containsKey(linksId)) {
            menuItems.add(new NavMenuGeneralItem(NavMenuItem.Type.PENDING_TASKS_OPEN_URL, map.get(linksId)));
            result = true;
        }
        return result;
    }

    /**
     * Collects each id found in the map, in the order of linksIds, into one TOP_ACTIONS item,
     * which is added only if it has at least one action. Example: ids {A, B, C} with A and C
     * present give one item with actions [A, C]; with none present, nothing is added.
     */
    public void tryAddTopActionsMenuItem(Map<String/*link id*/, MenuItemDataHolder> map, List<NavMenuItem> menuItems, String[] linksIds) {
        final NavMenuGeneralItem item = new NavMenuGeneralItem(NavMenuItem.Type.TOP_ACTIONS, null);
        for (String linkId : linksIds) {
            if (map.containsKey(linkId)) {
                item.actions().add(map.get(linkId));
            }
        }
        if (!item.actions().isEmpty()) {
            menuItems.add(item);
        }
    }

    /**
     * Appends a titled EXPANDABLE header whose single child is a bare item of itemType, and
     * returns the header rather than the child.
     */
    public NavMenuItem addExpandableIServerMenuItem(List<NavMenuItem> menuItems, @StringRes int expandableTitleId, @NonNull NavMenuItem.Type itemType) {
        NavMenuGeneralItem expandableItem = createExpandableNavMenuItem(expandableTitleId);
        final NavMenuGeneralItem item = createExpandedNavMenuItem(itemType);
        expandableItem.getChildren().add(item);
        menuItems.add(expandableItem);
        return expandableItem;
    }

    /**
     * Adds up to two entries in fixed order: a feedback group, then a FRIEND_REFERRAL row. The
     * group is an EXPANDABLE header with one EXPANDED child holding the found feedback holders in
     * FEEDBACK, IBOT_FEEDBACK, BETA_FEEDBACK order. Example: a map with IBOT_FEEDBACK and
     * FRIEND_REFERRAL gives a header whose child has one entry, followed by the referral row.
     */
    public void tryAddFeedbackReferral(Map<String/*link id*/, MenuItemDataHolder> map, List<NavMenuItem> menuItems) {
        final String[] feedbackIds = {
                "FEEDBACK",
                "IBOT_FEEDBACK",
                "BETA_FEEDBACK"
        };
        final List<MenuItemDataHolder> feedbackItems = new ArrayList<>(feedbackIds.length);
        for (String feedbackId : feedbackIds) {
            MenuItemDataHolder feedbackItem = map.get(feedbackId);
            if (feedbackItem != null) {
                feedbackItems.add(feedbackItem);
            }
        }
        NavMenuGeneralItem feedback = null;
        if (!feedbackItems.isEmpty()) {
            feedback = createExpandedNavMenuItem();
            feedback.expandChildren().addAll(feedbackItems);
        }

        final MenuItemDataHolder referralUrlHtml = map.get("FRIEND_REFERRAL");

        // -1 marks that no feedback holder was found, so the header is created only when the group
        // exists.
        @StringRes final int feedbackExpandableId = feedback != null ? R.string.FEEDBACK : -1;
        if (feedbackExpandableId != -1) {
            final NavMenuGeneralItem expandableItem = createExpandableNavMenuItem(feedbackExpandableId);
            expandableItem.getChildren().add(feedback);
            menuItems.add(expandableItem);
        }
        if (referralUrlHtml != null) {
            menuItems.add(new NavMenuGeneralItem(NavMenuItem.Type.FRIEND_REFERRAL, referralUrlHtml));
        }
    }

    public NavMenuGeneralItem createExpandableNavMenuItem(@StringRes int expandableTitleId) {
        return createVirtualNavMenuItem(NavMenuItem.Type.EXPANDABLE, L.getString(expandableTitleId));
    }

    public final NavMenuGeneralItem createExpandedNavMenuItem() {
        return createExpandedNavMenuItem(NavMenuItem.Type.EXPANDED);
    }

    public final NavMenuGeneralItem createExpandedNavMenuItem(@NonNull NavMenuItem.Type clickableItemType) {
        return createVirtualNavMenuItem(clickableItemType, null);
    }

    /**
     * Builds a general item around a holder that carries only the given title (or none), used for
     * headers and container rows.
     */
    public final NavMenuGeneralItem createVirtualNavMenuItem(NavMenuItem.Type expandableItemType, String title) {
        final MenuItemDataHolder holder = new MenuItemDataHolder(title, null, null, null, null, null, null, "NULL", null, null);
        return new NavMenuGeneralItem(expandableItemType, holder);
    }

    @Override
    public void onPause() {
        // The adapter is paused before the base class.
        m_navMenuAdapter.onPause();
        super.onPause();
    }

    @Override
    public void refreshMenuItems() {
        // Does nothing until initNavDrawer has created the adapter.
        if (m_navMenuAdapter != null) {
            // Rebuilds the whole item list with isRefresh true and replaces the adapter's root
            // data.
            Runnable refreshMenuRunnable = () -> {
                m_navMenuAdapter.setRootData(getMenuItems(m_activity, true));
            };

            // Adapter changes are not allowed while RecyclerView is computing layout, so in that
            // case the rebuild is posted to run after the current pass rather than dropped.
            final boolean isComputingLayout = m_navMenuRV.isComputingLayout();
            if (!isComputingLayout) {
                refreshMenuRunnable.run();
            } else {
                m_navMenuRV.post(refreshMenuRunnable);
            }
        }
    }

    /**
     * Rebinds every row from the current data without rebuilding the list; refreshDrawerElements
     * and the drawer slide listener rely on this.
     */
    public void refreshViews() {
        m_navMenuAdapter.notifyDataSetChanged();
    }

    public void notifyItemChanged(NavMenuItem item) {
        notifyItemChanged(item, null);
    }

    public void notifyItemChanged(NavMenuItem item, @Nullable Unit payload) {
        // Unlike refreshMenuItems, a change requested during layout computation is dropped rather
        // than posted, and an item the adapter does not hold (position -1) is ignored. A non-null
        // payload asks for a partial rebind of that row.
        final boolean isComputingLayout = m_navMenuRV.isComputingLayout();
        if (!isComputingLayout) {
            final int position = m_navMenuAdapter.getPosition(item);
            if (position != -1) {
                if (payload != null)
                    m_navMenuAdapter.notifyItemChanged(position, payload);
                else
                    m_navMenuAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Scrolls to the item's row and selects it if it is not already selected. It then scrolls on
     * to the row at the parent position plus the item's child count and flashes it. Example: an
     * item at position 4 with 3 children flashes position 7.
     */
    public void expandScrollHighlightItem(NavMenuItem item) {
        if (item != null) {
            final int parentPosition = m_navMenuAdapter.getPosition(item);
            if (parentPosition != -1) {
                m_navMenuRV.smoothScrollToPosition(parentPosition);
                if (!m_navMenuAdapter.isSelectedPosition(parentPosition)) {
                    m_navMenuAdapter.setSelectionPosition(parentPosition);
                }
                final int childPosition = parentPosition + item.getChildCount();
                // highlight the child row once it has been scrolled into view
                m_navMenuRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        // The target row may not be laid out yet, so the listener checks on every
                        // scroll step and removes itself after the first flash, which makes the
                        // animation play once.
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(childPosition);
                        if (holder != null) {
                            playHighlightAnimation(holder.itemView);
                            recyclerView.removeOnScrollListener(this);
                        }
                    }

                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    }
                });
                m_navMenuRV.smoothScrollToPosition(childPosition);
            }
        }
    }

    /**
     * Animates the view's background colour toward the theme accent at alpha 51 of 255 (20%) over
     * the platform long animation time. One REVERSE repeat then animates it back, so the row
     * pulses once.
     */
    public final void playHighlightAnimation(View view) {
        int color = BaseUIUtil.getColorFromTheme(view, R.attr.colorAccent);
        ObjectAnimator colorAnimation = ObjectAnimator.ofArgb(view,
                "BackgroundColor",
                Color.argb(51, Color.red(color), Color.green(color), Color.blue(color)));
            colorAnimation.setInterpolator(new DecelerateInterpolator());
            colorAnimation.setDuration(view.getResources().getInteger(android.R.integer.config_longAnimTime));
            colorAnimation.setRepeatCount(1);
            colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
            colorAnimation.start();
    }

    public void refreshDrawerElements() {
        refreshViews();
    }

    public void tryAddAdsMenuItem(List<NavMenuItem> navMenuItems) {
        // White-labeled builds never get the ads entry, and no links request is made.
        if (Control.whiteLabeled()) {
            return;
        }
        // The ads link is requested asynchronously, and the result is handled on the UI thread.
        LinksCache.instance().requestLinks(RestWebAppType.ADS_MANAGER, new ILinksProcessor() {
            @Override
            public void onLinks(Map map) {
                BaseUIUtil.invokeInUiThreadIfNeeded(()-> {
                    final boolean hasAds = LinksCache.getSingleLinkFromCache(RestWebAppType.ADS_MANAGER, map) != null;
                    if (hasAds) {
                        // If the result arrives while getMenuItems is still building, the ADS item
                        // is appended straight to the list being built. Otherwise the whole menu
                        // is rebuilt through refreshMenuItems, which runs getMenuItemsInternal
                        // again.
                        if (m_isGetMenuInProgress) {
                            navMenuItems.add(new NavMenuGeneralItem(NavMenuItem.Type.ADS, null));
                        } else {
                            refreshMenuItems();
                        }
                    }
                });
            }

            @Override
            public void fail(String status) {
                // On failure the error is only logged, and the menu stays without the ads entry.
                S.err("TwsNavigationDrawer failed to load ads link data: " + status);
            }
        });
    }
}
