package com.lannelor.activity.launcher;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's secure settings (registered in robolectric.properties): a device always has an ANDROID_ID, which the app
 * reads as its device id (ADeviceInfo, the key's device id); Robolectric's settings hold none unless one is put.
 */
@Implements(Settings.Secure.class)
public class HostSecureSettings extends ShadowSettings.ShadowSecure {

	/** the host's ANDROID_ID: 64 bits in hex, as a device's */
	static final String ANDROID_ID = "5a1e0c0de4b0f00d";

	@Implementation
	protected static String getString(ContentResolver resolver, String name) {
		String value = ShadowSettings.ShadowSecure.getString(resolver, name);
		return value == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : value;
	}
}
