/*
 * Extends the base provider with a typed preference lookup by key.
 */
package com.lannelor.shared.activity.config;

import androidx.preference.Preference;

public interface IAppCompatConfigurationProvider extends IBaseConfigurationProvider {

    <T extends Preference> T findPreference(CharSequence key);
}
