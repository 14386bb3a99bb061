/*
 * Launches the debug screen by giving the shared activity base a debug host fragment to show.
 */
package com.lannelor.activity.ibkey.debug;

import com.lannelor.activity.ibkey.IbKeyActivity;

public class IbKeyDebugActivity extends IbKeyActivity<IbKeyDebugHostFragment>
{
	@Override
	public IbKeyDebugHostFragment createHostFragment()
	{
		return new IbKeyDebugHostFragment();
	}
}
