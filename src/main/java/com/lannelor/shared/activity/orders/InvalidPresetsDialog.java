/*
 * Builds a suppressible message dialog for invalid order presets. It takes its text from the
 * "ERROR_MESSAGE" bundle entry and shows it with a single positive button that has no click
 * listener and can be closed by touching outside.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.connection.util.BaseUtils;

import utils.S;

public class InvalidPresetsDialog extends SuppressibleDialog
{	
    public static final String OK = L.getString(R.string.OK_UPPERCASE);

    public InvalidPresetsDialog(Activity owner, int dialogId) 
	{
		super(owner, dialogId, false, false);
	}
	
	public static InvalidPresetsDialog createDialog(Activity owner, Bundle args) 
	{
		final InvalidPresetsDialog dialog = new InvalidPresetsDialog(owner, 124);
		final String message = args != null ? args.getString("ERROR_MESSAGE") : null;
		// A null bundle or a message that BaseUtils.isNull rejects makes this return null instead
		// of a dialog, so callers must handle a null result.
		if (BaseUtils.isNull(message)) {
			S.err("Cannot create InvalidPresetsDialog, message is empty");
			return null;
		}
		dialog.setMessage(message);
		dialog.setPositiveButton(OK, null);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

}
