/*
 * Stubs out FYI counter handling: counter notifications are ignored and displayIBotIfNeeded
 * returns false for every activity.
 */
package com.lannelor.impact.notify;

import android.app.Activity;

import com.lannelor.shared.app.InNutshellFyiCounterHandler;

import notify.InNutshellFyiCounterMessage;

public class ImpactFyiCounterHandler extends InNutshellFyiCounterHandler {
	
	@Override
	public void inNutshellFyiCounterNotify(InNutshellFyiCounterMessage inNutshellFyiCounterMessage) {
		// do nothing
	}
	
	@Override
	public boolean displayIBotIfNeeded(Activity activity) {
		return false;
	}
}
