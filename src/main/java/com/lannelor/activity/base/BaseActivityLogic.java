/*
 * Holds the lifecycle, dialog and prompt logic that activities share, and reaches each activity
 * only through the IBaseActivity callbacks. The constructor sets up the platform bind helper and,
 * when the activity allows it, takes the login subscription; onResume, onPause,
 * onSaveInstanceState and onDestroy then bind and unbind that subscription and the page
 * subscription in a fixed order. onPostResume runs a chain of obligation prompts: the SMS
 * second-factor bottom sheet, then the paper-account disclaimer, then the migration and
 * feature-intro checks, and callbacks start the chain again when a prompt finishes. onCreateDialog
 * turns dialog ids into dialogs and keeps the halted-symbols alert and the page configuration
 * dialog in fields so later calls can refresh them.
 */
package com.lannelor.activity.base;

import amc.connection.LoginParameters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lannelor.activity.configmenu.PageConfigurationMenuBottomSheetDialog;
import com.lannelor.activity.configmenu.PageConfigurationMenuDialog;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.activity.navmenu.NavigationDrawer;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.LoginSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.handydsa.TwsPlatform;
import com.lannelor.impact.contractdetails3.components.ImpactSnapshotDialog;
import com.lannelor.shared.activity.alerts.AlertsDialogFactory;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ContactUsLinkRetrievalState;
import com.lannelor.shared.activity.configmenu.IPageConfigDialog;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.contractdetails.BBOExchangesDialog;
import com.lannelor.shared.activity.contractdetails.SnapshotDialog;
import com.lannelor.shared.activity.login.BaseLoginActLogic;
import com.lannelor.shared.activity.login.ISharedLoginSubscription;
import com.lannelor.shared.activity.login.SelectAuthDialog;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.FeatureIntroManager;
import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.bulletin.ISkipBulletinDisplay;
import com.lannelor.shared.fyi.FyiExtendedNotificationDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.raltara.TwsPushConnectionHandler;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.IconDialog;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.lannelor.shared.ui.component.VerticalEllipsisForConfig;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.PermissionsManager;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthTokenSelectProcessor;
import com.connection.util.BaseUtils;
import com.ib.auth.AuthToken;

import control.AllowedFeatures;
import control.Control;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import utils.S;

/**
 * Subclasses supply the navigation drawer and the complete-your-application component, and may
 * override checkAfterFenleMexMigrateSteps.
 */
public abstract class BaseActivityLogic extends SharedBaseActivityLogic{

	/**
	 * Stays null until createNavigationDrawer runs, so every use below checks it for null first.
	 */
	public NavigationDrawer m_navigationDrawer;
	public final IBaseActivity m_activityInterface;
	/**
	 * Stays null when bindToLoginSubscription returned false during construction, and is never
	 * reassigned after that.
	 */
	public LoginSubscription m_loginSubscription;
	public TwsPlatformBindHelper m_serviceHelper;
	/**
	 * The alert and its builder are created together on the first id 36 request and then reused,
	 * so updateHaltedAlertIfNeeded can refresh the same dialog.
	 */
	public AlertDialog m_haltedDialog;
	public HaltedAlertBuilder m_haltedDialogBuilder;
	/**
	 * Set while the page configuration dialog exists and cleared by its dismiss listener;
	 * hasConfigMenuDialog and refreshPageMenuDialogIfNeeded read it.
	 */
	public IPageConfigDialog m_configPageMenuDialog;

	/**
	 * Callbacks through which this logic reads the activity's subscription, window and flags
	 * without depending on a concrete activity class.
	 */
	public interface IBaseActivity
	{
		BaseSubscription getSubscription();
		Activity getActivity();
		BaseActivity getBaseActivity();
		boolean supportsTheming();
		boolean subscribeOnResumeEvent();
		boolean isTransparent();
		/**
		 * Telemetry is notified on resume and pause unless an activity overrides this to false.
		 */
		default boolean notifiesTelemetry() { return true; }

		default void onPaperTermsAccepted() {

		}
	}

	/**
	 * m_activityInterface must be assigned first, because bindToLoginSubscription reads it through
	 * getBaseActivity.
	 */
	public BaseActivityLogic(IBaseActivity baseActivity) {
		m_activityInterface = baseActivity;
		// bind TwsPlatformService
		m_serviceHelper = new TwsPlatformBindHelper( baseActivity.getActivity() );
		// bind LoginSubscription
		boolean bindToLoginSubscription = bindToLoginSubscription();
		if( bindToLoginSubscription ){
			m_loginSubscription = Client.instance().loginSubscription();
		}
	}

	public TwsPlatform service(){
		return m_serviceHelper.platform();
	}

	public boolean hasBulletins() {
		// Returns false when no login subscription was bound.
		return !( m_loginSubscription == null ) && m_loginSubscription.asyncNotificationManager().bulletinsMessageHandler().hasBulletins();
	}
	
	/**
	 * When getBaseActivity returns null this defaults to true, so the platform still gets the
	 * resume report.
	 */
	public final boolean reportResumeToPlatform() {
		BaseActivity baseActivity = m_activityInterface.getBaseActivity();
		if (baseActivity != null) {
			return baseActivity.reportResumeToPlatform();
		}
		return true;
	}
	
	/**
	 * Defaults to true when there is no BaseActivity, so such activities still bind the login
	 * subscription.
	 */
	public final boolean bindToLoginSubscription() {
		BaseActivity baseActivity = m_activityInterface.getBaseActivity();
		if (baseActivity != null) {
			return baseActivity.bindToLoginSubscription();
		}
		return true;
	}

	public abstract NavigationDrawer getNavigationDrawer(View view, BaseActivity baseActivity);

	/**
	 * Must run before the drawer callbacks do anything; the returned DrawerLayout comes from the
	 * subclass's drawer.
	 */
	public DrawerLayout createNavigationDrawer(View contentView, BaseActivity baseActivity) {
		m_navigationDrawer = getNavigationDrawer(contentView, baseActivity);

		return m_navigationDrawer.drawerLayout();
	}
	
	public void onResume() {
		Activity activity = m_activityInterface.getActivity();
		
		// Marks this activity as top-most; onPause clears that mark only while it still points
		// here.
		topMostActivity( activity );
		
		lastActivity( activity.getClass() );
		
		boolean reportResumeToPlatform = reportResumeToPlatform();
		if (reportResumeToPlatform) {
			m_serviceHelper.reportOnResume();
		}

        // The login subscription is first detached with a null activity and then attached again to
        // this activity further down, so any activity it held before is released.
        if (m_loginSubscription != null) {
            m_loginSubscription.doUnbind((Activity) null);
        }
		BaseSubscription subscription = m_activityInterface.getSubscription();
		// Every binding of the page subscription is dropped before the transparency choice below
		// and before any rebinding.
		SubscriptionMgr.unbindAll(subscription);
		// A non-transparent activity cleans up the subscriptions, while a transparent one only
		// runs processOnHideAll on them.
		if (!m_activityInterface.isTransparent()) {
			SubscriptionMgr.cleanupSubscriptions(subscription, false);
		} else {
			SubscriptionMgr.processOnHideAll(subscription);
		}
		// The page subscription is bound before the login subscription, and it is marked
		// subscribed only after both have been bound.
		if (m_activityInterface.subscribeOnResumeEvent()) {
			subscription.doBind(activity);
		}
		if (m_loginSubscription != null) {
			m_loginSubscription.doBind(activity);
		}
		if (m_activityInterface.subscribeOnResumeEvent()) {
			subscription.setSubscribed(true);
		}

		// Bulletin notification is not started or stopped from NavMenuBlankActivity.
		if( ! (activity instanceof NavMenuBlankActivity)){
			if( m_loginSubscription != null ){
				m_loginSubscription.asyncNotificationManager().bulletinsMessageHandler().startStopNotifyIfNeeded();
			}
		}

		if (m_navigationDrawer != null) {
			m_navigationDrawer.onResume();
		}
		
        // The page configuration icon is shown only when isPageConfigurable is true for this
        // activity.
        VerticalEllipsisForConfig.showHidePageConfigurationIcon( activity.getWindow().getDecorView(), isPageConfigurable( activity ) );
		BaseActivity.updateIconsVisibility(activity);

		Control.instance().getTelemetryManager().onResumeActivity(
				activity,
				m_activityInterface.notifiesTelemetry(),
				m_activityInterface.getBaseActivity().getTelemetryAppComponent()
		);
	}


	public void onPostResume() {
		checkObligationDialogsAndFeatureIntro();
	}

	/**
	 * Each step runs only when the one before it showed nothing. m_finishSms2ndFactorIbKeyAds
	 * calls this method again once the bottom sheet finishes, and m_onPaperTermsAcceptedTask goes
	 * on to the feature intro after the paper terms are accepted.
	 */
	public void checkObligationDialogsAndFeatureIntro() {
		BaseActivity baseActivity = m_activityInterface.getBaseActivity();
		if (baseActivity != null) {
			// This hide step runs even when the user is not logged in.
			baseActivity.hidePaperDisclaimerDialogIfNeeded();
		}
		if (Control.instance().isLoggedIn()) {
			if (!showSMSToIbKeyBottomSheetIfNeeded(m_activityInterface.getBaseActivity())) {
				if (!showPaperAccountDisclaimerDialogIfNeeded(m_activityInterface.getActivity())) {
					if (baseActivity != null) {
						// The feature intro also needs no startup mode to be present.
						if (baseActivity.allowFeatureIntro() && !AppStartupParamsMgr.startupModePresent()) {
							checkFenleMexMigrationAndFeatureIntro();
						}
					}
				}
			}
		}
	}

    /**
     * When the migration steps report that they handled the screen, the complete-application and
     * feature-intro task is skipped.
     */
    public final void checkFenleMexMigrationAndFeatureIntro() {
        if (!checkAfterFenleMexMigrateSteps()) {
             m_checkCompleteAppFeatureIntroTask.run();
        }
    }

	/**
	 * The base version handles nothing, so the feature-intro task always runs unless a subclass
	 * overrides this.
	 */
	public boolean checkAfterFenleMexMigrateSteps() {
        return false;
    }

    public final void onPaperTermsAccepted() {
		if (null != m_activityInterface) {
			m_activityInterface.onPaperTermsAccepted();
		}
	}

	public void toggleDrawer() {
		if( m_navigationDrawer != null ){
			m_navigationDrawer.toggleDrawer();
		}
	}
	
	/**
	 * The page subscription saves its state before it is unbound.
	 */
	public void onSaveInstanceState() {
		Activity activity = m_activityInterface.getActivity();
		
		if (m_loginSubscription != null) {
			m_loginSubscription.doUnbind(activity);
		}
		BaseSubscription subscription = m_activityInterface.getSubscription();
		subscription.doSave(activity);
		subscription.doUnbind(activity);
	}
	
	/**
	 * The service helper is destroyed first, then the drawer, then the login subscription, then
	 * the page subscription.
	 */
	public void onDestroy() {
		m_serviceHelper.destroy();
		if ( m_navigationDrawer != null ) {
			m_navigationDrawer.onDestroy();
		}

		Activity activity = m_activityInterface.getActivity();
		if (m_loginSubscription != null) {
			m_loginSubscription.doUnbind(activity);
		}
		
		activitySubscriptionActionsOnDestroy(m_activityInterface);
	}

	/**
	 * Does nothing when the activity has no subscription; otherwise it unbinds first and then
	 * calls destroyIfNeeded.
	 */
	public void activitySubscriptionActionsOnDestroy( IBaseActivity ba ) {
		BaseSubscription subs = ba.getSubscription();
		if ( subs != null ) {
			Activity act = ba.getActivity();
			subs.doUnbind(act);
			subs.destroyIfNeeded(act);
		}
	}
	
	public void onPause() {
		if( m_navigationDrawer != null ){
			m_navigationDrawer.onPause();
		}
		Control.instance().getTelemetryManager().onPauseActivity(
				m_activityInterface.getActivity(),
				m_activityInterface.notifiesTelemetry(),
				m_activityInterface.getBaseActivity().getTelemetryAppComponent()
		);
		// remove current activity as top most.
		Activity currentActivity = m_activityInterface.getActivity();
		// If another activity has already become top-most, that mark is left alone.
		if( currentActivity.equals( topMostActivity()) ){
			topMostActivity( null );
		}
		m_serviceHelper.reportOnPause();

	}
	
	/**
	 * Passes null args, so ids whose builders read args need the two-argument overload.
	 */
	public Dialog onCreateDialog( int id ){
		return onCreateDialog( id, null );
	}
	
	/**
	 * Lookup order is: the three-argument overload, then FeatureIntroManager, then
	 * PermissionsManager, then the switch below. The first non-null result wins, so an id handled
	 * earlier never reaches the switch.
	 */
	public Dialog onCreateDialog( int id, Bundle args ) {
		BaseActivity baseActivity = m_activityInterface.getBaseActivity();
		Activity activity = m_activityInterface.getActivity();
		Dialog dialog = onCreateDialog(id, args, activity);
		if (dialog != null) {
			return dialog;
		}

		Dialog featureIntroDialog = FeatureIntroManager.INSTANCE.getDialog(id, activity);
		if (featureIntroDialog != null) {
			return featureIntroDialog;
		}

		Dialog permissionsDialog = PermissionsManager.onCreateDialog(id, args, activity);
		if (permissionsDialog != null) {
			return permissionsDialog;
		}

		switch (id) {
			case 36:
				// The alert is built only once; each later id 36 request only rewrites the symbols
				// on the same dialog.
				if (m_haltedDialogBuilder == null && m_haltedDialog == null) {
					m_haltedDialogBuilder = new HaltedAlertBuilder(activity);
					m_haltedDialog = m_haltedDialogBuilder.create();
				}
				m_haltedDialogBuilder.haltedSymbols(Client.instance().haltedSymbols());
				return m_haltedDialog;
			case 3: {
				// The logout confirmation runs m_logoutTask, and prepareLogoutDialog adds the
				// read-only note when it applies.
				SuppressibleDialog dlg = BaseUIUtil.createLogoutConfDialog(activity, m_logoutTask);
				prepareLogoutDialog( id, dlg );
				return dlg;
			}
			case 82: {
				// When the activity is not configurable, an error is logged and null is returned.
				if (isPageConfigurable(activity)) {
					AppCompatDialog configDialog;
					IPageConfigDialog pageConfigDialog;
					// The bottom-sheet variant is used when supported; otherwise a menu dialog is
					// built with the theme resolved from page_configuration_menu_dialog_theme.
					if (((IPageConfigurable) baseActivity).supportsBottomSheetConfigMenu()) {
						PageConfigurationMenuBottomSheetDialog bottomSheetDialog = new PageConfigurationMenuBottomSheetDialog(
								activity, (IPageConfigurable) activity, m_activityInterface.supportsTheming());
						configDialog = bottomSheetDialog;
						pageConfigDialog = bottomSheetDialog;
					} else {
						TypedValue themeValue = new TypedValue();
						activity.getTheme().resolveAttribute(R.attr.page_configuration_menu_dialog_theme, themeValue, true);
						PageConfigurationMenuDialog menuDialog = new PageConfigurationMenuDialog(
								activity, (IPageConfigurable) activity, m_activityInterface.supportsTheming(), themeValue.data);
						configDialog = menuDialog;
						pageConfigDialog = menuDialog;
					}
					m_configPageMenuDialog = pageConfigDialog;
					// Removing dialog 82 on dismiss makes the next request build a new dialog
					// instead of reusing the cached one; the field is cleared to match.
					configDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							activity.removeDialog(82);
							m_configPageMenuDialog = null;
							baseActivity.onConfigMenuDismissed();
						}
					});
					return configDialog;
				}
				S.err(String.format("Failed to create Page Configuration Menu since %s doesn't support it or nothing to configure", activity));
				return null;
			}
			case 126:{
				return new SelectAuthDialog( new SelectAuthDialog.ISelectAuthDialogCallback() {
					@Override public void authTokenSelected( final AuthToken token ) {
						// When the connection is already gone, the selection is logged and dropped
						// without touching the auth processor.
						if( !Control.instance().isConnected() ){
							String m = String.format("LoginActLogic.authTokenSelected '%s' failed: already disconnected", token );
							S.err(m);
							return;
						}
						// the connection is alive, forward user's credentials to backend
						ILoginSubscription subscription = SharedFactory.getClient().loginSubscription();
						ISharedLoginSubscription loginSubscription = subscription != null? subscription.sharedLoginSubscription(): null;
						BaseAuthProcessor processor = loginSubscription != null? loginSubscription.authProcessor(): null;
						// Only a BaseAuthTokenSelectProcessor accepts the token; any other
						// processor type, or null, is only logged.
						if( processor instanceof BaseAuthTokenSelectProcessor ){
							((BaseAuthTokenSelectProcessor)processor).onTokenSelected( token );
							LoginParameters lp = Client.instance().loginParameters();
							// The auth timeout monitor is resumed once the token has been handed
							// over.
							Control.instance().connection().authTimeoutMonitor().resume();
							// save credentials
							Map< String, AuthToken > authTokens = BaseLoginActLogic.readUserTokensFromConfig();
							if( lp != null ){
								// The token is stored under the login name; without login
								// parameters the unchanged map is still written back.
								authTokens.put( lp.userCredentials().loginName(), token);
							}
							BaseLoginActLogic.saveUserTokensToConfig( authTokens );

						}else{
							String m = String.format("LoginActLogic.authTokenSelected '%s' failed: wrong processor type %s",
													token, processor != null? processor.getClass().getName(): "null" );
							S.err(m);
						}
					}
					// The read-only path also resumes the auth timeout monitor before calling
					// onB2fRoClick.
					@Override public void onReadOnlyLogin() {
						if( !Control.instance().isConnected() ){
							String m = String.format("LoginActLogic.onReadOnlyLogin failed: already disconnected" );
							S.err(m);
							return;
						}
						ILoginSubscription subscription = SharedFactory.getClient().loginSubscription();
						if( subscription != null ){
							Control.instance().connection().authTimeoutMonitor().resume();
							subscription.onB2fRoClick();
						}else{
							String m = String.format("LoginActLogic.onReadOnlyLogin failed: loginSubscription is missing" );
							S.err(m);
						}
					}
					@Override public void onCancel() {
						// Cancelling the selection logs the whole application out.
						BaseClient.instance().applicationLogOut( true );
					}
					@Override public Context context() {
						return m_activityInterface.getActivity();
					}
				}, args );
			}
			case 140:
				SuppressibleDialog d = new SuppressibleDialog(activity, 140, true, false);
				d.setMessage(L.getWhiteLabeledString(R.string.REQUEST_ALLOW_BACKGROUND_ACTIVITY, "${keyApp}"));
				Runnable ignoreBatteryOptimizations = new Runnable() {
					@Override
					public void run() { TwsPushConnectionHandler.requestIgnoreBatteryOptimizationIfNeeded(activity, ActivityRequestCodes.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_ACTIVITY_RESULT ); }
				};
				d.setPositiveButton(L.getString(R.string.OK), ignoreBatteryOptimizations);
				// The OK button and the default action both run the same battery-optimization
				// request, and the dialog cannot be cancelled or dismissed by touching outside it.
				d.setDefaultAction(ignoreBatteryOptimizations);
				d.setCancelable(false);
				d.setCanceledOnTouchOutside(false);
				return d;
			case 98: {
				return BaseUIUtil.createBackBtnExitConfDialog(m_activityInterface.getActivity(), BaseUIUtil.shutdownApplication());
			}	
			case 39:
				// Returns the dialog the async message handler is already showing, or null without
				// a login subscription.
				return m_loginSubscription != null ? m_loginSubscription.asyncNotificationManager().asyncMsgHandler().shownDialog() : null;
			case 145:
				return m_loginSubscription != null ? m_loginSubscription.asyncNotificationManager().asyncPromptHandler().shownDialog() : null;
			case 99: {
				// This id needs args holding an "extended_html" string.
				String message = args.getString( "extended_html" );
				return FyiExtendedNotificationDialog.createDialog( activity, message );
			}
			case 101:
				// Returns null when the activity is not a BaseActivity.
				if (baseActivity != null) {
					return AlertsDialogFactory.createCompleteApplicationDialog(baseActivity);
				}
				return null;
			case 93:
				// The two disclaimer factories take their tasks in different orders: the
				// paper-account one takes logout then accept, while the paper-trading one takes
				// accept, logout and a back-to-login label.
				return AllowedFeatures.impactBuild()
						? AlertsDialogFactory.createPaperAccountDisclaimerDialog(
							activity,
								m_logoutTask,
								m_onPaperTermsAcceptedTask
					)
						: AlertsDialogFactory.createPaperTradingDisclamerDialog(
						activity,
								m_onPaperTermsAcceptedTask,
								m_logoutTask,
								L.getString(R.string.BACK_TO_LOGIN)
		);

			case 105:
				return AlertsDialogFactory.createHintDialog(activity);

        case 123:
          return BBOExchangesDialog.createDialog(activity, args);

        case 162: {
          // A plain informational alert whose OK button only dismisses it.
          AlertDialog.Builder builder = new AlertDialog.Builder(m_activityInterface.getActivity());
          builder.setMessage(R.string.INCOMPLETE_DATA_INFO).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					return builder.create();
				}

			case 163: {
				// When there is no warning message, break falls through to the final return null.
				String message = Control.instance().manualOrderTimeWarningMessage();
				if (BaseUtils.isNotNull(message)) {
					SuppressibleDialog d1 = new SuppressibleDialog(activity, 163, true, false);
					d1.setMessage(message);
					d1.setPositiveButton(L.getString(R.string.OK), null);
					return d1;
				}
				break;
			}
			// Impact builds use their own snapshot dialog; all other builds use SnapshotDialog.
			case 122:
				if (AllowedFeatures.impactBuild()) {
					return ImpactSnapshotDialog.createImpactDialog(activity, args);
				} else {
					return SnapshotDialog.createDialog(activity, args);
				}
			case 135:
				return ContactUsLinkRetrievalState.createErrorDialog(activity, args);
			// Unknown ids also end with null.
			default:
				// nothing
		}

		return null;
	}

	/**
	 * Once the paper terms are accepted, the migration and feature-intro check runs before the
	 * activity is notified.
	 */
	public final Runnable m_onPaperTermsAcceptedTask = () -> {
		checkFenleMexMigrationAndFeatureIntro();
		onPaperTermsAccepted();
	};

	/**
	 * Goes through Client.instance().loginSubscription() rather than m_loginSubscription, so it
	 * does not depend on this logic having bound one.
	 */
	public final Runnable m_logoutTask = () -> Client.instance().loginSubscription().doLogout(false);

	/**
	 * The logout note is recomputed each time a dialog is prepared, and id 103 clears its entry
	 * field so earlier input is not shown again.
	 */
	public void onPrepareDialog( int id, Dialog dialog, Bundle args ) {
		prepareLogoutDialog( id, dialog );
		switch (id) {
			case 103: {
				EditText et = (EditText) dialog.findViewById(R.id.entry_edit);
				if (et != null) {
					et.setText("");
				}
				break;
			}
		}
	}

	/**
	 * Acts only for id 3 with an IconDialog. The note is set only when read-only access is enabled
	 * and the user is paid; otherwise null is passed, which replaces any earlier note.
	 */
	public static void prepareLogoutDialog( int id, Dialog dlg ) {
		if( id == 3 && dlg instanceof IconDialog ){
			IconDialog iconDialog = (IconDialog) dlg;
			Client client = Client.instance();
			boolean enabled = client.readOnlyAccessController().readOnlyAccessEnabled();
			boolean paidUser = client.isPaidUser();
			String extra_txt = enabled && paidUser? L.getString( R.string.NOTE_READ_ONLY_ACCESS_IS_ENABLED ): null;
			iconDialog.setExtraText( extra_txt );
		}
	}

	/**
	 * The first exception sets a static flag, so after that every instance skips the hot-key
	 * manager for the rest of the process.
	 */
	public void onKeyUp( KeyEvent event ) {
		int keyChar = event.getUnicodeChar();
		if( !BaseUIUtil.s_isPrivateHotKeyManagerInaccessible ){
			try {
				PrivateHotKeyManager.instance().keyReleased((char) keyChar, m_activityInterface.getActivity());
			}catch( Exception e ){
				BaseUIUtil.s_isPrivateHotKeyManagerInaccessible = true;
				S.err("PrivateHotKeyManager access error: " + e, e );
			}
		}
	}

	/**
	 * Does something only when the alert already exists; calling onCreateDialog(36) again rewrites
	 * its message in place.
	 */
	public void updateHaltedAlertIfNeeded() {
		if (m_haltedDialog != null) {
			onCreateDialog(36);
		}
	}

	/**
	 * Builds one cached halted-symbols alert and re-shows it on the top-most activity for symbols
	 * that arrived while it was open.
	 */
	public class HaltedAlertBuilder extends AlertDialog.Builder {

		/**
		 * Symbols already placed in the alert, used to work out which halted symbols are new when
		 * OK is pressed.
		 */
		public final HashSet m_haltedSymbolsSet = new HashSet();
		public DialogInterface.OnClickListener m_haltedListener; 
		public AlertDialog m_alertDialog;

		public HaltedAlertBuilder( final Context context) {
			super( context);
			// Example: the client returns [A, B, C] and the set holds {A, B}, so hs becomes [C],
			// the set is cleared, and dialog 36 is shown again listing only C.
			m_haltedListener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					List hs = Client.instance().haltedSymbols();
					hs.removeAll( m_haltedSymbolsSet );
					m_haltedSymbolsSet.clear();
					if( !hs.isEmpty() ){
						haltedSymbols( hs );
						topMostActivity().showDialog( 36 );
					}
				}
			};
			setPositiveButton(R.string.OK, m_haltedListener);
		}
		
		@Override
		public AlertDialog create() {
			// Caches the first AlertDialog, so haltedSymbols and every id 36 request work on the
			// same instance.
			if( m_alertDialog == null ){
				m_alertDialog = super.create();
			}
			return m_alertDialog;
		}
		
		/**
		 * Example: [A, B] gives the text "A,B" for the message. The set only grows here and is
		 * cleared in the OK listener.
		 */
		public final void haltedSymbols(List haltedSymbols) {
			m_haltedSymbolsSet.addAll( haltedSymbols );  
			StringBuilder sb = new StringBuilder();
			for( Iterator itr = haltedSymbols.iterator(); itr.hasNext(); ) {
				String s = (String) itr.next();
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(s);
			}
			AlertDialog ad = create();
			ad.setMessage( L.getString( R.string.MARKET_DATA_HAS_BEEN_HALTED, sb.toString() ));
		}
	}

	public void refreshPageMenuDialogIfNeeded() {
		if (m_configPageMenuDialog != null) {
			// The refresh is run on the UI thread.
			BaseUIUtil.invokeInUiThreadIfNeeded(() -> m_configPageMenuDialog.refreshContent());
		}
	}

    public abstract void displayCompleteYourApplicationComponent(Activity activity);

	/**
	 * Returns true only when dialog 93 was actually requested, which stops the rest of the
	 * obligation chain.
	 */
	public boolean showPaperAccountDisclaimerDialogIfNeeded(Activity activity) {
		// if the flag is set, the activity doesn't implement ISkipBulletinDisplay and is not NavMenuBlankActivity
		if (BaseClient.instance().isRequiredPaperAccountUsageAcceptance()) {
			if (!(activity instanceof ISkipBulletinDisplay) && !(activity instanceof NavMenuBlankActivity)) {
				activity.showDialog(93);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when the bottom sheet is already showing or was just shown, which stops the
	 * paper disclaimer and feature intro from running.
	 */
	public boolean showSMSToIbKeyBottomSheetIfNeeded(BaseActivity activity) {
		boolean isSms2ndFactorBottomSheetShown = false;
		if (BaseClient.instance().isRequiredShowIBkeyAdsForSms2ndFactor()) {
			if ((activity != null) && activity.showSmsToIbKeyBottomSheet()) {
				// A bottom sheet that is already showing counts as shown, and no second one is
				// requested.
				isSms2ndFactorBottomSheetShown = activity.isSmsToIbKeyBottomSheetDisplaying(m_finishSms2ndFactorIbKeyAds);
				if (!isSms2ndFactorBottomSheetShown) {
					// A null telephony manager leaves countryCode null, which takes the not-cheap
					// branch below, so the sheet is shown.
					TelephonyManager telephonyManager = (TelephonyManager) SharedFactory.getTwsApp().instance().getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager == null) {
						S.warning("SMS to IBKey bottom sheet, telephony manager is null");
					}

					/**
					 * returns ISO country code equivalent of the current registered operator's MCC (Mobile Country Code)
					 */
					String countryCode = null;
					if (telephonyManager != null) {
						countryCode = telephonyManager.getNetworkCountryIso();
					}

					if (S.extLogEnabled()) {
						S.log(String.format("SMS to IBKey bottom sheet, country code=\"%s\"", countryCode));
					}

					IPersistentStorage persistentStorage = SharedFactory.getPersistentStorage();
					// in cheap sms country
					if (!BaseUtils.isNull(countryCode) && CHEAP_SMS_COUNTRIES.contains(countryCode.toUpperCase())) {
						// skipped every 4th time
						if (persistentStorage.secondFactorSmsDialogShown() % 4 != 0) {
							isSms2ndFactorBottomSheetShown = true;
							activity.showSMSToIbKeyBottomSheetIfNeeded(m_finishSms2ndFactorIbKeyAds);
						} else {
							/* when skipped, mark the bottom sheet as handled for this session */
							Control.instance().sms2ndFactorBottomSheetShownForSession(true);
						}
						// The counter advances on every pass through the cheap-country branch.
						// From 0 it is skipped (0 % 4 == 0) and becomes 1; 1, 2 and 3 show the
						// sheet; 4 is skipped again.
						persistentStorage.secondFactorSmsDialogShown(persistentStorage.secondFactorSmsDialogShown() + 1);
					} else { // not in cheap sms country
						// Outside those countries the sheet is shown on every check and the
						// counter is left unchanged.
						isSms2ndFactorBottomSheetShown = true;
						activity.showSMSToIbKeyBottomSheetIfNeeded(m_finishSms2ndFactorIbKeyAds);
					}
				}
			}
		}
		return isSms2ndFactorBottomSheetShown;
	}

	/**
	 * Runs checkCompleteAppFeatureIntro for the current BaseActivity; it is used by
	 * checkFenleMexMigrationAndFeatureIntro.
	 */
	public final Runnable m_checkCompleteAppFeatureIntroTask = new Runnable() {
		@Override
        public void run() {
            checkCompleteAppFeatureIntro(m_activityInterface.getBaseActivity());
		}
	};
	
    /**
     * Marks the bottom sheet as handled for this session and then runs the whole obligation chain
     * again.
     */
    public final Runnable m_finishSms2ndFactorIbKeyAds = () -> {
		Control.instance().sms2ndFactorBottomSheetShownForSession(true);
		checkObligationDialogsAndFeatureIntro();
	};

	/**
	 * Two-letter country codes from the Locale constants, compared with the upper-cased network
	 * country ISO.
	 */
	public static final List CHEAP_SMS_COUNTRIES = Arrays.asList(Locale.US.getCountry()
			, Locale.CANADA.getCountry(), Locale.JAPAN.getCountry(), Locale.FRANCE.getCountry());

	/**
	 * Shows the Complete Application component when the application is in incomplete state,
	 * otherwise checks the feature intro.
	 */
    public void checkCompleteAppFeatureIntro(AlertsDialogFactory.IFeatureIntroAwareActivity activity) {
		// Nothing is shown when the activity disallows the feature intro.
		if (!activity.allowFeatureIntro()) {
			return;
		}
        boolean isUpdateRequired = BaseClient.instance().isRequiredCompleteApplicationDialogShow();
		if (isUpdateRequired) {
			// The complete-application component takes the place of the feature intro when the
			// client reports that it is required.
			displayCompleteYourApplicationComponent(activity.activity());
		} else {
			activity.checkFeatureIntro();
		}
	}

	public boolean hasConfigMenuDialog() {
		return m_configPageMenuDialog != null;
	}

	public NavigationDrawer navigationDrawer() {
		return m_navigationDrawer;
	}

	public TwsPlatformBindHelper serviceHelper() {
		return m_serviceHelper;
	}
}
