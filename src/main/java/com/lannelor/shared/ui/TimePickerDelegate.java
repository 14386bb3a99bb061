/*
 * Inflates a picker layout into the given dialog and wires the hour, minute, second and AM/PM
 * pickers so they carry into one another. A seconds wrap moves the minute, a minute wrap moves the
 * hour, and an hour crossing 11/12 flips the AM/PM state. m_isAm is the shared half-day flag that
 * every listener and setter updates before calling updateAmPmControl. The constructor must run
 * getHourFormatData before updateHourControl, because the hour range depends on the pattern letter
 * found.
 */
package com.lannelor.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lannelor.shared.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/** Drives the hour, minute, second and AM/PM spinners shown inside a dialog.
 * */
public class TimePickerDelegate {
	
	public final Locale m_locale;
	public final View m_customContentView;
	public final NumberPicker m_hourSpinner;
	public final NumberPicker m_minuteSpinner;
	public final NumberPicker m_secondSpinner;
	public final NumberPicker m_amPmSpinner;
	public final TextView m_dividerHourMinute;
	public final TextView m_dividerMinuteSecond;
	public final boolean m_is24HourView;
	/**
	 * True for the first half of the day. Meaningful only in 12-hour mode, where getHour adds 12
	 * when it is false.
	 */
	public boolean m_isAm;
	/**
	 * First hour letter (H, h, K or k) in the locale pattern, or '\0' if none is found.
	 */
	public char m_hourFormat;
	
	public TimePickerDelegate(Context context, boolean is24HourView, AlertDialog dialog) {
		m_customContentView = LayoutInflater.from(context).inflate(R.layout.time_picker_with_seconds, null);
		dialog.setView(m_customContentView);
		
		m_is24HourView = is24HourView;
		m_locale = context.getResources().getConfiguration().locale;

		String[] amPmStrings = DateFormatSymbols.getInstance(m_locale).getAmPmStrings();

		m_hourSpinner = (NumberPicker) m_customContentView.findViewById(R.id.hour);
		m_hourSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(
					NumberPicker spinner, int oldVal, int newVal) {
				// Flips the half-day when the hour wheel steps across noon or midnight. The 11/0
				// pairs cover the 0-11 range of the 'K' format.
				if (!is24Hour()) {
					// 11 to 12 AM transition or 12 to 11 PM transition
					if ((oldVal == 11 && newVal == 12) || (oldVal == 12 && newVal == 11)
							|| (oldVal == 11 && newVal == 0) || (oldVal == 0 && newVal == 11)) {
						m_isAm = !m_isAm;
						updateAmPmControl();
					}
				}
			}
		});

		m_minuteSpinner = (NumberPicker) m_customContentView.findViewById(R.id.minute);
		m_minuteSpinner.setMinValue(0);
		m_minuteSpinner.setMaxValue(59);
		m_minuteSpinner.setOnLongPressUpdateInterval(100);
		m_minuteSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
				// Changes the hour only when the minute wheel wraps between 59 and 0.
				modifyHourIfNeeded(oldVal, newVal);
			}
		});

		m_secondSpinner = (NumberPicker) m_customContentView.findViewById(R.id.second);
		m_secondSpinner.setMinValue(0);
		m_secondSpinner.setMaxValue(59);
		m_secondSpinner.setOnLongPressUpdateInterval(100);
		m_secondSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
				int minValue = m_secondSpinner.getMinValue();
				int maxValue = m_secondSpinner.getMaxValue();
				// A wrap of the second wheel moves the minute. Because setValue does not fire the
				// minute listener, the carry into the hour is made here, comparing the old minute
				// with the value read back from the picker.
				if ((oldVal == maxValue) && (newVal == minValue)) {
					int minuteVal = m_minuteSpinner.getValue();
					m_minuteSpinner.setValue(minuteVal + 1);
					modifyHourIfNeeded(minuteVal, m_minuteSpinner.getValue());
				} else if ((oldVal == minValue) && (newVal == maxValue)) {
					int minuteVal = m_minuteSpinner.getValue();
					m_minuteSpinner.setValue(minuteVal - 1);
					modifyHourIfNeeded(minuteVal, m_minuteSpinner.getValue());
				}
			}
		});

		m_amPmSpinner = (NumberPicker) m_customContentView.findViewById(R.id.am_pm);
		m_amPmSpinner.setMinValue(0);
		m_amPmSpinner.setMaxValue(1);
		m_amPmSpinner.setDisplayedValues(amPmStrings);
		m_amPmSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Requests focus and then toggles m_isAm rather than deriving it from newVal, so
				// the flag must stay in step with the picker.
				picker.requestFocus();
				m_isAm = !m_isAm;
				updateAmPmControl();
			}
		});

		m_dividerHourMinute = (TextView)m_customContentView.findViewById(R.id.divider_hour_minute);
		m_dividerMinuteSecond = (TextView)m_customContentView.findViewById(R.id.divider_minute_second);
		setDividerText();

		// Get format to use for AM and PM time designations
		getHourFormatData();

		// update controls to initial state
		updateHourControl();
		updateAmPmControl();
	}

	public void onPositiveButtonClicked() {
		// Clearing focus makes a picker commit a value still being typed into its text field, so
		// the getters read the final value.
		m_customContentView.clearFocus();
	}

	/**
	 * Returns 0-23. In 12-hour mode, 12 AM gives 0, 12 PM gives 12 and 1 PM gives 13.
	 */
	public int getHour() {
		int currentHour = m_hourSpinner.getValue();
		if (is24Hour()) {
			return currentHour;
		} else if (m_isAm) {
			return currentHour % 12;
		} else {
			return (currentHour % 12) + 12;
		}
	}

	public void setMinute(int minute) {
		// Skips picker updates when the value is unchanged.
		if (minute == getMinute()) {
			return;
		}
		m_minuteSpinner.setValue(minute);
	}

	public int getMinute() {
		return m_minuteSpinner.getValue();
	}

	public int getSecond() {
		return m_secondSpinner.getValue();
	}

	/**
	 * Carries a minute wrap into the hour. Forward from 11 gives 12 and flips AM/PM. Backward to
	 * 11, or to -1 from 0 in the 'K' range, also flips it.
	 */
	public final void modifyHourIfNeeded(int oldVal, int newVal) {
		int minValue = m_minuteSpinner.getMinValue();
		int maxValue = m_minuteSpinner.getMaxValue();
		if ((oldVal == maxValue) && (newVal == minValue )) {
			int newHour = m_hourSpinner.getValue() + 1;
			if (!is24Hour() && newHour == 12) {
				m_isAm = !m_isAm;
				updateAmPmControl();
			}
			m_hourSpinner.setValue(newHour);
		} else if ((oldVal == minValue) && (newVal == maxValue)) {
			int newHour = m_hourSpinner.getValue() - 1;
			if (!is24Hour() && (newHour == 11 || newHour == -1)) {
				m_isAm = !m_isAm;
				updateAmPmControl();
			}
			m_hourSpinner.setValue(newHour);

		}
	}

	/**
	 * 'k' gives 1-24 and any other letter 0-23 in 24-hour mode. 'K' gives 0-11 and any other
	 * letter 1-12 in 12-hour mode.
	 */
	public final void updateHourControl() {
		if (is24Hour()) {
			if (m_hourFormat == 'k') {
				m_hourSpinner.setMinValue(1);
				m_hourSpinner.setMaxValue(24);
			} else {
				m_hourSpinner.setMinValue(0);
				m_hourSpinner.setMaxValue(23);
			}
		} else {
			if (m_hourFormat == 'K') {
				m_hourSpinner.setMinValue(0);
				m_hourSpinner.setMaxValue(11);
			} else {
				m_hourSpinner.setMinValue(1);
				m_hourSpinner.setMaxValue(12);
			}
		}
	}

	/**
	 * Takes a 0-23 hour. In 12-hour mode it sets m_isAm and converts: 0 becomes 12 AM, 12 stays 12
	 * PM, and 15 becomes 3 PM.
	 */
	public void setHour(int hour) {
		if (hour == getHour()) {
			return;
		}
		if (!is24Hour()) {
			// convert [0,23] ordinal to wall clock display
			if (hour >= 12) {
				m_isAm = false;
				if (hour > 12) {
					hour = hour - 12;
				}
			} else {
				m_isAm = true;
				if (hour == 0) {
					hour = 12;
				}
			}
			updateAmPmControl();
		}
		m_hourSpinner.setValue(hour);
	}

	public void setSecond(int second) {
		if (second == getSecond()) {
			return;
		}
		m_secondSpinner.setValue(second);
	}

	/**
	 * Sets the divider text for the Hours and Minutes NumberPickers. 
	 * This is based on locale & format, 12 or 24 hour.
	 */
	public final void setDividerText() {
		// The separator is the text between the last hour letter and the following 'm'. For
		// "HH:mm" that is the colon. The same text is used between minutes and seconds, and ":" is
		// used when the pattern has no H or h.
		final String skeleton = m_is24HourView ? "Hm" : "hm";
		final String dateFormat = android.text.format.DateFormat.getBestDateTimePattern(m_locale, skeleton);
		String separatorText;
		int hourIndex = dateFormat.lastIndexOf('H');
		if (hourIndex == -1) {
			hourIndex = dateFormat.lastIndexOf('h');
		}
		if (hourIndex == -1) {
			separatorText = ":";
		} else {
			final int minuteIndex = dateFormat.indexOf('m', hourIndex + 1);
			if (minuteIndex == -1) {
				separatorText = Character.toString(dateFormat.charAt(hourIndex + 1));
			} else {
				separatorText = dateFormat.substring(hourIndex + 1, minuteIndex);
			}

		}
		m_dividerHourMinute.setText(separatorText);
		m_dividerMinuteSecond.setText(separatorText);
		
	}

	public final void updateAmPmControl() {
		if (is24Hour()) {
			m_amPmSpinner.setVisibility(View.GONE);
		} else {
			// Calendar.AM and Calendar.PM are 0 and 1, matching the picker's 0-1 range and the
			// AM-then-PM order of getAmPmStrings.
			int index = m_isAm ? Calendar.AM : Calendar.PM;
			m_amPmSpinner.setValue(index);
			m_amPmSpinner.setVisibility(View.VISIBLE);
		}
	}

	public final void getHourFormatData() {
		// Uses the same skeleton as setDividerText, but takes the first hour letter rather than
		// the last.
		final String bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(m_locale,	m_is24HourView ? "Hm" : "hm");
		final int lengthPattern = bestDateTimePattern.length();
		for (int i = 0; i < lengthPattern; i++) {
			final char c = bestDateTimePattern.charAt(i);
			if (c == 'H' || c == 'h' || c == 'K' || c == 'k') {
				m_hourFormat = c;
				break;
			}
		}
	}
	
	public final boolean is24Hour() {
		return m_is24HourView;
	}
	
}
