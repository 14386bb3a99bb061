/*
 * Contract for a settings screen that can resynchronize its auto-reconnect preference.
 */
package com.lannelor.shared.activity.config;

public interface IConfigurationScreen {
    public void syncAutoReconnectPreference();
}
