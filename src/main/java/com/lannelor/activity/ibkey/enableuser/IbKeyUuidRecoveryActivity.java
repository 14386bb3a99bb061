/*
 * Launches the UUID recovery flow. The static helpers build an Intent that carries the host
 * fragment's argument bundle under the ARGUMENTS key. createHostFragment later unpacks that bundle
 * into a new IbKeyUuidRecoveryHostFragment. If the activity was reached during an incorrect
 * startup, finishedOnIncorrectStartup restarts the app when Config still reports the UUID as
 * changed, and otherwise only logs an error.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.ibkey.IbKeyActivity;
import com.lannelor.shared.app.TwsUncaughtExceptionHandler;
import com.lannelor.shared.persistent.Config;

import utils.S;

public class IbKeyUuidRecoveryActivity extends IbKeyActivity
{
	/**
	 * The same key is used to write the extra in createStartIntent and to read it in
	 * createHostFragment, so both must stay in step.
	 */
	private static final String ARGUMENTS = "com.lannelor.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity.Arguments";

	public static Intent createStartIntent( Context context, boolean viaCredentialsOnly )
	{
		Intent intent = new Intent( context, IbKeyUuidRecoveryActivity.class );
		intent.putExtra( ARGUMENTS, IbKeyUuidRecoveryHostFragment.createBundle( viaCredentialsOnly ) );
		return intent;
	}

	public static void startIbKeyUuidRecoveryActivity( Context context, boolean viaCredentialsOnly )
	{
		context.startActivity( createStartIntent( context, viaCredentialsOnly ) );
	}

	public static void startIbKeyUuidRecoveryActivity( Fragment fragment, boolean viaCredentialsOnly )
	{
		// requireContext throws IllegalStateException if the fragment is not attached, so call
		// this overload only while the fragment has a context.
		fragment.startActivity( createStartIntent( fragment.requireContext(), viaCredentialsOnly ) );
	}

	@Override public IbKeyUuidRecoveryHostFragment createHostFragment()
	{
		IbKeyUuidRecoveryHostFragment hostFragment = new IbKeyUuidRecoveryHostFragment();
		// getBundleExtra returns null when the activity was started without the extra, that is,
		// not through createStartIntent.
		hostFragment.setArguments( getIntent().getBundleExtra( ARGUMENTS ) );
		return hostFragment;
	}

	@Override public void finishedOnIncorrectStartup()
	{
		// Restarts only while the flag is still set. When it is clear, the method logs the message
		// and takes no further action.
		if( Config.INSTANCE.isUuidChanged() ) {
			TwsUncaughtExceptionHandler.instance();
			TwsUncaughtExceptionHandler.restartApp( true );
		}
		else {
			// IbKeyUuidRecoveryActivity will start only when Config.isUuidChanged() is true
			String s = "IbKeyUuidRecoveryActivity wanted to be opened while aTWS was incorrectly started, but Config." +
					"isUuidChanged() is false. It is impossible, because IbKeyUuidRecoveryActivity started after Config." +
					"isUuidChanged() is set to true.";
			S.err( s );
		}
	}
}
