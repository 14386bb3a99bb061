/*
 * Hosts the UUID recovery controller. It builds its argument bundle through the base recovery
 * controller and creates an IbKeyUuidRecoveryController per machine id.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.ib.ibkey.model.IbKeyUuidRecoveryModel;

public class IbKeyUuidRecoveryHostFragment extends IbKeyHostFragment<IbKeyUuidRecoveryController, IbKeyUuidRecoveryModel>
{
	public static Bundle createBundle( boolean viaCredentialsOnly )
	{
		return IbKeyBaseRecoveryController.createBundle( viaCredentialsOnly );
	}

	@Override public IbKeyUuidRecoveryController createController( Bundle args, int machineId )
	{
		// The fragment's own arguments are passed in the controller's savedInstanceState position.
		return new IbKeyUuidRecoveryController( args, this, machineId, getArguments() );
	}
}
