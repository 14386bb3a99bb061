/*
 * Single-method contract for showing the trade launchpad fragment from a Context.
 */
package com.lannelor.shared.tradelaunchpad;

import android.content.Context;

public interface ITradeLaunchpadHelper {
	void showTradeLaunchpadFragment(Context context);
}
