/*
 * Builds a lookup from preference titles, mostly taken from localized string resources, to fixed
 * English identifiers. When the class is initialized, its two static blocks run once in source
 * order. The first calls switchWebViewDebug, and the second fills PREFERENCES_MAP. Keys are
 * resolved through L at that moment, so the map holds the titles of the language active then and
 * is not refreshed afterward.
 */
package utils;

import android.webkit.WebView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;

import java.util.HashMap;
import java.util.Map;

public abstract class AutomationTestIds
{

	static
	{
		// This block comes first, so it runs before PREFERENCES_MAP is filled; it does not read
		// the map.
		switchWebViewDebug();
	}

	// --------------------------------------------------------------------------------------------------
	// application preferences
	// --------------------------------------------------------------------------------------------------

	public static final Map PREFERENCES_MAP = new HashMap();
	/**
	 * Keys are display titles, and HashMap keeps one value per key, so a put whose title equals an
	 * earlier one replaces that entry.
	 */
	static
	{
		PREFERENCES_MAP.put( L.getString( R.string.SAVE_USERNAME ), "SAVE_USERNAME" );
		PREFERENCES_MAP.put( L.getString( R.string.AUTO_LOGOUT ), "AUTO_LOGOUT" );
		PREFERENCES_MAP.put( L.getString( R.string.AUTO_RECONNECT_ ), "AUTO_RECONNECT" );
		PREFERENCES_MAP.put( L.getString( R.string.RECONNECT_SECURITY ), "RECONNECT_SECURITY" );
		PREFERENCES_MAP.put( L.getString( R.string.EXPRESS_LOGIN ), "EXPRESS_LOGIN" );
		// The two SSL keys are built as title, colon, space, then the On or Off label, so a title
		// T gives "T: On" and "T: Off".
		PREFERENCES_MAP.put( L.getString( R.string.SSL ) + ": " + L.getString( R.string.On ), "SSL_ON" );
		PREFERENCES_MAP.put( L.getString( R.string.SSL ) + ": " + L.getString( R.string.Off ), "SSL_OFF" );
		PREFERENCES_MAP.put( L.getString( R.string.SEND_TO_EMAIL ), "SEND_TO_EMAIL" );
		PREFERENCES_MAP.put( L.getString( R.string.BEEP_AND_VIBRATE ), "BEEP_AND_VIBRATE" );
		PREFERENCES_MAP.put( L.getString( R.string.BULLETINS ), "BULLETINS" );
		PREFERENCES_MAP.put( L.getString( R.string.SUPPRESSED_MSGS ), "SUPPRESSED_MSGS" );
		PREFERENCES_MAP.put( L.getString( R.string.SYNC_COLUMNS_LAYOUT ), "SYNC_COLUMNS_LAYOUT" );
		PREFERENCES_MAP.put( L.getString( R.string.DAILY_P_L ), "DAILY_P_L" );
		PREFERENCES_MAP.put( L.getString( R.string.ORDER_PRESETS ), "ORDER_PRESETS" );
		PREFERENCES_MAP.put( L.getString( R.string.SHOW_COMPANY_NAME ), "SHOW_COMPANY_NAME" );
		PREFERENCES_MAP.put( L.getString( R.string.HIDE_EXCHANGE_CODES ), "HIDE_EXCHANGE_CODES" );
		PREFERENCES_MAP.put( L.getString( R.string.VIEW_FX_PRECISION_TITLE ), "VIEW_FX_PRECISION_TITLE" );
		PREFERENCES_MAP.put( L.getString( R.string.TRADE_FX_PRECISION_TITLE ), "TRADE_FX_PRECISION_TITLE" );
		PREFERENCES_MAP.put( L.getString( R.string.FUTURE_ROLL ), "FUTURE_ROLL" );
		PREFERENCES_MAP.put( L.getString( R.string.CLOUD ), "CLOUD" );
		PREFERENCES_MAP.put( L.getString( R.string.SAVE_WATCHLISTS_TO_CLOUD ), "SAVE_WATCHLISTS_TO_CLOUD" );
		PREFERENCES_MAP.put( L.getString( R.string.TRADING_SETTINGS ), "TRADING_SETTINGS" );
		PREFERENCES_MAP.put( L.getString( R.string.WATCHLIST_IMPORT ), "WATCHLIST_IMPORT" );
		PREFERENCES_MAP.put( L.getString( R.string.WATCHLIST_IMPORT_SUMMARY ), "WATCHLIST_IMPORT_SUMMARY" );
		PREFERENCES_MAP.put( L.getString( R.string.DEVICE_NAME ), "DEVICE_NAME" );
		PREFERENCES_MAP.put( L.getString( R.string.LANGUAGE ), "LANGUAGE" );
		PREFERENCES_MAP.put( L.getString( R.string.THEME ), "THEME" );
		PREFERENCES_MAP.put( L.getString( R.string.BACK_BUTTON_BEHAVIOR ), "BACK_BUTTON_BEHAVIOR" );
		PREFERENCES_MAP.put( L.getString( R.string.SLIDE_TO_SUBMIT_SHORT ), "SIMPLIFIED_USER_INTERFACE" );
		PREFERENCES_MAP.put( L.getString( R.string.TRADE_BUTTON_SELL_BUY ), "TRADE_BUTTON_SELL_BUY" );
		PREFERENCES_MAP.put( L.getString( R.string.REPORT_PROBLEM ), "REPORT_PROBLEM" );
		PREFERENCES_MAP.put( L.getString( R.string.DEBUG_MODE ), "DEBUG_MODE" );
		PREFERENCES_MAP.put( L.getString( R.string.EXTENDED_LOG ), "EXTENDED_LOG" );
		PREFERENCES_MAP.put( L.getString( R.string.FARM ), "FARM" );
		PREFERENCES_MAP.put( L.getString( R.string.LAST_FARM ), "LAST_FARM" );
		PREFERENCES_MAP.put( L.getString( R.string.RESET_QUOTES ), "RESET_QUOTES" );
		PREFERENCES_MAP.put( L.getString( R.string.AQA_MODE ), "AQA_MODE" );
		PREFERENCES_MAP.put( L.getString( R.string.RESET_SCANNERS ), "RESET_SCANNERS" );
		PREFERENCES_MAP.put( L.getString( R.string.PUBLIC_NETWORK ), "PUBLIC_NETWORK" );
		// EXTENDED_LOG and DEBUG_MODE repeat earlier keys with the same values, so these two puts
		// leave the map unchanged.
		PREFERENCES_MAP.put( L.getString( R.string.EXTENDED_LOG ), "EXTENDED_LOG" );
		PREFERENCES_MAP.put( L.getString( R.string.DEBUG_MODE ), "DEBUG_MODE" );
		PREFERENCES_MAP.put( L.getString( R.string.USE_NEAREST_SERVER ), "USE_NEAREST_SERVER" );
		PREFERENCES_MAP.put( L.getString( R.string.ENABLE_TELEMETRY ), "ENABLE_TELEMETRY" );
		PREFERENCES_MAP.put( L.getString( R.string.USE_SECURE_CONNECT ), "USE_SECURE_CONNECT" );
		PREFERENCES_MAP.put( L.getString( R.string.DEBUG_KEYS ), "DEBUG_KEYS" );
		PREFERENCES_MAP.put( L.getString( R.string.INVOKE_DEBUG_KEY ), "INVOKE_DEBUG_KEY" );
		// These titles are literal strings rather than resources, so they read the same in every
		// language.
		PREFERENCES_MAP.put( "QA mode (IB Key)", "IB_KEY_QA_MODE" );
		PREFERENCES_MAP.put( "Recovery (IB Key)", "IB_KEY_RECOVERY_TITLE" );
		PREFERENCES_MAP.put( L.getString( R.string.ENABLE_IB_PUSH ), "ENABLE_IB_PUSH" );
		PREFERENCES_MAP.put( L.getString( R.string.IB_PUSH_SERVICE_FARM ), "IB_PUSH_SERVICE_FARM" );
		PREFERENCES_MAP.put( L.getString( R.string.IB_PUSH_TEST_SECURE_CONNECT ), "IB_PUSH_TEST_SECURE_CONNECT" );
		PREFERENCES_MAP.put( "IB TWS version", "IB_VERSION" );
		PREFERENCES_MAP.put( "Dev version", "DEV_VERSION" );
		PREFERENCES_MAP.put( L.getString( R.string.BUILD_DATE ), "BUILD_DATE" );
		PREFERENCES_MAP.put( "Build branch", "BUILD_BRANCH" );
		PREFERENCES_MAP.put( L.getString( R.string.DEVICE_VERSION ), "DEVICE_VERSION" );
		PREFERENCES_MAP.put( L.getString( R.string.OS_VERSION ), "OS_VERSION" );
		PREFERENCES_MAP.put( L.getString( R.string.DEVICE_MANUFACTURE ), "DEVICE_MANUFACTURE" );
		// This uses the same key as the REPORT_PROBLEM put above, so UPLOAD_DIAGNOSTICS replaces
		// REPORT_PROBLEM as that title's value.
		PREFERENCES_MAP.put( L.getString( R.string.REPORT_PROBLEM ), "UPLOAD_DIAGNOSTICS" );
	}

	/**
	 * Enables WebView remote debugging only when Config reports AQA mode, and never disables it.
	 * Any exception is caught and logged, so it does not escape the static initializer as an
	 * ExceptionInInitializerError.
	 */
	public static void switchWebViewDebug()
	{
		try
		{
			if ( Config.INSTANCE.aqaMode() )
			{
				WebView.setWebContentsDebuggingEnabled( true );
			}
		}
		catch ( Exception e )
		{
			S.err( "Unable to initialize webview" );
		}
	}
}
