package com.lannelor.shared.activity.base;

import android.app.Activity;

/**
 * Decides where a chain of collapsing activities stops, and reports the outcome.
 */
public interface ICollapseToFinishedCallback {
	// Check if Activity is target and sequence of collapse activities can end on it
	boolean isFinalTaget(Activity activity);
	// Notify if the collapse sequence was completed
	void onCollapseDone(Activity activity, boolean completed);
}
