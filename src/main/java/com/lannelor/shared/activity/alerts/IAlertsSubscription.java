/*
 * Exposes an alerts list subscription's delete confirmation state and sync message state, plus a
 * call to switch an alert on or off.
 */
package com.lannelor.shared.activity.alerts;

import com.lannelor.shared.activity.base.StatefullSubscription;

public interface IAlertsSubscription {

	BaseAlertsSubscriptionLogic.DeleteConfirmationState confirmDeleteState();

	StatefullSubscription.SyncMessageState messageState();

	void activateDeactivateAlert(Long id, boolean activate, boolean activateWithoutConfirmation);

}
