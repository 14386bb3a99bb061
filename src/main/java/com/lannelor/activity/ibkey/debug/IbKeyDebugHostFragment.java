/*
 * Supplies the host fragment with a debug controller bound to this host and to the given container
 * view id.
 */
package com.lannelor.activity.ibkey.debug;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.ib.ibkey.model.IbKeyDebugModel;

public class IbKeyDebugHostFragment extends IbKeyHostFragment<IbKeyDebugController, IbKeyDebugModel>
{
	@Override public IbKeyDebugController createController(Bundle savedInstanceState, int containerViewId)
	{
		return new IbKeyDebugController(savedInstanceState, this, containerViewId);
	}
}
