/*
 * Shows the server build and revision string from the shared Config in a text view.
 */
package com.lannelor.shared.activity.storage;

import android.widget.TextView;

import com.lannelor.shared.persistent.Config;

public abstract class ConfigurationUtils
{

	public static void serverBuildAndRev(TextView view)
	{
		view.setText(Config.INSTANCE.serverBuildAndRev());
	}
}
