/*
 * Async message listener that can also re-show, clear and return its current dialog for an
 * activity.
 */
package com.lannelor.shared.notification;

import android.app.Activity;
import android.app.Dialog;

import notify.IAsyncMessageListener;

public interface IAsyncMessageHandler extends IAsyncMessageListener {

	void clear();

	void updateShownMsg(Activity activity);
	void clearShownMsg(Activity activity);
	Dialog shownDialog();
}
