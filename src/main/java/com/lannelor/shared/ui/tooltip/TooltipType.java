/*
 * Tracks which one-time tooltips the user has already seen by keeping each constant's id in a
 * semicolon-joined string in user persistent storage. isShown looks the id up in that string,
 * saveAsShown appends it, and shouldBeShown is the gate callers use to decide whether to display
 * the tooltip. Several constants override isShown and saveAsShown so nothing is recorded and
 * shouldBeShown stays true. Others add upgrade, build or account conditions to shouldBeShown.
 */
package com.lannelor.shared.ui.tooltip;

import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;

import control.AllowedFeatures;
import control.Control;

import utils.SharedNavigationUtilsKt;

public enum TooltipType {

    // Don't rename id - this would affect persistent settings
    WATCHLIST_LIBRARY("watchlist_library"),

    /**
     * shown status is never stored
     */
    PRESET_ERROR_HELP("preset_error_help") {
        @Override
        public boolean isShown() {
            return false;
        }

        @Override
        public void saveAsShown() {
            
        }
    },

    CHART_TRADER("chart_trader"),

    /**
     * Neither reads nor writes storage, so this tooltip qualifies every time it is checked.
     */
    HOT_NEWS("hot_news") {
        @Override
        public boolean isShown() {
            return false;
        }

        @Override
        public void saveAsShown() {

        }
    },
    TAPPABLE_COLUMN_INTRO("tappable_column_intro"),
    TAPPABLE_COLUMN_INFO("tappable_column_info") {
        @Override
        public boolean isShown() {
            return false;
        }

        @Override
        public void saveAsShown() {
            // Dont save shown status.
        }
    },
    LOGIN_PAPER_LIVE("login_paper_live") {
        @Override
        public boolean isShown() {
            return false;
        }

        @Override
        public void saveAsShown() {

        }
    },

    DUMMY("DUMMY") {
        @Override
        public boolean isShown() {
            return false;
        }

        @Override
        public void saveAsShown() {

        }
    },

    HOME_WHAT_IS_NEW("home_what_is_new") {
        @Override
        public boolean shouldBeShown() {
            // Requires an upgrade and the what's-new navigation check, and stays hidden while
            // ACCOUNT_MENU_INTRODUCTION still wants to show, so that tooltip goes first.
            return super.shouldBeShown() && BaseTwsPlatform.UpgradeState.isUpgrade() && !ACCOUNT_MENU_INTRODUCTION.shouldBeShown() && SharedNavigationUtilsKt.allowWhatsNew();
        }
    },

    MARKETS_PAGE("markets_page") {
        @Override
        public boolean shouldBeShown() {
            // Unlike the what's-new tooltip, this also covers new users, but is excluded from
            // white-labeled and impact builds and also yields to the account menu introduction.
            return super.shouldBeShown() && BaseTwsPlatform.UpgradeState.isUpgradeOrNewUser() && !Control.whiteLabeled() && !AllowedFeatures.impactBuild() && !ACCOUNT_MENU_INTRODUCTION.shouldBeShown();
        }
    },

    ACCOUNT_MENU_INTRODUCTION("account_menu_introduction") {
        @Override
        public boolean shouldBeShown() {
            // Only paid, upgraded users on a non-impact build without the legacy menu see this;
            // the two tooltips above depend on its result.
            return super.shouldBeShown() && BaseTwsPlatform.UpgradeState.isUpgrade() && !AllowedFeatures.impactBuild() && BaseClient.instance().isPaidUser() && !Config.INSTANCE.showLegacyMenu();
        }
    },

    ;

    /**
     * Key stored in the persisted list; changing it makes earlier saved state stop matching.
     */
    private final String m_id;

    TooltipType(String id) {
        m_id = id;
    }

    public boolean isShown() {
        final IUserPersistentStorage storage = UserPersistentStorage.instance();
        // With no storage instance the tooltip counts as unseen; the lookup is a substring test on
        // the whole joined string.
        return storage != null ? storage.shownTooltips().contains(m_id) : false;
    }

    public void saveAsShown() {
        final IUserPersistentStorage storage = UserPersistentStorage.instance();
        if( storage != null ) {
            // The membership check keeps repeated calls from appending the id again; for example,
            // stored "a" plus id "b" becomes "a;b".
            if( !storage.shownTooltips().contains(m_id)) {
                storage.shownTooltips( storage.shownTooltips() + ";" + m_id);
            }
        }
    }

    public boolean shouldBeShown() {
        // Default rule used by constants that don't override it.
        return !isShown();
    }
}
