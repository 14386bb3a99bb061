/*
 * Applies the server's reply to a requested client settings change and then refreshes the screen.
 * ok wraps the reply in a StatusMessage, while fail logs the failure, may show a user message and
 * passes null instead. processCallBack runs applyStatusMessage and then updateGUIifNeeded on the
 * UI thread of activity(). Each handler acts only on settings named in m_requestedSettingsChange
 * and writes its result to Config.INSTANCE.
 */
package com.lannelor.shared.activity.config;

import android.app.Activity;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;
import command.ISingleTypeCommand;

import messages.MessageProxy;

import notify.ClientSettings;
import notify.StatusMessage;

import utils.S;

public abstract class StatusMessageProcessor extends BaseOkFailCommand
		implements ISingleTypeCommand {

	/**
	 * Decides which settings the handlers touch; a handler whose setting this lacks returns at
	 * once.
	 */
	public final ClientSettings m_requestedSettingsChange;
	public final String m_name;
	public final boolean m_showErrorMsg;

	/**
	 * Defaults to an empty name and to showing the error message.
	 */
	public StatusMessageProcessor(ClientSettings requestedSettingsChange) {
		this(requestedSettingsChange, "");
	}

	public StatusMessageProcessor(ClientSettings requestedSettingsChange,
			String name) {
		this(requestedSettingsChange, name, true);
	}

	public StatusMessageProcessor(ClientSettings requestedSettingsChange,
			String name, boolean showErrorMsg) {
		m_requestedSettingsChange = requestedSettingsChange;
		m_name = name;
		m_showErrorMsg = showErrorMsg;
	}

	@Override
	public void ok(MessageProxy proxy) {
		processCallBack(new StatusMessage(proxy));
	}

	@Override
	public void fail(String message) {
		S.err("Failed to request '" + m_name + "': "
				+ (BaseUtils.isNotNull(message) ? message : " No details"));
		// The user sees the reply's message, or the localized processing failure text when there
		// is none; the log line is written whatever m_showErrorMsg says.
		if (m_showErrorMsg) {
			SharedFactory
					.showUserMessage(BaseUtils.isNotNull(message) ? message
							: L
									.getString(R.string.DATA_PROCESSING_FAILURE));
		}
		// Failure still runs the handlers, with null, so each requested setting falls into its
		// no-reply branch.
		processCallBack(null);
	}

	public final void processCallBack(final StatusMessage statusMessage) {
		Activity activity = activity();
		// Without an activity the settings are applied on the calling thread and updateGUIifNeeded
		// is skipped.
		if (activity == null) {
			applyStatusMessage(statusMessage);
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				applyStatusMessage(statusMessage);
				updateGUIifNeeded();
			}
		});
	}

	public final void applyStatusMessage(StatusMessage statusMessage) {
		processFrozen(statusMessage);
		processFxPrecision(statusMessage);
		processFxPreciseOrders(statusMessage);
		processShowPositionValuesInBaseCurrency(statusMessage);
	}

	public final void processFrozen(StatusMessage statusMessage) {
		m_requestedSettingsChange.containsShowLastKnownQuote();
	}

	public final void processFxPrecision(StatusMessage statusMessage) {
		if (!m_requestedSettingsChange.containsShowForexPrecision()) {
			return;
		}
		// When the reply carries the flag, its fxp value is stored and all FX charts are
		// resubscribed; otherwise the stored value is flipped, e.g. true becomes false, with no
		// resubscribe.
		if (statusMessage != null
				&& statusMessage.status().containsShowForexPrecision()) {
			boolean fxPrecision = statusMessage.status().getBoolean("fxp");
			Config.INSTANCE.showFxPrecision(fxPrecision);
			SharedFactory.getSubscriptionMgr().resubscribeAllFxCharts();
		} else {
			Config.INSTANCE.showFxPrecision(!Config.INSTANCE.showFxPrecision());
		}
	}

	public final void processFxPreciseOrders(StatusMessage statusMessage) {
		if (!m_requestedSettingsChange.containsAllowForexPreciseOrders()) {
			return;
		}
		// Same scheme with key pfxo: take the reply's value, or flip the stored one, e.g. false
		// becomes true, when the reply is null or lacks the flag.
		if (statusMessage != null
				&& statusMessage.status()
						.containsAllowForexPreciseOrders()) {
			Config.INSTANCE.allowFxPreciseOrders(statusMessage.status()
					.getBoolean("pfxo"));
		} else {
			Config.INSTANCE
					.allowFxPreciseOrders(!Config.INSTANCE
							.allowFxPreciseOrders());
		}
	}

	public final void processShowPositionValuesInBaseCurrency(
			StatusMessage statusMessage) {
		if (!m_requestedSettingsChange
				.containsShowPositionValuesInBaseCurrency()) {
			return;
		}
		// Only the value b selects base currency; any other or missing ipv value gives false. With
		// no usable reply the stored setting stays as it is.
		if (statusMessage != null
				&& statusMessage.status()
						.containsShowPositionValuesInBaseCurrency()) {
			boolean showBaseCurrency = "b".equals(statusMessage.status().get(
					"ipv"));
			Config.INSTANCE
					.showPositionValuesInBaseCurrency(showBaseCurrency);
		}
	}

	public abstract void updateGUIifNeeded();

	/**
	 * Returning null makes processCallBack apply settings without posting to the UI thread and
	 * without a GUI update.
	 */
	public abstract Activity activity();

	@Override
	public String typeId() {
		return "changeable.capability.config";
	}
}
