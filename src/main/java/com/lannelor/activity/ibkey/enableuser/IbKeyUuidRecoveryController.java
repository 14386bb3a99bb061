/*
 * Adapts the shared recovery controller to the UUID-changed case. It supplies the transaction
 * prefix, the model lookup, the start message and how to relaunch the flow. It also keeps two
 * Config flags up to date. A successful activation clears isUuidChanged. Leaving through back or
 * dismiss sets ibKeyUuidRecoveryDeclined.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.Config;
import com.ib.ibkey.model.IbKeyUuidRecoveryModel;

public class IbKeyUuidRecoveryController extends IbKeyBaseRecoveryController
{
	@Override public String transactionIdPrefix()
	{
		return IbKeyUuidRecoveryModel.TYPE;
	}

	@Override public IbKeyUuidRecoveryModel getValidModel()
	{
		// The model is looked up by the transaction id that the base controller tracks, not by any
		// value held here.
		return getMainModel().getUuidRecoveryModel( transactionId() );
	}

	public IbKeyUuidRecoveryController( Bundle args, IbKeyHostFragment hostFragment,
			int machineId, Bundle savedInstanceState )
	{
		super( args, hostFragment, machineId, savedInstanceState );
	}

	@Override public IbKeyStartRecoveryFragment createStartRecoveryFragment()
	{
		return IbKeyStartRecoveryFragment.createFragment( R.string.IBKEY_RECOVERY_UUID_CHANGED );
	}

	@Override public void onActivationOK()
	{
		// Clearing this flag means IbKeyUuidRecoveryActivity.finishedOnIncorrectStartup will no
		// longer choose its restart branch.
		Config.INSTANCE.isUuidChanged( false );
	}

	@Override public void restartWorkflow( boolean viaCredentialsOnly )
	{
		IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity( getHostFragment(), viaCredentialsOnly );
	}

	@Override public IbKeyFragmentController.BackPressedResult onBackPressed()
	{
		// The base controller gets the first chance to handle back. Only a back press it leaves
		// unhandled records the decline and becomes HANDLED_AND_BACK.
		IbKeyFragmentController.BackPressedResult result = super.onBackPressed();
		if( !result.m_handled )
		{
			Config.INSTANCE.ibKeyUuidRecoveryDeclined( true );
			result = IbKeyFragmentController.BackPressedResult.HANDLED_AND_BACK;
		}
		return result;
	}

	@Override public void onDismissClicked()
	{
		// The decline is recorded before the base dismiss handling runs, so the flag is set
		// whatever the base does next.
		Config.INSTANCE.ibKeyUuidRecoveryDeclined( true );
		super.onDismissClicked();
	}
}
