/*
 * Minimal host contract: remove a preference by key and expose the current activity.
 */
package com.lannelor.shared.activity.config;

import android.app.Activity;

public interface IBaseConfigurationProvider {

    boolean removePreference(String key);

    Activity getActivity();
}
