package com.lannelor.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drop-down dialog variant for decimal values; adds a listener type taking a Double.
 */
public abstract class DoubleWheelEditorDialogForDropDown extends IntegerWheelEditorDialogForDropDown {

	public DoubleWheelEditorDialogForDropDown(Activity context, Intent intent, IntegerWheelEditorDialog.OnClickListener clickListener, ViewGroup contentView,
			View notifyWheelChangesLayout) {
		super(context, intent, clickListener, contentView, notifyWheelChangesLayout);
	}

	/**
	 * Used by editors to receive the chosen value after the dialog closes.
	 */
	public static interface DoubleOnClickListener {
		/**
		 * This method will be invoked when a button in the dialog is clicked.
		 *
		 * @param dialog
		 *            the dialog that received the click
		 * @param value
		 *            value to set
		 */
		void onClick(DialogInterface dialog, Double value);
	}
}
