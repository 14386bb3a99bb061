/*
 * Edits an order's manual order time as a date editor and a time editor, with a clear button and a
 * read-only flag, on top of the alert date/time item. The value round-trips through a
 * "date|time|readOnly" string: getStringValue builds it, while setFromString and
 * getValueFromCombinedString split it. getValue parses the two editor texts back into a Calendar.
 * update fills the editors from order data given as epoch millis, as that combined string, or
 * otherwise from the account's manual-time requirement, and then adjustUI applies m_readOnly to
 * text colors, enabled state and the clear button. When the user sets only the date or only the
 * time, the other is filled with the current one.
 */
package com.lannelor.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertDateTimeParamItem;
import com.lannelor.shared.app.BaseDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TimePickerDialog;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;

import utils.S;

public class OrderParamItemOrderTime extends AlertDateTimeParamItem {
   
   public final IManualOrderTimeAvailabilityProvider m_provider; 
   public static final String TODAY = L.getString(R.string.TODAY);
   /**
    * Shared medium-length time format in the default locale, used both to show the time and to
    * parse it back in getValueFromString.
    */
   public static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.MEDIUM);
   public final View m_clearButton;
   public final String m_dateLabel;
   public final int m_activeTextColor, m_disabledTextColor;
   /**
    * Starts true, so the editors stay disabled until resetReadOnlyMode runs, for example through
    * generateLabelValue on a new order or setReadWriteMode.
    */
   public boolean m_readOnly = true;
   
   public OrderParamItemOrderTime(IManualOrderTimeAvailabilityProvider provider, 
                                  Activity activity,
                                  View manualOrderTimeRow,
                                  int dateLayoutID, 
                                  int timeTextViewID, 
                                  OrderChangeCallback callback) {
      super(activity, manualOrderTimeRow, dateLayoutID, timeTextViewID, Integer.MAX_VALUE, callback);
      m_provider = provider;
      m_dateLabel = L.getString(R.string.DATE);
      m_activeTextColor = BaseUIUtil.getColorFromTheme(activity, R.attr.primary_text);
      m_disabledTextColor = BaseUIUtil.getColorFromTheme(activity, R.attr.secondary_text); 
      m_clearButton = manualOrderTimeRow.findViewById(R.id.manual_order_time_clear);
      // Clearing puts the placeholder texts back and then tells the callback the value that
      // getValue parses from those texts.
      m_clearButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            setEmptyState();
            callback().onValueChanged(OrderParamItemOrderTime.this, getValue());
         }
      });
   }
   
   @Override
   public void checkVisibility() {
      setContainerVisible(m_provider.isManualOrderTimeSupported());
   }
   
   @Override
   public OrderParamItemDescription getFieldDescription() {
      return BaseOrderEntryDataHolder.FIELD_MANUAL_ORDER_TIME;
   }
   
   @Override
   public void processLabel() {
      applyEditorAndLabelVisibility(isLabel());
   }
   
   @Override
   public void setLabelValue(Calendar labelValue) {
      //label value is not used for this item
   }
   
   @Override
   public void setValue(Calendar value) {
      // A null value shows the placeholders instead of being passed to super.
      if (value == null) 
         setEmptyState();
      else 
         super.setValue(value);
   }
   
   /**
    * The placeholder texts mark the field as empty; setClearButtonVisibility compares the date
    * text with m_dateLabel to hide the clear button.
    */
   public final void setEmptyState() {
      m_timeEditor.setText(R.string.TIME);
      dateEditor().setText(m_dateLabel);
      setClearButtonVisibility();
   }

   @Override
   public boolean isTimeChanged(Date time, Calendar value){
      // Only hour, minute and second are compared; the date and milliseconds are ignored.
      return value.get(Calendar.HOUR_OF_DAY) != time.getHours() || 
             value.get(Calendar.MINUTE) != time.getMinutes() ||
             value.get(Calendar.SECOND) != time.getSeconds();
   }
   
   public void applyEditorAndLabelVisibility(boolean label) {
      // Label or read-only display uses the secondary text color; editable display uses the
      // primary one.
      int color = label ? m_disabledTextColor : m_activeTextColor; 
      dateEditor().setTextColor(color);
      m_timeEditor.setTextColor(color);
      setClearButtonVisibility();
   }
   
   @Override
   public void update(Object data) {
      AbstractOrderData orderData = (AbstractOrderData) data;
      Object manualOrderTimeFromOrderData = orderData.getManualOrderTime();
      if(manualOrderTimeFromOrderData instanceof Long) {
         long time = (Long)manualOrderTimeFromOrderData;
         // A millisecond value of 0 is treated as no time set and shows the placeholders.
         if (0 == time){
            setEmptyState();
         } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            setValue(calendar);
         }
      } else if(manualOrderTimeFromOrderData instanceof String) {
         setFromString((String)manualOrderTimeFromOrderData);
      }else{
         Object acc = orderData.getAccount();
         if (acc != null){
            // The account may be an Account object or an allocation id, which is looked up from
            // its string form.
            Account a = acc instanceof Account ? (Account)acc : AllocationDataHolder.findAccountByAllocId(BaseUtils.notNull(acc.toString()));
            if (a != null){
               generateLabelValue(a);
            }
         }
      }
      adjustUI();
   }
   
   public void setReadWriteMode() {
      // Acts only on an existing order that is still read-only: it stamps the current time,
      // unlocks the editors and marks the value as changed by the user. For a new order, nothing
      // happens.
      if (!m_provider.isNewOrder() && m_readOnly){
         setCurrentTime();
         resetReadOnlyMode();
         changedByUser(true);
      }
   }
   
   public void setReadOnlyMode() {
      m_readOnly = true;
      adjustUI();
   }
   
   public void resetReadOnlyMode() {
      m_readOnly = false;
      adjustUI();
   }

   public void setFromString(String orderTimeValue) {
      if(BaseUtils.isNotNull(orderTimeValue)) {
         // The string must have at least three parts; otherwise an error is logged and the editors
         // stay unchanged. For example, "TODAY|10:15:00 AM|true" sets the date text, the time text
         // and read-only true. adjustUI is not called here.
         final String[] dateTimeAndReadOnly = splitCombinedString(orderTimeValue);
         if (dateTimeAndReadOnly.length < 3) {
            S.err("OrderParamItemOrderTime.setFromString wrong format:" + orderTimeValue);
            return;
         }
         dateEditor().setText(dateTimeAndReadOnly[0]);
         m_timeEditor.setText(dateTimeAndReadOnly[1]);
         m_readOnly = Boolean.parseBoolean(dateTimeAndReadOnly[2]);
      }
   }
   
   public final void setClearButtonVisibility() {
      // Shown only when the field is not a label, not read-only, and the date text differs from
      // the date placeholder.
      boolean visibile = !isLabel() && !m_readOnly ? !BaseUtils.equals(m_dateLabel, dateEditor().getText().toString()) : false;
      BaseUIUtil.visibleOrGone(m_clearButton, visibile);
   }
   
   public static String[] splitCombinedString(String orderTimeValue) {
      // The limit of -1 keeps trailing empty fields, so "date|time|" still yields three parts.
      return orderTimeValue.split("\\|", -1);
   }
   
   @Override
   public void setDateEditorValue(Date date) {
      // Today's date is shown as the TODAY text, which getValueFromString recognizes and keeps as
      // the current date.
      if(DateUtils.isToday(date.getTime())) {
         dateEditor().setText(R.string.TODAY);
      } else {
         super.setDateEditorValue(date);
      }
      //if user didn't select the time we pick current time
      if(changedByUser() && m_timeEditor.getText().equals(L.getString(R.string.TIME))) {
         // The flag is cleared before setTimeEditorValue is called so that its own check, which
         // fills a missing date, cannot call back into this method.
         changedByUser(false);
         setTimeEditorValue(Calendar.getInstance().getTime());
         m_clearButton.setVisibility(View.VISIBLE);
      }
   }
   
   @Override
   public void setTimeEditorValue(Date date) {
      super.setTimeEditorValue(date);
      //if user didn't select the date we pick the today's date 
      if(changedByUser() && dateEditor().getText().equals(m_dateLabel)) {
         // The flag is cleared first here too, so setDateEditorValue does not call back into this
         // method to fill the time again.
         changedByUser(false);
         setDateEditorValue(Calendar.getInstance().getTime());
         m_clearButton.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public DateFormat timeFormat() {
      return TIME_FORMAT;
   }

   public final void setCurrentTime() {
      Calendar calendar = Calendar.getInstance();
      setValue(calendar);
      m_clearButton.setVisibility(View.VISIBLE);
   }
   
   public void generateLabelValue(Account account) {
      // Does nothing for accounts that do not require a manual order time. A new order gets the
      // current time and editable fields; an existing read-only order shows the empty
      // placeholders.
      if(!Account.isManualOrderTimeRequired(account)) {
         return;
      }
      if(m_provider.isNewOrder()) {
         setCurrentTime();
         resetReadOnlyMode();
      } else {
         if(m_readOnly) {
            setEmptyState();
         }
      }
   }
   
   public void accountChanged(Account account) {
      // Regenerates only when both editor texts are empty, so a time already shown is kept when
      // the account changes.
      if (isFieldEmpty()){
         generateLabelValue(account);
         adjustUI();
      }
   }

   public void adjustUI() {
      // In label mode the colors, enabled state and clear button are left as they are.
      if(!isLabel()) {
         applyEditorAndLabelVisibility(m_readOnly);
         dateEditor().setEnabled(!m_readOnly);
         m_timeEditor.setEnabled(!m_readOnly);
      }
   }

   public final boolean isFieldEmpty() {
      return BaseUtils.isNull(m_timeEditor.getText().toString()) && BaseUtils.isNull(dateEditor().getText().toString()); 
   }
   
   @Override
   public String getStringValue() {
      return getString(dateEditor().getText().toString(), m_timeEditor.getText().toString(), m_readOnly);
   }
   
   /**
    * For example, ("TODAY", "10:15:00 AM", false) gives "TODAY|10:15:00 AM|false", which
    * splitCombinedString turns back into three parts.
    */
   public static String getString(String date, String time, boolean readOnly) {
      StringBuilder builder = new StringBuilder();
      builder.append(date).append("|");
      builder.append(time).append("|");
      builder.append(Boolean.toString(readOnly));
      return builder.toString();
   }

   @Override
   public Calendar getValue() {
      return getValueFromString(dateEditor().getText().toString(), m_timeEditor.getText().toString());
   }

   public Calendar getValueFromCombinedString(String orderTimeValue) {
      final String[] dateTimeAndReadOnly = splitCombinedString(orderTimeValue);
      // The string must contain at least one '|' so that both index 0 and index 1 exist.
      return getValueFromString(dateTimeAndReadOnly[0], dateTimeAndReadOnly[1]);
   }
   
   public static Calendar getValueFromString(String date, String time) {
      Calendar calendar = Calendar.getInstance();
      try {
         // A date equal to TODAY keeps today's date from Calendar.getInstance; any other text is
         // parsed with UI_DATE. The hour, minute and second are then copied from the parsed time
         // and milliseconds are set to zero, so TODAY with "10:15:00 AM" gives today at
         // 10:15:00.000. Any ParseException returns null.
         if (!BaseUtils.equals(date, TODAY)) {
            calendar.setTime(UI_DATE.parse(date));
         }
         Date tempTime = TIME_FORMAT.parse(time);
         calendar.set(Calendar.HOUR_OF_DAY, tempTime.getHours());
         calendar.set(Calendar.MINUTE, tempTime.getMinutes());
         calendar.set(Calendar.SECOND, tempTime.getSeconds());
         calendar.set(Calendar.MILLISECOND, 0);
      } catch (ParseException e) {
         calendar = null;
      }
      return calendar;
   }

   @Override
   public void invalidate() {
      //Nothing to do here
   }
   
   @Override
   public void setEnabled(boolean enabled) {
      //Nothing to do here
   }
   
   public Long getValuesInMilliSeconds() {
      final Calendar value = getValue();
      // Null when the editor texts cannot be parsed.
      return value == null ? null : value.getTimeInMillis();
   }

   public final TimePickerDialog.OnTimeSetListener m_timeSetListener =  new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(int hourOfDay, int minute, int second) {
         // A new Date holds the current date and time, and only the hour, minute and second are
         // replaced. Marking the change as made by the user lets setTimeEditorValue fill in a
         // missing date before the callback is notified.
         Date tempTime = new Date();
         tempTime.setHours(hourOfDay);
         tempTime.setMinutes(minute);
         tempTime.setSeconds(second);

         if (isValueChanged(tempTime, 1)) {
            changedByUser(true);
            setTimeEditorValue(tempTime);
            callback().onValueChanged(OrderParamItemOrderTime.this, getValue());
         }
      }
   };
   
   @Override
   public AlertDialog createTimePicker(final Context context, Date value, boolean is24HourView){
      return new TimePickerDialog(context, m_timeSetListener, value.getHours(), value.getMinutes(), value.getSeconds(), is24HourView){
         @Override
         public void dismiss() {
            // Both show and dismiss are skipped when BaseDialog.isDestroyed reports the context as
            // destroyed.
            if (BaseDialog.isDestroyed(context)){
               return;
            }
            super.dismiss();
         }

         @Override
         public void show() {
            if (BaseDialog.isDestroyed(context)){
               return;
            }
            super.show();
         }
      };
   }

   @Override
   public int hiddenFocusRequesterId() {
      return R.id.hidden_focus_requester_manual_order_time;
   }
}
