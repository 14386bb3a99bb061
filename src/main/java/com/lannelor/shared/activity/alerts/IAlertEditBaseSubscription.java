/*
 * Adds the actions an alert edit screen drives to the editor subscription: delete confirmation
 * state, activating or deactivating, creating an alert, condition selection and messages.
 */
package com.lannelor.shared.activity.alerts;

import alerts.AlertInfo;

public interface IAlertEditBaseSubscription extends IAlertEditorSubscription{

	BaseAlertsSubscriptionLogic.DeleteConfirmationState confirmDeleteState();

	void activateDeactivateAlert(Long id, boolean activate, boolean activateWithoutConfirmation);
	
	void createActivateAlert(boolean activate, AlertInfo info, boolean saveNewInstance, Boolean changeEditable, Runnable onOrderCreated);

	void selectCondition(String conditionSymbol);

	void showMessage(String message);

}
