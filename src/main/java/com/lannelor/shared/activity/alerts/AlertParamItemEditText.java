/*
 * Abstract parameter item backed by an EditText, where the stored value and the displayed string
 * are the same text. initEditor attaches a watcher that reports every text change to the callback
 * with the new string. In label mode the field is disabled and unfocusable, and invalidate applies
 * the changed-value font.
 */
package com.lannelor.shared.activity.alerts;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.List;

public abstract class AlertParamItemEditText extends AOrderParamItem<String, String> {
	
	public AlertParamItemEditText(Activity activity, View container,
			int editorId, int labelId, OrderChangeCallback callback){
		super(new OrderParamUiResParams().
				activity(activity).
				container(container).
				editorId(editorId).
				labelId(labelId).
				callback(callback)						
				);
	}
	
	public final EditText getEditor(){
		return (EditText) editor();
	}
	

	@Override
	public String getValue() {
		return getEditor().getText().toString();
	}

	@Override
	public void setEditorValue(String obj) {
		// In label mode the text is shown but cannot be edited or focused.
		getEditor().setEnabled(!isLabel());
		getEditor().setFocusable(!isLabel());
		getEditor().setText(obj);
		
	}
	
	@Override
	public void setLabelValueStr(String s){
		// Label display uses the same path as editing, so the same EditText shows both.
		setEditorValue(s);
	}
	

	@Override
	public void initEditor(Activity activity, List<String> data) {
		super.initEditor(activity, data);
		
		// Also fires for programmatic setText, so setEditorValue reports a change to the callback
		// as well.
		getEditor().addTextChangedListener(new TextWatcherAdapter(){
			@Override
			public void afterTextChanged(Editable s) {
				AlertParamItemEditText.this.callback().onValueChanged(AlertParamItemEditText.this, s.toString());				
			}		
		});
		
		
		
	}
	
	@Override
	public void invalidate() {
		super.invalidate();
		BaseUIUtil.applyFontIfChanged(getEditor(), changed());

	}
	
	@Override
	public String getObject(String value) {
		return value;
	}

	@Override
	public String getString(String obj) {
		return obj;
	}
}
