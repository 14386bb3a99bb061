/*
 * Dialog fragment that lets the user pick a date and a time through two text fields. Tapping them
 * opens the platform date picker and a custom time picker, and a clear button puts both fields
 * back to their placeholder captions. Title and positive-button caption come from the fragment
 * arguments written by setInitialArguments. Setting either field fills the other with the current
 * moment if that one still shows its placeholder. Both texts are saved across recreation as one
 * "date|time" string, and getValuesInMilliSeconds parses the fields back into epoch milliseconds
 * or null.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertDateTimeParamItem;
import com.lannelor.shared.app.BaseDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.AlertDialogFragment;
import com.lannelor.shared.ui.TimePickerDialog;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import utils.S;

public class ManualCancelTimeDialog extends AlertDialogFragment {
    /**
     * Argument keys holding string resource ids; setInitialArguments writes them and
     * onCreateDialog reads them.
     */
    public static final String TITLE = "TITLE";
    public static final String POSITIVE_BUTTON_CAPTION = "POSITIVE_BUTTON_CAPTION";
    public static final String ALLOC_ID = "alloc_id";

    /**
     * Defaults that apply until onCreateDialog reads the arguments.
     */
    private int m_title = R.string.MANUAL_CANCEL_TIME;
    private int m_positiveButtonCaption = R.string.CANCEL_ORDER;

    /**
     * Saved-state key for the combined "date|time" text written in onSaveInstanceState.
     */
    private static final String ARGUMENT_DATE_TIME = "ARGUMENT_DATE_TIME";
    
    private TimePickerDialog m_timePicker;
    private DatePickerDialog m_datePicker;
    
    private TextView m_timeEditor;
    private TextView m_dateEditor;
    private View m_clearButton;

    private final TimePickerDialog.OnTimeSetListener m_timeListener = new TimePickerDialog.OnTimeSetListener() {
        
        @Override
        public void onTimeSet(int hours, int minutes, int seconds) 
        {
            // The picked hours, minutes and seconds replace those of the current moment, so the
            // date part is today's.
            final Date date = new Date();
            date.setHours(hours);
            date.setMinutes(minutes);
            date.setSeconds(seconds);
            setTimeEditorValue(date);
        }
    };

    private final DatePickerDialog.OnDateSetListener m_dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int year, int month, int day) 
        {
            final Date date = new Date();
            // The day is set to 1 before the year and month change so the month cannot overflow.
            // On 31 March, picking 30 April without this would set April 31, roll over to 1 May,
            // and end on 30 May.
            date.setDate(1);
            // Date counts years from 1900 and months from 0. The picker's month is also 0-based,
            // so only the year needs the offset.
            date.setYear(year - 1900);
            date.setMonth(month);
            date.setDate(day);
            setDateEditorValue(date);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null here, for example set through setInitialArguments. The
        // defaults only cover missing keys.
        m_title = getArguments().getInt(TITLE, R.string.MANUAL_CANCEL_TIME);
        m_positiveButtonCaption = getArguments().getInt(POSITIVE_BUTTON_CAPTION, R.string.CANCEL_ORDER);

        final Activity owner = getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(owner);

        builder.setTitle(m_title);

        // The dialog cannot be cancelled by back press or outside touch, so it closes only through
        // its two buttons.
        setCancelable(false);
        final Context ctx = builder.getContext();
        final View view = LayoutInflater.from(ctx).inflate(R.layout.order_time_selector, null);
        m_clearButton = view.findViewById(R.id.manual_order_time_clear);
        m_clearButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View clickedView) {
                // These placeholder captions are what setDateEditorValue and setTimeEditorValue
                // compare against when deciding to fill the other field.
                m_timeEditor.setText(R.string.TIME);
                m_dateEditor.setText(R.string.DATE);
                m_clearButton.setVisibility(View.GONE);
            }
        });
        m_timeEditor = (TextView) view.findViewById(R.id.manual_order_time);
        m_timeEditor.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View clickedView) {
                final String curValue = m_timeEditor.getText().toString();
                final boolean is24Hour = DateFormat.is24HourFormat(ctx);
                Date date = new Date();
                try {
                     // A placeholder or unparseable text leaves date at the current moment, so the
                     // picker opens at the present time.
                     date = OrderParamItemOrderTime.TIME_FORMAT.parse(curValue);
                } catch (ParseException e) {
                }
                m_timePicker = new TimePickerDialog(owner, m_timeListener, date.getHours(), date.getMinutes(), date.getSeconds(), is24Hour) {
                	@Override public void dismiss() { 
                		// show and dismiss are skipped once the owner activity is destroyed, so no
                		// window is added to or removed from a dead activity.
                		if (BaseDialog.isDestroyed(owner)) return;
                		super.dismiss(); 
                	}
                	@Override public void show() { 
                		if (BaseDialog.isDestroyed(owner)) return;
                		super.show(); 
                	}                	
                };
                m_timePicker.show();
            }
        });
        m_dateEditor = (TextView) view.findViewById(R.id.manual_order_date);
        m_dateEditor.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View clickedView) {
                final String curValue = m_dateEditor.getText().toString();
                Date date = new Date();
                try {
                    date = AlertDateTimeParamItem.UI_DATE.parse(curValue);
                } catch (ParseException e) {
                }
                // Converts back from Date's years since 1900 into the picker's full year, for
                // example 124 becomes 2024.
                m_datePicker = new DatePickerDialog(owner, m_dateListener, date.getYear() + 1900, date.getMonth(), date.getDate()) {
                	@Override public void dismiss() { 
                		if (BaseDialog.isDestroyed(owner)) return;
                		super.dismiss(); 
                	}
                	@Override public void show() { 
                		if (BaseDialog.isDestroyed(owner)) return;
                		super.show(); 
                	}                	
                };
                m_datePicker.show();
            }
        });
        
        if (savedInstanceState != null) {
            final String timeDateValue = savedInstanceState.getString(ARGUMENT_DATE_TIME);
            if (timeDateValue != null) {
                // Index 0 is the date and index 1 the time, matching the order written in
                // onSaveInstanceState. The clear button shows only when the date is not its
                // placeholder.
                final String[] timeAndDate = OrderParamItemOrderTime.splitCombinedString(timeDateValue);
                m_dateEditor.setText(timeAndDate[0]);
                m_timeEditor.setText(timeAndDate[1]);
                BaseUIUtil.visibleOrGone(m_clearButton, !L.getString(R.string.DATE).equals(timeAndDate[0]));
            }
        }

        builder.setView(view);

        // The fragment itself handles both button clicks.
        builder.setPositiveButton(m_positiveButtonCaption, this);
        builder.setNegativeButton(R.string.GO_BACK, this);
        return builder.create();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Date first, then time, joined by '|'. This order must match splitCombinedString's use in
        // onCreateDialog.
        outState.putString(ARGUMENT_DATE_TIME, m_dateEditor.getText().toString() + "|" + m_timeEditor.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both fields get the current moment only when both are empty. Placeholder captions left
        // by clearing, and restored text, are not empty and stay as they are.
        if (BaseUtils.isNull(m_dateEditor.getText().toString()) && BaseUtils.isNull(m_timeEditor.getText().toString())) {
            final Calendar calendar = Calendar.getInstance();
            setDateEditorValue(calendar.getTime());
            setTimeEditorValue(calendar.getTime());
        }
    }

    @Override
    public void onDestroyView() {
        
    	// Hands both pickers to AlertDateTimeParamItem.destroy before the view goes; either may
    	// still be null if it was never opened.
    	AlertDateTimeParamItem.destroy(m_datePicker, m_timePicker);
        
        super.onDestroyView();
    }

    private Calendar getValue() {
        // Parsing of the two field texts is delegated. getValuesInMilliSeconds maps a null result
        // to null.
        return OrderParamItemOrderTime.getValueFromString(m_dateEditor.getText().toString(), m_timeEditor.getText().toString());
    }
    
    public Long getValuesInMilliSeconds() {
        final Calendar value = getValue();
        return value == null ? null : value.getTimeInMillis();
    }

    private void setDateEditorValue(Date date) {
        // A date that is today is shown as the TODAY caption rather than formatted.
        if (DateUtils.isToday(date.getTime())) {
            m_dateEditor.setText(R.string.TODAY);
        } else {
            m_dateEditor.setText(AlertDateTimeParamItem.UI_DATE.format(date));
        }
        // If the time still shows its placeholder it is set to now and the clear button appears.
        // setTimeEditorValue mirrors this, and each method sets its own field before checking the
        // other.
        if (m_timeEditor.getText().equals(L.getString(R.string.TIME))) {
            setTimeEditorValue(Calendar.getInstance().getTime());
            m_clearButton.setVisibility(View.VISIBLE);
        }
    }

    private void setTimeEditorValue(Date date) {
        m_timeEditor.setText(OrderParamItemOrderTime.TIME_FORMAT.format(date));
        if (m_dateEditor.getText().equals(L.getString(R.string.DATE))) {
            setDateEditorValue(Calendar.getInstance().getTime());
            m_clearButton.setVisibility(View.VISIBLE);
        }        
    }
    
    public void setInitialArguments() {
    	// Uses a new bundle with the default title and positive caption.
    	setInitialArguments(null, R.string.MANUAL_CANCEL_TIME, R.string.CANCEL_ORDER);
    }
	
	public void setInitialArguments(Bundle args, int title, int positiveButtonCaption) 
	{
		// A given bundle is extended rather than replaced, so any extra entries the caller put in
		// it travel with the title and caption.
		if (args == null) {
			args = new Bundle();
		}
		args.putInt(TITLE, title);
		args.putInt(POSITIVE_BUTTON_CAPTION, positiveButtonCaption);
		setArguments(args);
	}

    /**
     * onOkCallback is run without a null check, so it must be supplied, while the negative and
     * dismiss callbacks may be null. Cancel events are ignored.
     */
    public static IAlertDialogFragmentListener createOnAlertDialogFragmentListener(Runnable onOkCallback, Runnable onNegativeCallback, DialogInterface.OnDismissListener onDismissCallback) 
    {
    	return new IAlertDialogFragmentListener()
    	{
    		@Override
    		public void onClick(int dialogId, DialogInterface dialog, int button) 
    		{
    			switch (button) {
    				case AlertDialog.BUTTON_POSITIVE: 
    					onOkCallback.run();
    					break;
    				case AlertDialog.BUTTON_NEGATIVE: 
    					if (onNegativeCallback != null) {
    						onNegativeCallback.run();
    					}
    					break;
    				// Any button other than positive or negative is only logged.
    				default: 
    					S.err("non supported: " + button);
    			}
    		}

    		@Override public void onCancel(int dialogId, DialogInterface dialog) {}
    		@Override public void onDismiss(int dialogId, DialogInterface dialog) {
    			if (onDismissCallback != null) {
    				onDismissCallback.onDismiss(dialog);
    			}
    		}    		
		};
    }
}
