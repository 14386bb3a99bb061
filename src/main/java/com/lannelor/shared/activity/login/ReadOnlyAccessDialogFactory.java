package com.lannelor.shared.activity.login;

import android.app.Activity;
import android.app.Dialog;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.AppCompatProgressDialog;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.util.BaseUIUtil;

import lang.CL;

import ssoserver.SsoAction;

/**
 * Dialogs of the read-only access (express login) flow: the offers to activate it (41, 47), the
 * notice that the account is not authorized for it yet (42), the key request progress (45) and
 * its failure (46). The ids match the ones the screens and ReadOnlyAccessController show.
 */
public class ReadOnlyAccessDialogFactory {

	/**
	 * Activate requests the read-only key for this activity; onKeyArrived (may be null) runs once the
	 * key is saved.
	 */
	public static SuppressibleDialog createExpressLoginAdvEnabledDialog(final Activity activity, final Runnable onKeyArrived) {
		SuppressibleDialog dialog = new SuppressibleDialog(activity, 41, false, false, CL.get(CL.EXPRESS_LOGIN_TITLE_ACTIVE));
		dialog.setMessage(CL.applyWhiteLabeledTags(CL.get(CL.EXPRESS_LOGIN_BODY_ACTIVE), "${mobileTws}"));
		dialog.setPositiveButton(CL.get(CL.ACTIVATE), () -> SharedFactory.getClient().readOnlyAccessController().requestAccessKey(onKeyArrived, activity));
		dialog.setNegativeButton(CL.get(CL.NO_THANKS), null);
		return dialog;
	}

	/** The account is not authorized for read-only access: offers the Account Management page. */
	public static SuppressibleDialog createExpressLoginAdvDisabledDialog(Activity activity) {
		return createAccountNotAuthorizedDialog(activity, 42, CL.get(CL.EXPRESS_LOGIN_BODY_NOT_ACTIVE));
	}

	/** The feature intro form of the not-authorized notice. */
	public static Dialog createExpressLoginAdvDisabledAdDialog(Activity activity) {
		return createAccountNotAuthorizedDialog(activity, 47, CL.applyWhiteLabeledTags(CL.get(CL.EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD), "${mobileTws}"));
	}

	public static Dialog createROKeyRequestProgressDialog(Activity activity) {
		return new AppCompatProgressDialog(activity, CL.get(CL.ACTIVATING_EXPRESS_LOGIN), false, true, com.lannelor.shared.R.string.CANCEL, null);
	}

	/** Shows the error text that the failed key request left in the controller. */
	public static Dialog createROKeyRequestFailDialog(Activity activity) {
		return BaseUIUtil.createAdvErrorDialog(activity, 46, SharedFactory.getClient().readOnlyAccessController().errorData());
	}

	private static SuppressibleDialog createAccountNotAuthorizedDialog(final Activity activity, int id, String message) {
		SuppressibleDialog dialog = new SuppressibleDialog(activity, id, false, false, CL.get(CL.EXPRESS_LOGIN_TITLE_NOT_ACTIVE));
		dialog.setMessage(message);
		dialog.setPositiveButton(CL.get(CL.LAUNCH_ACCOUNT_MANAGEMENT), () -> AssoAuthenticator.openBrowser(activity, SsoAction.READ_ONLY_MGMT));
		dialog.setNegativeButton(CL.get(CL.NO_THANKS), null);
		return dialog;
	}
}
