/*
 * Hosts a TimePickerDelegate in an AlertDialog with OK and Cancel buttons, and hands the chosen
 * hour, minute and second to an OnTimeSetListener. The constructor seeds the delegate with the
 * starting time. OK first commits focused input, then reads the delegate. The time is saved to and
 * restored from the instance-state bundle through the same delegate setters, so 12-hour conversion
 * happens in one place.
 */
package com.lannelor.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public abstract class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**** The callback used to indicate the user is done filling in the time.	**/
	public interface OnTimeSetListener {
		/**Called when the user is done setting a new time.
		 * @param hourOfDay The hour that was set.
		 * @param minute The minute that was set.
		 * @param seconds The seconds part that was set.
		 */
		abstract void onTimeSet(int hourOfDay, int minute, int seconds);
	}

	public final OnTimeSetListener m_onTimeSetListener;
	public final TimePickerDelegate m_delegate;

	public TimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, int seconds, boolean is24HourView) {
		// The theme is resolved before the delegate inflates its layout into this dialog.
		super(context, resolveDialogTheme(context));
		
		m_onTimeSetListener = callBack;

		// Passing this lets the delegate install its content view with setView before the dialog
		// is shown.
		m_delegate = new TimePickerDelegate(context, is24HourView, this);
		m_delegate.setHour(hourOfDay);
		m_delegate.setMinute(minute);
		m_delegate.setSecond(seconds);

		setButton(DialogInterface.BUTTON_POSITIVE, L.getString(R.string.OK), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, L.getString(R.string.CANCEL), this);
	}

	public static int resolveDialogTheme(Context context) {
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme, outValue, true);
		// resourceId stays 0 when the current theme does not resolve the attribute.
		return outValue.resourceId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case BUTTON_NEGATIVE:
			cancel();
			break;
		case BUTTON_POSITIVE:
			// Focus is cleared before the getters run, so an edit still in progress is included.
			m_delegate.onPositiveButtonClicked();
			m_onTimeSetListener.onTimeSet(m_delegate.getHour(), m_delegate.getMinute(), m_delegate.getSecond());
			break;
		}
	}

	@Override
	public Bundle onSaveInstanceState() {
		final Bundle state = super.onSaveInstanceState();
		// The hour is stored in 0-23 form, and setHour converts it back for 12-hour display.
		state.putInt("hour", m_delegate.getHour());
		state.putInt("minute", m_delegate.getMinute());
		state.putInt("second", m_delegate.getSecond());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Missing keys read as 0, which restores midnight, minute 0 and second 0.
		int hour = savedInstanceState.getInt("hour");
		int minute = savedInstanceState.getInt("minute");
		int seconds = savedInstanceState.getInt("second");

		m_delegate.setHour(hour);
		m_delegate.setMinute(minute);
		m_delegate.setSecond(seconds);
	}

}
