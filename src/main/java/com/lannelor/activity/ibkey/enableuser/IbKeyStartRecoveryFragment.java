/*
 * Shows a recovery prompt with a message, a recover button and an optional dismiss button, and
 * passes button clicks to a registered listener. createFragment stores the message and
 * dismiss-label resource ids in the arguments bundle, and onCreateViewGuarded reads them back to
 * build the view. While the view is built, installedMergedAppName checks a fixed list of package
 * names for another installed app at or above a version threshold. If it finds one,
 * showAuthTakeoverWarningIfNeeded fills the warning text with that app's label and makes the
 * warning visible.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

public class IbKeyStartRecoveryFragment extends IbKeyBaseFragment
{
	private static final String MESSAGE          = "message";
	private static final String DISMISS_BUTTON   = "dismissedButton";

	/**
	 * Listed packages whose versionCode is below this value are skipped by installedMergedAppName.
	 */
	private static final int FIRST_MERGED_ATWS_VERSION = 945;
	/**
	 * Checked in this order, and the first installed package that qualifies wins, so the order
	 * decides which app label the warning shows.
	 */
	private static final String[] ATWS_FLAVORS_PACKAGE_NAMES = {
			"handytrader.app",
			"atws.app",
			"activotrade.app",
			
			"agoramobile.app",
			"albilad.app",
			"alistithmar.app",
			"arta.app",
			"atws.amazon.app",
			"blackbull.app",
			"dbm.app",
			"lynxtrading.app",
			
			"mexem.app",
			"mexem.gt.app",
			"captrader.app",
			"derayah.app",			
			"derayah.gt.app",
			"cainvest.app",
			"com.hsbc.app",
			"com.hsbc.hsbcuaeworldtrader",
			"com.ibkr.gt.app",

			"com.ibkr.handyinvest.app",
			"fxflat.app",
			"ott.app",
			"iur.app",
			
			"easybroker.app",
			"easybroker.gt.app",
			"com.lannelor.agm.app",
			"com.lannelor.handydsa",
			
			"com.ibkr.impact.app",
			"europacific.app",
			"myriad.app",
			"riyadglobal.app",
			"snb.app",
			"zacks.app",
			"interactive_il.gt.app"
	};

	/**
	 * Always sets the dismiss label to NO_THANKS, so fragments made here always show the dismiss
	 * button. The message id is read without a check in onCreateViewGuarded, so it must be a
	 * string resource.
	 */
	public static IbKeyStartRecoveryFragment createFragment( int messageResId )
	{
		IbKeyStartRecoveryFragment fragment = new IbKeyStartRecoveryFragment();
		Bundle bundle = new Bundle();
		bundle.putInt( MESSAGE, messageResId );
		bundle.putInt( DISMISS_BUTTON, R.string.NO_THANKS );
		fragment.setArguments( bundle );
		return fragment;
	}

	@Override
	public View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.ibkey_start_recovery_fragment, container, false );

		Button btn = view.findViewById( R.id.recoverButton );
		btn.setOnClickListener( new View.OnClickListener()
		{
			@Override public void onClick( View v )
			{
				if( m_listener != null )
					m_listener.onRecoverClicked();
			}
		} );

		btn = view.findViewById( R.id.dismissButton );
		// The default of 0 covers arguments that lack the key; in that case the dismiss button is
		// hidden rather than labelled.
		int dismissResId = getArguments().getInt( DISMISS_BUTTON, 0 );
		if( dismissResId == 0 ) {
			btn.setVisibility( View.GONE );
		}
		else {
			btn.setText( dismissResId );
			btn.setOnClickListener( new View.OnClickListener()
			{
				@Override public void onClick( View v )
				{
					if( m_listener != null )
						m_listener.onDismissClicked();
				}
			} );
		}

		TextView tv = view.findViewById( R.id.recoverySummary );
		tv.setText( getArguments().getInt( MESSAGE ) );

		// This only ever makes the warning visible, so when no app matches, the warning keeps the
		// visibility set in the layout.
		showAuthTakeoverWarningIfNeeded( view.findViewById( R.id.recoveryWarning ) );

		return view;
	}

	/**
	 * The warning string is formatted from the found app label, a fixed label and four localized
	 * strings, in that argument order.
	 */
	private void showAuthTakeoverWarningIfNeeded( TextView warningTV )
	{
		final String mergedAppName = installedMergedAppName( getActivity() );

		if( mergedAppName != null )
		{
			warningTV.setText( L.getString( R.string.IBKEY_RECOVERY_LOCAL_INSTALL_WARNING,
					mergedAppName,
					"HandyKey",
					L.getString( R.string.SERVICES ),
					L.getString( R.string.LOGIN ),
					L.getString( R.string.AUTHENTICATE ),
					L.getString( R.string.ADD_USER )
			) );
			warningTV.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed; the catch
	 * skips it and moves to the next name. Returns the label of the first package whose
	 * versionCode is at least the threshold, or null if none qualifies.
	 */
	private static String installedMergedAppName( Context context )
	{
		final PackageManager pm = context.getPackageManager();
		final String currentPkgName = context.getPackageName();
		final String currentAppName = context.getApplicationInfo().loadLabel( pm ).toString();

		for( String pkgName : ATWS_FLAVORS_PACKAGE_NAMES )
		{
			try {
				PackageInfo pi = pm.getPackageInfo( pkgName, 0 );
				if( pi.versionCode >= FIRST_MERGED_ATWS_VERSION )
				{
					final String appName = pi.applicationInfo.loadLabel( pm ).toString();
					// Both tests are needed. The running app may itself be in the list, which the
					// package-name test catches. An app with a different package but the same
					// label as this app is also skipped. Both comparisons ignore case.
					if( !currentPkgName.equalsIgnoreCase( pkgName ) && !currentAppName.equalsIgnoreCase( appName ) )
						return appName;
				}
			} catch( PackageManager.NameNotFoundException e ) {
				// Do nothing
			}
		}

		return null;
	}

	/**
	 * Stays null until the setter is called; clicks before then do nothing.
	 */
	private OnIbKeyStartRecoveryFragmentListener m_listener;

	public void setOnIbKeyStartRecoveryFragmentListener( OnIbKeyStartRecoveryFragmentListener listener )
	{
		m_listener = listener;
	}

	public interface OnIbKeyStartRecoveryFragmentListener
	{
		void onRecoverClicked();
		void onDismissClicked();
	}
}
