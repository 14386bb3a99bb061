package com.lannelor.shared.util;

import android.content.Context;
import android.view.View;

import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.interfaces.SharedFactory;

/**
 * Small view, theme and color helpers for the screens.
 */
public abstract class AppUtils {

	/** Shows the view, or hides it without keeping its space */
	public static void setVisible(View view, boolean visible) {
		BaseUIUtil.visibleOrGone(view, visible);
	}

	/** Shows the view, or hides it keeping its space */
	public static void setShown(View view, boolean shown) {
		BaseUIUtil.visibleOrInvisible(view, shown);
	}

	public static boolean isDarkTheme() {
		return TwsThemeUtils.isDarkTheme(SharedFactory.getTwsApp().instance());
	}

	public static int currentThemeId() {
		return TwsThemeUtils.getApplicationThemeId(SharedFactory.getTwsApp().instance());
	}

	public static int resolveColor(Context context, int attributeId) {
		return BaseUIUtil.getColorFromTheme(context, attributeId);
	}

	public static int resolveColor(View view, int attributeId) {
		return BaseUIUtil.getColorFromTheme(view, attributeId);
	}

	public static int getThemeColor(View view, int attributeId) {
		return BaseUIUtil.getColorFromTheme(view, attributeId);
	}

	/** The color of a signed market value given as text: down, up or not a number */
	public static int colorFor(String value, Context context) {
		return BaseUIUtil.getMarketTextColor(value, context);
	}

	public static boolean openUrl(String url, String title) {
		return BaseClient.instance().openUrl(url, true, title);
	}
}
