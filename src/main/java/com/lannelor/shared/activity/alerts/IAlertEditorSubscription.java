/*
 * Holds an alert editor's saved state: the last and saved AlertInfo, the change flags, and calls
 * to save or clear it.
 */
package com.lannelor.shared.activity.alerts;

import alerts.AlertInfo;

import java.util.List;

public interface IAlertEditorSubscription {

	AlertInfo lastInfo();
	
	void clearSavedData();
	
	void saveData(AlertEntryDataHolder holder);
	
	List conditionChangedFlags();
	
	boolean[] alertChangedFlags();
	
	AlertInfo savedInstance(); 

}
