package com.lannelor.shared.control;

import com.connection.util.BaseUtils;

import control.BaseTelemetryManager;
import control.ISsoTelemetryManager;
import control.LoginTelemetryDataHolder;

import java.util.ArrayList;
import java.util.List;

public class ASsoLoginTelemetryManager extends ALoginTelemetryManager implements ISsoTelemetryManager{

	public ASsoLoginTelemetryManager() {
		super("ASsoLoginTelemetryManager");
	}

	public ASsoLoginTelemetryManager(String tag) {
		super(tag);
	}

	/**
	 * @return the telemetry type of this SSO telemetry manager
	 */
	public LoginTelemetryDataHolder.TelemetryType type() {
		return LoginTelemetryDataHolder.TelemetryType.SSO;
	}

	/**
	 * Upload the SSO telemetry with an auth_end or fail checkpoint
	 *
	 * @param holder  object with checkpoints and session information
	 * @param success finish-status
	 * @param endPoint endPoint URL
	 */
	@Override
	public void reportSsoTelemetryAndUpload(final LoginTelemetryDataHolder holder, final boolean success, final String endPoint) {
		BaseTelemetryManager.execute(() -> {
			try {
				// The time and endpoint are set on this manager before uploading, and the endpoint
				// is cleared afterwards so it does not leak into the next report.
				setCurrentTime();
				endPoint(endPoint);
				holder.success(success);
				List<Checkpoint> checkpoints = holder.checkpoints();
				// With no checkpoint list the upload still goes ahead, just without the closing
				// "auth_end" or "fail" entry.
				if(checkpoints!=null)
					checkpoints.add(new Checkpoint(success ? "auth_end" : "fail"));
				uploadTelemetry(holder);
				endPoint(null);
			} catch (Exception e) {
				LOG.err("Failed reportSsoTelemetryAndUpload", e);
			}
			LOG.log(String.format("reportSsoTelemetryAndUpload: %s->%s, %s", holder.type(), success ? "success" : "fail", BaseUtils.isNotNull(holder.sso()) ? holder.sso() : ""), true);
		});
	}

	/**
	 * Create the SSO (single sign on) telemetry holder with the auth_start checkpoint
	 */
	@Override
	public LoginTelemetryDataHolder startSsoTelemetry() {
		LoginTelemetryDataHolder holder = new LoginTelemetryDataHolder().type(type());
		try {
			// Room for two entries: "auth_start" here and the closing checkpoint added on report.
			holder.checkpoints(new ArrayList<>(2));
			List<Checkpoint> checkpoints = holder.checkpoints();
			if(checkpoints!=null)
				checkpoints.add(new Checkpoint("auth_start"));
		} catch (Exception e) {
			LOG.err("Failed to add AUTH_START checkpoint to SSO telemetry", e);
		}
		// The holder is returned even if adding the checkpoint failed, so login can go on with
		// partial telemetry.
		return holder;
	}

	/**
	 * set session
	 */
	@Override
	public void setUserSession(String session) {
		sessionId(session);
	}
}
