/*
 * Builds the ordered list of entries for the navigation drawer from a map of available menu items
 * keyed by string ids, which TwsMenuItemProvider supplies for the activity. The list always starts
 * with a header and ends with a footer. In between come basic items in a fixed order, a spacing
 * entry, expandable sections, optional two-factor and debit-card holders, help, feedback and ads.
 * The debit-card, two-factor and transfer/pay entries are kept in fields so the
 * expandScrollHighlight methods can target them later. The Discover REST section item is reused
 * across rebuilds and released when it is no longer shown or the drawer is destroyed.
 */
package com.lannelor.activity.navmenu;

import android.app.Activity;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.navmenu.rest.MenuItemsRestProvider;
import com.lannelor.activity.navmenu.rest.NavMenuRestExpandableItem;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.uar.UARDataManager;

import control.AllowedFeatures;
import control.Control;

import cqe.CQEManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import links.LinkData;
import links.LinkType;

import utils.FeaturesHelper;

public class TwsNavigationDrawer extends NavigationDrawer {
    public TwsNavigationDrawer( View drawerContainer, BaseActivity menuHost ) {
        super( drawerContainer, menuHost );
    }

    @Override
    public List< NavMenuItem > getMenuItemsInternal( Activity activity, boolean forStartup ) {
        // Raw map from item id to item object; the two-factor and debit-card entries are cast to
        // their holder types further down.
        Map menuItems = TwsMenuItemProvider.INSTANCE.getMenuItems( activity, forStartup );
        List< NavMenuItem > result = new ArrayList<>();
        result.add( new NavMenuGeneralItem( NavMenuItem.Type.HEADER, null ) );

        // Tier 1
        if ( ! Control.instance().userAccountTypes().isDemoUser() )
            tryAddTopActionsMenuItem(
                    menuItems,
                    result,
                    new String[]{ "NOTIFICATIONS", "ALERTS", "IB_BOT", "GENERAL_FEEDBACK" } );

        // Tier 2
        tryAddMenuItemBasicTws( menuItems, result, "HOMEPAGE" );
        // Items are appended in call order, so the order of these calls is the order shown in the
        // drawer.
        tryAddMenuItemBasicTws( menuItems, result, "POTFOLIO_POSITIONS" );
        // Demo: show both Portfolio/Positions and IB Bot
        if ( Control.instance().userAccountTypes().isDemoUser() )
            tryAddMenuItemBasicTws( menuItems, result, "IB_BOT" );

        tryAddMenuItemBasicTws( menuItems, result, "ACCOUNT" );
        tryAddMenuItemBasicTws( menuItems, result, "QUOTES" );
        tryAddMenuItemBasicTws( menuItems, result, "ORDER_TICKET" );
        tryAddMenuItemBasicTws( menuItems, result, "ORDERS_TRADES" );
        tryAddMenuItemBasicTws( menuItems, result, "OPTION_EXERCISE" );
        tryAddMenuItemBasicTws( menuItems, result, "EVENT_TRADER" );
        tryAddMenuItemBasicTws( menuItems, result, "FIN_LENS" );
        tryAddMenuItemBasicTws( menuItems, result, "IMPACT_LENS" );
        // Only one scanner entry is shown: NEW_SCANNER is tried only when the SCANNERS attempt
        // returns false.
        if( ! tryAddMenuItemBasicTws( menuItems, result, "SCANNERS" ) )
            tryAddMenuItemBasicTws( menuItems, result, "NEW_SCANNER" );
        tryAddMenuItemBasicTws( menuItems, result, "MTA" );
        tryAddMenuItemBasicTws( menuItems, result, "MANAGE_MY_ACCOUNT" );
        tryAddMenuItemBasicTws( menuItems, result, "VIDEO" );
        // Same fallback pattern: PORTFOLIO_NEWS is tried only when NEWS_VIDEO could not be added.
        if ( ! tryAddMenuItemBasicTws( menuItems, result, "NEWS_VIDEO" ) )
            tryAddMenuItemBasicTws( menuItems, result, "PORTFOLIO_NEWS" );
        tryAddMenuItemBasicTws( menuItems, result, "SEARCHABLE_NEWS" );
        tryAddMenuItemBasicTws( menuItems, result, "TRADE_WORLDWIDE" );
        tryAddMenuItemBasicTws( menuItems, result, "CALENDAR" );
        tryAddMenuItemBasicTws( menuItems, result, "CONFIG" );

        // The pending-tasks entry is added only while the portal descriptor reports itself valid.
        if ( CQEManager.getInstance().portalPendgingTaskDescriptor().isValid() )
            tryAddPendingTasksMenuItem( menuItems, result, "PENDING_PORTAL_TASKS" );

        tryAddMenuItemBasicTws( menuItems, result, "DEBUG" );

        // Separates the basic items above from the expandable sections below.
        result.add(new NavMenuGeneralItem(NavMenuItem.Type.SPACING, null));

        // Expandable items
        addExpandableIServerMenuItem( result, R.string.TRADE_NOUN, NavMenuItem.Type.EXPANDED_TRADE );
        tryAddExpandableRestMenuItem( result );
        // The transfer/pay field is assigned only here, and only when the section is shown.
        if( showTransfersSection() )
            m_transferAndPayHolder = addExpandableIServerMenuItem( result, R.string.NAVMENU_TRANSFER_PAY, NavMenuItem.Type.EXPANDED_TRANSFERS );
        if ( ! Control.instance().userAccountTypes().isDemoUser() )
            addExpandableIServerMenuItem( result, R.string.ACCOUNT_MANAGEMENT, NavMenuItem.Type.EXPANDED_ACCOUNT);
        if ( ! Control.whiteLabeled() && Control.instance().allowedFeatures().allowResearch() )
            addExpandableIServerMenuItem( result, R.string.NAVMENU_RESEARCH_EDUCATION, NavMenuItem.Type.EXPANDED_RESEARCH);

        // A missing entry means no two-factor item is offered, so the list gets no holder and the
        // field is not assigned.
        MenuItemTwoFactorHolder twoFactorMenuItem = (MenuItemTwoFactorHolder) menuItems.get( "IBKEY_TWO_FACTOR" );
        if ( twoFactorMenuItem != null )
            result.add( m_twoFactorHolder = new NavMenuTwoFactorHolder( twoFactorMenuItem, activity ) );

        MenuItemDebitCardHolder debitCardMenuItem = (MenuItemDebitCardHolder) menuItems.get( "IBKEY_DEBIT_CARDS" );
        if ( debitCardMenuItem != null )
            result.add( m_debitCardHolder = new NavMenuDebitCardHolder( debitCardMenuItem ) );

        addExpandableIServerMenuItem( result, R.string.HELP, NavMenuItem.Type.EXPANDED_HELP );
        tryAddFeedbackReferral( menuItems, result );

        tryAddAdsMenuItem( result );
        result.add( new NavMenuGeneralItem( NavMenuItem.Type.FOOTER, null ) );
        return result;
    }

    /**
     * These are read by the expandScrollHighlight methods and stay null until the matching item
     * has been built.
     */
    public NavMenuDebitCardHolder m_debitCardHolder;
    public NavMenuTwoFactorHolder m_twoFactorHolder;
    public NavMenuItem m_transferAndPayHolder;

    @Override
    public int layoutId() {
        return R.layout.drawer_layout;
    }

    @Override
    public void expandScrollHighlightDebitCards() {
        expandScrollHighlightItem( m_debitCardHolder );
    }

    @Override
    public void expandScrollHighlightTransferPay() {
        expandScrollHighlightItem( m_transferAndPayHolder );
    }

    @Override
    public void expandScrollHighlightTwoFactor() {
        expandScrollHighlightItem( m_twoFactorHolder );
    }

    public final boolean showTransfersSection() {
        // A null cached list skips the early exit. A non-null list that is empty, or whose first
        // link failed, hides the section. For example, an empty list returns false even for a paid
        // user.
        List< LinkData > transferLinks = UARDataManager.INSTANCE.getCachedLinks( LinkType.TRANSFERS.linkType() );
        if( ( transferLinks != null ) && ( transferLinks.isEmpty() || transferLinks.get( 0 ).isFail() ) )
            return false;
        // Otherwise the section needs a non-CN build and either a paid user or an IB Key item
        // under transfer/pay.
        return ! AllowedFeatures.cnBuild() && ( Client.instance().isPaidUser() || TwsMenuItemProvider.INSTANCE.hasIbKeyItemInTransferPay() );
    }

    public final void tryAddExpandableRestMenuItem( List< NavMenuItem > menuItems ) {
        // Adding the section requires the discover tool to be allowed.
        if( FeaturesHelper.instance().discoverToolAllowed() ) {
            List< ? > restSubmenu = MenuItemsRestProvider.INSTANCE.getValue();
            //check that we have at least something to show
            boolean hasItems = restSubmenu == null || !restSubmenu.isEmpty();
            if( hasItems ) {
                // The existing instance is reused across menu rebuilds and is created only the
                // first time.
                if ( m_expandableRestItem == null )
                    m_expandableRestItem = new NavMenuRestExpandableItem( m_activity,this, R.string.NAVMENU_DISCOVER );
                menuItems.add( m_expandableRestItem );
                return;
            }
        }
        // Reached when the feature is disallowed or the list is empty, so any earlier section item
        // is released.
        destroyExpandableRestMenuItem();
    }

    public final void destroyExpandableRestMenuItem() {
        if ( m_expandableRestItem != null ) {
            m_expandableRestItem.onDestroy();
            // Clearing the field makes repeated calls harmless and lets the next rebuild create a
            // fresh item.
            m_expandableRestItem = null;
        }
    }

    @Override
    public void onDestroy() {
        // The REST item is released before the base class tears down the rest of the drawer.
        destroyExpandableRestMenuItem();
        super.onDestroy();
    }

    public NavMenuRestExpandableItem m_expandableRestItem;
}
