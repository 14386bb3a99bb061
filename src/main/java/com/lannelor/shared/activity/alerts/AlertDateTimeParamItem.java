/*
 * Edits an alert's expiry through a date text field and a separate time text field, each opening a
 * platform picker dialog when tapped while editable. The current value is whatever getValue parses
 * back out of both fields' text with the default-locale date format and timeFormat. A picker
 * result is compared with that parsed value. Only when it differs is it written to its field,
 * flagged as a user change and reported through the callback. The alert stores the expiry as a
 * fixed English-format string that getObject parses and getString produces.
 */
package com.lannelor.shared.activity.alerts;

import alerts.AlertInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.app.BaseDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import utils.DateFormatHelper;
import utils.StringUtils;

abstract public class AlertDateTimeParamItem extends AOrderParamItem<Calendar, Calendar> {

	public TextView m_timeEditor;

	/**
	 * getValue parses field text with these same formats, so they must match what
	 * setDateEditorValue and setTimeEditorValue write.
	 */
	public static final DateFormat UI_DATE = DateFormat.getDateInstance();
	public static final DateFormat UI_TIME = DateFormat.getTimeInstance(DateFormat.SHORT);

	public static final DateFormat UI_DATE_ENGLISH = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
	public static final DateFormat UI_TIME_ENGLISH = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH);

	public AlertDateTimeParamItem(Activity ctx, View parent, int editId, int timeEditId, int labelId, OrderChangeCallback callback) {
		super( new OrderParamUiResParams().activity(ctx).container(parent).editorId(editId).labelId(labelId).callback(callback) );
		m_timeEditor = (TextView)parent.findViewById(timeEditId);
		m_timeEditor.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLabel() && isEnabled()) {
                    String ts = m_timeEditor.getText().toString();
                    // The picker follows the device's 12/24-hour setting; if the field text does
                    // not parse, it opens at the current time.
                    boolean mode24 = android.text.format.DateFormat.is24HourFormat(ctx);
                    Date d = new Date();
                    try {
                        d = timeFormat().parse(ts);
                    } catch (ParseException e) {
                    }
                    m_timePicker = createTimePicker(ctx, d, mode24);
                    m_timePicker.show();
                }
            }
        } );

		dateEditor().setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLabel() && isEnabled()) {
                    String ds = dateEditor().getText().toString();
                    Date d = new Date();
                    try {
                        d = UI_DATE.parse(ds);
                    } catch (ParseException e) {
                    }
                    // Date.getYear counts from 1900, so a getYear of 125 opens the picker at year
                    // 2025; getMonth is zero-based, as DatePickerDialog expects.
                    m_datePicker = new DatePickerDialog(ctx, m_dateListener, d.getYear() + 1900, d.getMonth(), d.getDate()) {
                        public void dismiss() {
                            // show and dismiss do nothing once BaseDialog.isDestroyed reports the
                            // activity destroyed, so a late tap or teardown does not touch its
                            // window.
                            if (BaseDialog.isDestroyed(ctx)) {
                                return;
                            }
                            super.dismiss();
                        }

                        public void show() {
                            if (BaseDialog.isDestroyed(ctx)) {
                                return;
                            }
                            super.show();
                        }
                    };
                    m_datePicker.show();
                }
            }
        } );
	}

    public AlertDialog m_timePicker;
    /**
     * Subclasses may override this; the time picker, getValue, setTimeEditorValue and
     * setLabelValue all go through it.
     */
    public DateFormat timeFormat() {return UI_TIME;}

	@Override
	public void update(Object alert1) {
		AlertInfo alert = (AlertInfo)alert1;
		// Once AlertEditActLogic.alertIdDone reports the alert, the whole item is disabled.
		setValue( getObject(alert.expire()));

		if (AlertEditActLogic.alertIdDone(alert) ) {
			setEnabled( false );
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (!enabled) {
			int c = L.getColor(R.color.GRAY);
			m_timeEditor.setTextColor(c);
			dateEditor().setTextColor(c);
		}
	}

	// what: 1 compares the time part, anything else the date part
	public boolean isValueChanged(Date d, int what) {
		// A null value counts as changed. Only day, month and year, or hour and minute, are
		// compared, so seconds left over from new Date() never count.
		Calendar v = getValue();
		if (v == null) { return true; }

		if (what == 1) {
			return isTimeChanged(d, v);
		} else {
			return !(v.get(Calendar.DATE) == d.getDate()
			&& v.get(Calendar.MONTH) == d.getMonth()
			&& v.get(Calendar.YEAR) == 1900 + d.getYear());
		}
	}

	public boolean isTimeChanged(Date d, Calendar v) {
		return !(v.get(Calendar.HOUR_OF_DAY) == d.getHours()
		&& v.get(Calendar.MINUTE) == d.getMinutes());
	}

	public AlertDialog createTimePicker(final Context ctx, Date d, boolean mode24) {
		return new TimePickerDialog(ctx, m_timeListener, d.getHours(), d.getMinutes(), mode24) {
			@Override
			public void dismiss() {
				if (BaseDialog.isDestroyed(ctx)) return;
				super.dismiss();
			}

			@Override
			public void show() {
				if (BaseDialog.isDestroyed(ctx)) return;
				super.show();
			}
		};
	}


	public final TimePickerDialog.OnTimeSetListener m_timeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hour, int min) {
			// Starts from now and overwrites hour and minute; the date part is ignored by
			// isValueChanged(d, 1) and only the time field is rewritten.
			Date d = new Date();
			d.setHours(hour);
			d.setMinutes(min);

			if (isValueChanged(d, 1)) {
				changedByUser(true);
				setTimeEditorValue(d);
				callback().onValueChanged(AlertDateTimeParamItem.this, getValue() );
			}
		}
	};

	public DatePickerDialog m_datePicker;
	public final DatePickerDialog.OnDateSetListener m_dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Date d = new Date();
			// Day is set to 1 first so no step can roll over: on the 31st, setMonth to a 30-day
			// month alone would land in the following month.
			d.setDate(1);
			d.setYear(year - 1900);
			d.setMonth( monthOfYear);
			d.setDate( dayOfMonth);

			if (isValueChanged(d, 0)) {
				changedByUser(true);
				setDateEditorValue(d);
				callback().onValueChanged(AlertDateTimeParamItem.this, getValue() );
			}
		}
	};

	public TextView dateEditor() {
		return (TextView) editor();
	}

	@Override
	public void dismissDialog(){
		destroy( m_datePicker, m_timePicker);
	}

	/**
	 * Skips nulls and dialogs not showing, so it can run before any picker was opened.
	 */
	public static void destroy(AlertDialog a, AlertDialog b) {
		if (a != null && a.isShowing() ) { a.dismiss(); }
		if (b != null && b.isShowing() ) { b.dismiss(); }
	}

	@Override
	public void invalidate() {
		boolean isChanged = changed();
		BaseUIUtil.applyFontIfChanged(dateEditor(), isChanged);
		BaseUIUtil.applyFontIfChanged(m_timeEditor, isChanged);
		super.invalidate();
	}


	@Override
	public void processLabel() {
		 // In label mode the time field is hidden, because setLabelValue joins date and time into
		 // one string.
		 m_timeEditor.setVisibility( isLabel() ? View.GONE : View.VISIBLE);
		 super.processLabel();
	}

	@Override
	public Calendar getObject(String s) {
		return getObjectStat(s);
	}

	/**
	 * A null or unparsable string yields the current time rather than null.
	 */
	public static Calendar getObjectStat(String s) {
		Calendar calendar = Calendar.getInstance();
		if (s != null) {
			try {
				calendar.setTime( DateFormatHelper.parseFixDateEng( s));
			} catch (ParseException e) {
				// ignore
			}
		}

		return calendar;
	}

	public String getString(Calendar val) {
		return DateFormatHelper.formatFixDateEng( val.getTime() );
	}

	public void setLabelValue(Calendar val) {
		Date d = val != null ? val.getTime() : null;
		setLabelValueStr( d != null ? StringUtils.concatAll(
				UI_DATE.format( d ), " ", timeFormat().format( d) ) : "");
	}

	@Override
	public Calendar getValue() {
		Calendar c = Calendar.getInstance();
		// Both texts are parsed before the Calendar is changed, so if either fails the result is
		// simply the current time.
		try {
			Date d = UI_DATE.parse( dateEditor().getText().toString());
			Date t = timeFormat().parse( m_timeEditor.getText().toString());

			c.setTime(d);
			c.set(Calendar.HOUR, t.getHours());
			c.set(Calendar.MINUTE, t.getMinutes());
		} catch (ParseException e) {
		}
		return c;

	}

	public void setEditorValue(Calendar val) {
		if (val != null) {
			Date d = val.getTime();
			setDateEditorValue(d);
			setTimeEditorValue(d);
		}
	}

	public void setTimeEditorValue(Date d) {
		m_timeEditor.setText( timeFormat().format(d) );
	}

	public void setDateEditorValue(Date d) {
		dateEditor().setText( UI_DATE.format( d));
	}
}
