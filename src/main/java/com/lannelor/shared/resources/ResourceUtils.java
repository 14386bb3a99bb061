package com.lannelor.shared.resources;

import com.lannelor.shared.i18n.L;

/**
 * The app's resources for code that has no context at hand; reads them through L.
 */
public abstract class ResourceUtils {

	public static String getString(int id) {
		return L.getString(id);
	}

	/** The string resource with its %1$s-style placeholders filled from args */
	public static String formatString(int id, Object... args) {
		return L.getString(id, args);
	}

	public static int getColor(int id) {
		return L.getColor(id);
	}

	public static float getDimension(int id) {
		return L.getDimension(id);
	}
}
