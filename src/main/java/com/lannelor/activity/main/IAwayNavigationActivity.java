/*
 * Declares one callback that takes a command as part of navigating away.
 */
package com.lannelor.activity.main;

public interface IAwayNavigationActivity {
	void navigateAway(Runnable cmd);
}
