/*
 * Maps each settings sub screen to a string id, the resources for its caption, optional summary
 * and icon, and whether opening it requires full authentication. Captions and summaries are looked
 * up through L on every call rather than stored as text. fromId turns an id back into a constant
 * by scanning values() in declaration order, so if two constants ever shared an id, the first one
 * would always win.
 */
package com.lannelor.shared.activity.config;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

/**
 * The settings sub screens, each with its id (passed between screens as a string), caption,
 * summary and icon. Screens that change trading or security data need full authentication.
 */
public enum SettingScreen {
	/**
	 * ACCOUNT is the only constant with a summary resource. Every other constant passes 0, which
	 * summaryForScreen turns into an empty string.
	 */
	ACCOUNT("account", R.string.ACCOUNT_SETTINGS, R.string.ACCOUNT_MENU_SETTINGS_DESC, R.drawable.ic_account, true),
	TRADING("trading", R.string.TRADING_SETTINGS, 0, R.drawable.ic_trade_settings, true),
	DISPLAY("display", R.string.DISPLAY, 0, R.drawable.display, false),
	LOCALIZATION("localization", R.string.LANGUAGE, 0, R.drawable.ic_settings, false),
	NOTIFICATION("notification", R.string.NOTIFICATIONS, 0, R.drawable.ic_notification_bell_only, false),
	SECURITY("security", R.string.IMPACT_SECURITY, 0, R.drawable.ic_locked, true),
	ADVANCED("advanced", R.string.ADVANCED, 0, R.drawable.ic_settings, false),
	/**
	 * The IMPACT_ constants reuse some caption and icon resources of the plain constants
	 * (ACCOUNT_SETTINGS, ic_account). Only their distinct ids let fromId tell them apart.
	 */
	IMPACT_ACCOUNT("impact_account", R.string.ACCOUNT_SETTINGS, 0, R.drawable.ic_account, true),
	IMPACT_USER("impact_user", R.string.ALL_ACCOUNT_SETTINGS, 0, R.drawable.ic_impact_user_settings, true),
	IMPACT_LENS("impact_lens", R.string.IMPACT_LENS, 0, R.drawable.ic_settings, false),
	IMPACT_FINANCIAL_PREF("impact_financial_pref", R.string.FIN_LENS_SETTINGS, 0, R.drawable.ic_settings, false),
	IMPACT_DISPLAY("impact_display", R.string.DISPLAY, 0, R.drawable.ic_impact_display, false),
	IMPACT_NEWS_LANGUAGE("impact_news_language", R.string.NEWS, 0, R.drawable.ic_settings, false),
	IMPACT_NOTIFICATIONS("impact_notifications", R.string.NOTIFICATIONS, 0, R.drawable.ic_notification_bell_only, false),
	IMPACT_SECURITY("impact_security", R.string.IMPACT_SECURITY, 0, R.drawable.ic_impact_login_lock, true),
	IMPACT_LOCALIZATION("impact_localization", R.string.IMPACT_LOCALIZATION, 0, R.drawable.ic_settings, false),
	IMPACT_ADVANCED("impact_advanced", R.string.ADVANCED, 0, R.drawable.ic_impact_advanced_settings, false);

	/**
	 * This is the key that fromId matches. SettingsBuilder also uses it as the preference key of a
	 * top-level entry.
	 */
	private final String m_id;
	private final int m_captionRes;
	/**
	 * A value of 0 means the screen has no summary.
	 */
	private final int m_summaryRes;
	private final int m_iconRes;
	private final boolean m_needAuthentication;

	SettingScreen(String id, int captionRes, int summaryRes, int iconRes, boolean needAuthentication) {
		m_id = id;
		m_captionRes = captionRes;
		m_summaryRes = summaryRes;
		m_iconRes = iconRes;
		m_needAuthentication = needAuthentication;
	}

	/**
	 * Ids are plain literals, so they stay the same from run to run and can be passed between
	 * screens.
	 */
	public String getId() { return m_id; }

	public String captionForScreen() { return L.getString(m_captionRes); }

	/** Empty for screens without a summary. */
	public String summaryForScreen() { return m_summaryRes == 0 ? "" : L.getString(m_summaryRes); }

	public int iconForScreen() { return m_iconRes; }

	public boolean needAuthentication() { return m_needAuthentication; }

	/** Null for an unknown id. */
	public static SettingScreen fromId(String id) {
		// A null or unknown id matches nothing, because every m_id is a non-null literal. Both
		// cases fall through to the null return.
		for (SettingScreen screen : values()) {
			if (screen.m_id.equals(id)) {
				return screen;
			}
		}
		return null;
	}
}
