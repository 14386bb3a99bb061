/*
 * A progress dialog whose show and dismiss are logged and skipped once the owner activity reports
 * itself destroyed. The check only applies when the activity implements
 * IActivityInstanceStateProvider; other activities go straight to the platform calls.
 */
package com.lannelor.shared.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lannelor.shared.activity.base.IActivityInstanceStateProvider;

import java.util.Arrays;

import utils.S;

/**
 * Dialog which can't show/hide a dialog when owner activity is destroyed.
 */
public class BaseProgressDialog extends ProgressDialog {
	public final Activity m_ownerActivity;

	public BaseProgressDialog(Activity context, int themeId) {
		super(context, themeId);
		m_ownerActivity = context;
	}

	@Override
	public void dismiss() {
		if (m_ownerActivity instanceof IActivityInstanceStateProvider &&
				((IActivityInstanceStateProvider)m_ownerActivity).states().destroyed()) {
			// The logged stack trace names the caller, and the method returns without touching the
			// dialog window.
			S.err("Attempt to dismiss dialog with already finished activity, stack trace:" +
					Arrays.asList(Thread.currentThread().getStackTrace()));
			return;
		}

		super.dismiss();
	}

	@Override
	public void show() {
		if (m_ownerActivity instanceof IActivityInstanceStateProvider &&
				((IActivityInstanceStateProvider) m_ownerActivity).states().destroyed()) {
			S.err("Attempt to show dialog with already finished activity, stack trace:" +
					Arrays.asList(Thread.currentThread().getStackTrace()));
			return;
		}

		super.show();
	}
}
