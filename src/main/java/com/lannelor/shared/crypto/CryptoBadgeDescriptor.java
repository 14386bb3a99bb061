/*
 * Holds per-theme colour sets for crypto badges, parsed from JSON by initialize into the static
 * instance. The JSON has a "themes" array whose entries carry an "ID" of light or dark in any
 * case, plus a "D" array of badges keyed by their own "ID". findBadgeById picks the dark or light
 * map from the context's theme and looks the badge up there.
 */
package com.lannelor.shared.crypto;

import android.content.Context;
import android.graphics.Color;

import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.BaseUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

/**
 * Descriptor for the crypto token badges according to the theme.
 */
public class CryptoBadgeDescriptor
{
    public static CryptoBadgeDescriptor instance;
    public final Map m_lightThemeBadges;
    public final Map m_darkThemeBadges;

    public CryptoBadgeDescriptor(String json) throws JSONException
    {
        m_lightThemeBadges = new HashMap();
        m_darkThemeBadges = new HashMap();

        JSONObject root = new JSONObject(json);
        JSONArray themes = root.getJSONArray("themes");

        for (int i = 0; i < themes.length(); i++)
        {
            JSONObject themeJson = themes.getJSONObject(i);
            // Themes with any other ID are ignored. A repeated light or dark theme adds to the
            // same map, and a later badge replaces an earlier one with the same ID.
            if ("light".equalsIgnoreCase(themeJson.optString("ID")))
                parseTheme(themeJson.optJSONArray("D"), m_lightThemeBadges);
            else if ("dark".equalsIgnoreCase(themeJson.optString("ID")))
                parseTheme(themeJson.optJSONArray("D"), m_darkThemeBadges);
        }
    }

    public final void parseTheme(JSONArray themeJson, Map badges) throws JSONException
    {
        if (themeJson == null)
            return;

        for (int i = 0; i < themeJson.length(); i++)
        {
            JSONObject badgeJson = themeJson.getJSONObject(i);
            if (badgeJson.has("ID"))
                badges.put(badgeJson.getString("ID"), new BadgeDescriptor(badgeJson));
        }
    }

    /**
     * Returns null when the badge ID is not in the current theme's map, so callers need a
     * fallback.
     */
    public BadgeDescriptor findBadgeById(String badgeId, Context context)
    {
        Map badgesMapForTheme = TwsThemeUtils.isDarkTheme(context) ? m_darkThemeBadges : m_lightThemeBadges;
        return (BadgeDescriptor) badgesMapForTheme.get(badgeId);
    }

    /**
     * Any parse error, including a colour string Color.parseColor cannot read, is logged and
     * swallowed. The instance is then left unchanged, and it stays null if no earlier call
     * succeeded.
     */
    public static void initialize(String json)
    {
        try
        {
            instance = new CryptoBadgeDescriptor(json);
        }
        catch (Throwable e)
        {
            S.err("QuoteInfoPermissionDescriptor.initialize failed", e);
        }
    }

    public static CryptoBadgeDescriptor getInstance()
    {
        return instance;
    }

    public static class BadgeDescriptor
    {
        public Integer m_background;
        public Integer m_foreground;
        public Integer m_border;

        /**
         * Each colour is set only when BaseUtils.isNotNull accepts its string, otherwise the field
         * stays null. Color.parseColor throws IllegalArgumentException for unreadable strings, and
         * that aborts the whole descriptor.
         */
        public BadgeDescriptor(JSONObject badgeJson)
        {
            String fg = badgeJson.optString("fg");
            String bg = badgeJson.optString("bg");
            String border = badgeJson.optString("border");

            if (BaseUtils.isNotNull(fg))
                m_foreground = Color.parseColor(fg);
            if (BaseUtils.isNotNull(bg))
                m_background = Color.parseColor(bg);
            if (BaseUtils.isNotNull(border))
                m_border = Color.parseColor(border);
        }

        public Integer background()
        {
            return m_background;
        }

        public Integer border()
        {
            return m_border;
        }

        public Integer foreground()
        {
            return m_foreground;
        }
    }
}
