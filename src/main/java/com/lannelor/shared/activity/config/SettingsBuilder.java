/*
 * Turns static descriptions of preferences into androidx Preference objects. PrefHolder records a
 * key, title, optional summary, icon, layout and type, plus the screen the entry belongs to or
 * opens. topLevelSettings and settings(screen) produce these lists, and addSettings walks a list
 * into a PreferenceGroup, creating each preference by its type through createPreference.
 * searchSettings gathers the top-level entries and the preferences of every TOP_LEVEL screen and
 * hands them to SettingSearchHelper. Titles are resolved through L when a holder is built, so a
 * list keeps the texts of the language current at that moment.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the settings screens from preference descriptions: the top-level list of sub screens,
 * the preferences of each sub screen (their keys are the ones the setting fragments and the
 * configuration logic look up), and the search over all of them.
 */
public class SettingsBuilder {

	/**
	 * The type selects the Preference subclass in createPreference. PLAIN has no case of its own
	 * and falls to the default TwsPreference.
	 */
	public enum SettingType { CATEGORY, PLAIN, TINTED, SWITCH, LIST, EDIT_TEXT, SSL_SWITCH, CLOSE_ACCOUNT }

	/** One preference to build; a category holds its child preferences. */
	public static class PrefHolder implements SettingSearchHelper.ISearchableSetting {
		public final String m_key;
		public final String m_title;
		public final String m_summary;
		/**
		 * Icon and layout are boxed so that null can mean "leave the preference's default", which
		 * addSettings checks before setting either one.
		 */
		public final Integer m_icon;
		public final Integer m_layout;
		public final SettingType m_type;
		/**
		 * Children are attached only when the created preference is a PreferenceGroup, which
		 * createPreference makes only for CATEGORY. For any other type, children are ignored.
		 */
		public List<PrefHolder> m_childPrefs;
		/**
		 * This field is mutable and set after construction. On a top-level entry it is the screen
		 * the entry opens; on a sub screen preference it is the screen holding it.
		 */
		public SettingScreen m_screenToOpen;

		/**
		 * This constructor leaves the summary and layout null, so the preference keeps its default
		 * summary and layout.
		 */
		public PrefHolder(String key, String title, Integer icon, SettingType type) {
			this(key, title, null, icon, null, type);
		}

		public PrefHolder(String key, String title, String summary, Integer icon, Integer layout, SettingType type) {
			m_key = key;
			m_title = title;
			m_summary = summary;
			m_icon = icon;
			m_layout = layout;
			m_type = type;
		}

		public void setM_childPrefs(List<PrefHolder> childPrefs) { m_childPrefs = childPrefs; }

		@Override public String title() { return m_title; }

		/**
		 * The description is never null: a missing summary reads as an empty string.
		 */
		@Override public String description() { return m_summary != null ? m_summary : ""; }

		@Override public SettingScreen screenToOpen() { return m_screenToOpen; }

		/**
		 * The searchable texts are the title, plus the summary when there is one. For example, a
		 * top-level TRADING entry yields two texts, its caption and the empty summary.
		 */
		@Override public List<String> searchableText() {
			return m_summary != null ? Arrays.asList(m_title, m_summary) : Arrays.asList(m_title);
		}
	}

	/** The sub screens offered on the main settings screen, in this order. */
	public static final SettingScreen[] TOP_LEVEL = { SettingScreen.ACCOUNT, SettingScreen.TRADING, SettingScreen.DISPLAY,
			SettingScreen.LOCALIZATION, SettingScreen.NOTIFICATION, SettingScreen.SECURITY, SettingScreen.ADVANCED };

	/**
	 * Builds one TINTED holder per TOP_LEVEL entry, keyed by the screen id, in array order.
	 */
	public List<PrefHolder> topLevelSettings() {
		List<PrefHolder> list = new ArrayList<>();
		for (SettingScreen screen : TOP_LEVEL) {
			// summaryForScreen returns an empty string rather than null. As a result, every
			// top-level holder has a summary, and addSettings sets it even when it is empty.
			PrefHolder holder = new PrefHolder(screen.getId(), screen.captionForScreen(), screen.summaryForScreen(), screen.iconForScreen(), null, SettingType.TINTED);
			holder.m_screenToOpen = screen;
			list.add(holder);
		}
		return list;
	}

	/** The preferences of one sub screen; each knows the screen it is found on. */
	public List<PrefHolder> settings(SettingScreen screen) {
		List<PrefHolder> list = new ArrayList<>();
		// The screen must not be null, since a switch on a null enum throws. The IMPACT_ screens
		// have no case, so they reach the default and yield an empty list.
		switch (screen) {
			case ACCOUNT:
				list.add(pref("TradingPermissions", R.string.NAVMENU_TRADING_PERMISSIONS, SettingType.PLAIN));
				list.add(pref("ALL_ACCOUNT_SETTINGS", R.string.ALL_ACCOUNT_SETTINGS, SettingType.PLAIN));
				list.add(pref("CLOSE_ACCOUNT", R.string.CLOSE_ACCOUNT, SettingType.CLOSE_ACCOUNT));
				break;
			case TRADING:
				list.add(pref("TRADING_SETTINGS", R.string.TRADING_SETTINGS, SettingType.PLAIN));
				list.add(pref("DELIVERY_INTENT", R.string.DELIVERY, SettingType.PLAIN));
				list.add(pref("PAPER_TRADING_RESET", R.string.RESET_PAPER_BALANCES, SettingType.PLAIN));
				list.add(pref("SHOW_FX_PRECISION", R.string.VIEW_FX_PRECISION_TITLE, SettingType.SWITCH));
				list.add(pref("ALLOW_FX_PRECISE_ORDERS", R.string.TRADE_FX_PRECISION_TITLE, SettingType.SWITCH));
				break;
			case DISPLAY:
				list.add(pref("COMBO_POSITIONS_ENABLED", R.string.COMBO, SettingType.SWITCH));
				list.add(pref("SHOW_LEGACY_MENU", R.string.REVERT_TO_LEGACY, SettingType.SWITCH));
				list.add(pref("CUSTOMIZE_NAVIGATION_BAR", R.string.CUSTOMIZE_NAVIGATION_BAR, SettingType.PLAIN));
				break;
			case LOCALIZATION:
				list.add(pref("LANGUAGE", R.string.LANGUAGE, SettingType.LIST));
				list.add(pref("NEWS_LANGUAGE_SETTINGS", R.string.NEWS, SettingType.PLAIN));
				list.add(pref("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", R.string.DISPLAY_POSITIONS_IN_BASE_CURRENCY, SettingType.SWITCH));
				break;
			case NOTIFICATION:
				list.add(pref("EMAIL", R.string.EMAIL, SettingType.EDIT_TEXT));
				list.add(pref("ALERTS", R.string.ALERTS, SettingType.PLAIN));
				list.add(pref("MTA", R.string.TRADING_ASSISTANT, SettingType.PLAIN));
				list.add(pref("RESET_SUPPRESSED_MESSAGES", R.string.SUPPRESSED_MSGS, SettingType.PLAIN));
				break;
			case SECURITY:
				list.add(pref("PRIVACY_MODE", R.string.PRIVACY_MODE, SettingType.SWITCH));
				list.add(pref("RECONNECT_SECURITY", R.string.RECONNECT_SECURITY, SettingType.PLAIN));
				list.add(pref("USE_SSL_STR", R.string.SSL, SettingType.SSL_SWITCH));
				list.add(pref("EXPRESS_LOGIN", R.string.EXPRESS_LOGIN, SettingType.SWITCH));
				break;
			case ADVANCED:
				list.add(pref("EXTENDED_LOG", R.string.EXTENDED_LOG, SettingType.SWITCH));
				break;
			default:
				break;
		}
		// Tagging every holder with its screen lets a search hit on a sub screen preference lead
		// back to that screen.
		for (PrefHolder holder : list) {
			holder.m_screenToOpen = screen;
		}
		return list;
	}

	/**
	 * Shortcut for a preference with only a key, a resolved title and a type: no summary, icon or
	 * layout.
	 */
	private static PrefHolder pref(String key, int titleRes, SettingType type) {
		return new PrefHolder(key, L.getString(titleRes), null, type);
	}

	public void addSettingsToScreen(Context context, PreferenceGroup screen, SettingScreen settingScreen) {
		addSettings(context, screen, settings(settingScreen));
	}

	/** Top-level entries and sub screen preferences whose texts hold any word of the pattern. */
	public List<SettingSearchHelper.ISearchableSetting> searchSettings(String pattern) {
		// Every call rebuilds all the holders, so the search always sees freshly resolved texts.
		// Top-level entries come first, then each screen's preferences in TOP_LEVEL order.
		List<SettingSearchHelper.ISearchableSetting> all = new ArrayList<>(topLevelSettings());
		for (SettingScreen screen : TOP_LEVEL) {
			all.addAll(settings(screen));
		}
		return new SettingSearchHelper(all).searchPatternInSettings(pattern);
	}

	/** A group is added before its children, as a preference group takes children only once attached. */
	public static void addSettings(Context context, PreferenceGroup group, List<PrefHolder> prefs) {
		for (PrefHolder holder : prefs) {
			Preference pref = createPreference(context, holder.m_type);
			// Key, title and optional attributes are applied before the preference is added to the
			// group.
			pref.setKey(holder.m_key);
			pref.setTitle(holder.m_title);
			if (holder.m_summary != null) {
				pref.setSummary(holder.m_summary);
			}
			if (holder.m_icon != null) {
				pref.setIcon(holder.m_icon);
			}
			if (holder.m_layout != null) {
				pref.setLayoutResource(holder.m_layout);
			}
			group.addPreference(pref);
			// Recursion happens only when there are children and the preference can hold them, so
			// a group is always filled after it is attached.
			if (holder.m_childPrefs != null && pref instanceof PreferenceGroup) {
				addSettings(context, (PreferenceGroup) pref, holder.m_childPrefs);
			}
		}
	}

	/**
	 * Each call returns a new, unattached preference. Any type without its own case, including
	 * PLAIN, becomes a TwsPreference.
	 */
	public static Preference createPreference(Context context, SettingType type) {
		switch (type) {
			case CATEGORY: return new PreferenceCategory(context);
			case TINTED: return new TintedPreference(context);
			case SWITCH: return new TwsSwitchPreference(context);
			case LIST: return new TwsListPreference(context);
			case EDIT_TEXT: return new TwsEditTextPreference(context);
			case SSL_SWITCH: return new SSLSwitchPreference(context);
			case CLOSE_ACCOUNT: return new CloseAccountPreference(context);
			default: return new TwsPreference(context);
		}
	}
}
