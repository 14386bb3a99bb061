package com.lannelor.shared.control;

import control.LoginTelemetryDataHolder;

/**
 * SSO telemetry manager for the IBROKER_DH telemetry type
 */
public class AOauthDhTelemetryManager extends ASsoLoginTelemetryManager {
	public AOauthDhTelemetryManager() {
		// Subclass of the SSO manager whose only change is the telemetry type reported.
		super("OauthDhTelemetryManager");
	}

	@Override
	public LoginTelemetryDataHolder.TelemetryType type() {
		return LoginTelemetryDataHolder.TelemetryType.IBROKER_DH;
	}
}
