/*
 * Async prompt listener that can also re-show, clear and return its current prompt dialog for an
 * activity.
 */
package com.lannelor.shared.notification;

import android.app.Activity;
import android.app.Dialog;

import notify.IAsyncPromptListener;

public interface IAsyncPromptHandler extends IAsyncPromptListener {
	void clear();
	void updateShownPrompt(Activity asynDialogListener);
	void clearShownPrompt(Activity activity);
	Dialog shownDialog();
}
