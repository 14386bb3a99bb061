/*
 * Callback for the market data prompt: it supplies the message, receives the yes or no choice, and
 * clears stored entries on cancel.
 */
package com.lannelor.shared.activity.base;

public interface IMarketDataAvailabilityDialogCallback {

	void onDataAvailabilitySelected(boolean dataAvailabilityMarked);
	String getMdDialogMessage();
	void clearStorage();
}
