/*
 * Parses a JSON document whose "row_types" array describes permission rows, building one
 * RowDescriptor per entry and indexing them by id. A static instance is set through initialize,
 * and callers reach it with getInstance. Section queries look a row up by id and compare its
 * section string against fixed names, so an unknown id answers false to every predicate. The badge
 * icon query delegates to the row chosen during parsing as the badge descriptor, which then picks
 * its tradable or non-tradable icon id.
 */
package com.lannelor.shared.activity.contractdetails;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lannelor.shared.columnchooser.ServerIconManager;
import com.lannelor.shared.util.TwsThemeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class QuoteInfoPermissionDescriptor {

    /**
     * Stays null until initialize succeeds, and keeps its previous value when a later initialize
     * fails.
     */
    public static QuoteInfoPermissionDescriptor instance;

    /**
     * Raw map from row id to RowDescriptor; if two rows share an id, the later one replaces the
     * earlier.
     */
    public final Map m_rows = new HashMap();
    /**
     * The last parsed row that has a "tradable_badge" object, or null if no row has one.
     */
    public RowDescriptor m_badgeIdDescriptor;

    public QuoteInfoPermissionDescriptor(String json) throws JSONException {
        JSONArray rowTypes;
        rowTypes = new JSONObject(json).getJSONArray("row_types");
        JSONObject rowObject;
        RowDescriptor descriptor;

        for (int i = 0; i < rowTypes.length(); i++) {
            rowObject = rowTypes.getJSONObject(i);
            descriptor = new RowDescriptor(rowObject);
            // When several rows carry badges, each later one overwrites this field, so the last
            // one wins.
            if (descriptor.hasBadgeDescriptor()) {
                m_badgeIdDescriptor = descriptor;
            }
            m_rows.put(descriptor.id(), descriptor);
        }
    }

    public static void initialize(String json) {
        try {
            // Any exception from parsing, including JSONException for a missing "row_types", is
            // logged and swallowed, so the assignment does not happen.
            instance = new QuoteInfoPermissionDescriptor(json);
        } catch (Throwable throwable) {
            S.err("QuoteInfoPermissionDescriptor.initialize failed", throwable);
        }
    }

    public QuoteInfoPermissionDescriptor.RowDescriptor findRowById(String id) {
        return (RowDescriptor) m_rows.get(id);
    }

    public static QuoteInfoPermissionDescriptor getInstance() {
        return instance;
    }

    public boolean isMarketData(String id) {
        return "market_data".equals(this.getSectionById(id));
    }

    public boolean isMarginInfo(String id) {
        return "margin_info".equals(this.getSectionById(id));
    }

    public boolean isShortAvailability(String id) {
        return "short_availability".equals(this.getSectionById(id));
    }

    public boolean isTradingPermission(String id) {
        return "trading_permissions".equals(this.getSectionById(id));
    }

    public boolean isContractClarification(String id) {
        return "contract_clarification".equals(this.getSectionById(id));
    }

    public String getBadgeIconId(boolean canTrade) {
        return m_badgeIdDescriptor.getBadgeIconId(canTrade);
    }

    /**
     * Returns null for an unknown id, which the is... predicates turn into false because they call
     * equals on the constant.
     */
    public final String getSectionById(String id) {
        RowDescriptor descriptor = this.findRowById(id);
        return descriptor != null ? descriptor.section() : null;
    }

    public static class RowDescriptor {
        public final String m_id;
        public final String m_section;
        public final TradableBadges m_tradableBadges;
        public final String m_iconId;
        public final String m_lightIcon;
        public final String m_darkIcon;
        public final String m_topLine;
        public final String m_secondLine;
        public final String m_faqTag;
        public final boolean m_availableUpgrade;
        public final boolean m_displayCheckmark;
        public final String m_clarificationType;
        public final boolean m_hideFromBar;

        public boolean hideFromBar() {
            return m_hideFromBar;
        }

        public String id() {
            return m_id;
        }

        public String section() {
            return m_section;
        }

        public String faqTag() {
            return m_faqTag;
        }

        /**
         * An explicit "icon" value wins over the themed pair; only when it is absent is the dark
         * or light variant chosen from the current theme, and the result is null if that variant
         * was not given either.
         */
        public String iconId(Context context) {
            String iconId = m_iconId;
            if (iconId == null) {
                iconId = TwsThemeUtils.isDarkTheme(context) ? m_darkIcon : m_lightIcon;
            }
            return iconId;
        }

        public Drawable getIcon(Context context) {
            return ServerIconManager.getIcon(context, iconId(context));
        }

        public String topLine() {
            return m_topLine;
        }

        public String secondLine() {
            return m_secondLine;
        }

        public boolean availableUpgrade() {
            return m_availableUpgrade;
        }

        public String clarificationType() {
            return m_clarificationType;
        }

        public boolean displayCheckmark() {
            return m_displayCheckmark;
        }

        /**
         * "id" and "section" are required, and getString throws JSONException if either is
         * missing; every other key is optional and falls back to null or false.
         */
        public RowDescriptor(JSONObject object) throws JSONException {
            m_id = object.getString("id");
            m_section = object.getString("section");
            JSONObject badges = object.optJSONObject("tradable_badge");
            m_tradableBadges = (badges == null) ? null : new TradableBadges(badges);
            m_iconId = object.optString("icon", null);
            m_lightIcon = object.optString("icon_light", null);
            m_darkIcon = object.optString("icon_dark", null);
            m_topLine = object.optString("top_line", null);
            m_secondLine = object.optString("second_line", null);
            m_faqTag = object.optString("faq_tag", null);
            m_availableUpgrade = object.optBoolean("upgrade_available", false);
            m_clarificationType = object.optString("clarification_type", null);
            m_displayCheckmark = object.optBoolean("checkmark", false);
            m_hideFromBar = object.optBoolean("hide_from_bar", false);
        }

        public String getBadgeIconId(boolean canTrade) {
            return m_tradableBadges == null ? null : m_tradableBadges.getBadgeId(canTrade);
        }

        public boolean hasBadgeDescriptor() {
            return m_tradableBadges != null;
        }
    }

    public static class TradableBadges {
        public final String m_tradableIcon;
        public final String m_nonTradableIcon;

        /**
         * Both keys are required: "1" holds the icon for a tradable contract and "0" the icon for
         * a non-tradable one.
         */
        public TradableBadges(JSONObject object) throws JSONException {
            m_tradableIcon = object.getString("1");
            m_nonTradableIcon = object.getString("0");
        }

        public String getBadgeId(boolean canTrade) {
            return canTrade ? m_tradableIcon : m_nonTradableIcon;
        }
    }
}
