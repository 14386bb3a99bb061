/*
 * Toast listener that can drop its state and re-show its toast on an activity.
 */
package com.lannelor.shared.notification;

import android.app.Activity;

import notify.IAsyncToastListener;

public interface IAsyncToastHandler extends IAsyncToastListener
{
	void clear();
	void updateShownToast(Activity asynToastListener);
}
