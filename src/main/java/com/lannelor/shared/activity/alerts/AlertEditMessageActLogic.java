/*
 * Backs a small screen that edits an alert's message text and email: init fills two fields from
 * intent extras and may disable them, and the result goes back to the caller under the same extra
 * keys. The back key compares the fields with the original extras and either shows a save dialog
 * or cancels, while the keyboard Done action on the email field saves at once.
 */
package com.lannelor.shared.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.BaseBundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

public class AlertEditMessageActLogic
{
	public EditText m_messageText, m_emailText;
	public final IAlertEditMessageProvider m_provider;

	public AlertEditMessageActLogic(IAlertEditMessageProvider provider)
	{
		m_provider = provider;
	}

	public void init()
	{
		m_messageText = (EditText) findViewById(R.id.edit_alert_message);
		m_emailText = (EditText) findViewById(R.id.edit_email);
		BaseBundle b = getIntent().getExtras();
		m_messageText.setText(b.getString("com.lannelor.activity.alerts.text"));
		m_emailText.setText(b.getString("com.lannelor.activity.alerts.email"));
		
	  m_emailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          saveChanges();
          handled = true;
        }
        return handled;
      }
    });
		
		// Fields stay editable when the extra is absent.
		boolean isEditable = b.getBoolean("com.lannelor.activity.alerts.isEditable", true);
		m_emailText.setEnabled(isEditable);
		m_messageText.setEnabled(isEditable);
	}

	static final private int EXIT_DIALOG = 4;

	public Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		if (id == EXIT_DIALOG)
		{
			result = createExitDialog();
		}
		return result;
	}

	public final Dialog createExitDialog()
	{
		// Unlike the alert editor's dialog, the discard slot here runs CANCEL_CHANGES, which
		// returns RESULT_CANCELED, and the last slot gets no runnable.
		return BaseUIUtil.createOKCancelDiscardDialog(getActivity(), L
				.getString(R.string.SAVE_TEXT_MESSAGE_AND_EMAIL), R.string.SAVE, R.string.DISCARD,
				R.string.CANCEL, SAVE_CHANGES, CANCEL_CHANGES, null);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (isChanged()) {
			  m_provider.showTheDialog(EXIT_DIALOG);
			}
			else {
				CANCEL_CHANGES.run();
			}
			// The back key is consumed whether or not the dialog is shown.
			handled = true;
		}
		return handled;
	}

	public boolean isChanged()
	{
		// Compares the current fields with the original extras; e.g. unchanged text but an edited
		// email gives true.
		BaseBundle b = getIntent().getExtras();
		String text2 = m_messageText.getText().toString();
		String email2 = m_emailText.getText().toString();
		return !BaseUtils.equals(b.getString("com.lannelor.activity.alerts.text"), text2)
				|| !BaseUtils.equals(b.getString("com.lannelor.activity.alerts.email"), email2);
	}

	public Runnable SAVE_CHANGES = new Runnable()
	{
		@Override
		public void run()
		{
			saveChanges();
		}
	};

	public void saveChanges()
	{
		// Both fields are returned as strings even when unchanged, with RESULT_OK, before the
		// activity finishes.
		Intent result = new Intent();
		result.putExtra("com.lannelor.activity.alerts.text", m_messageText.getText().toString());
		result.putExtra("com.lannelor.activity.alerts.email", m_emailText.getText().toString());
		m_provider.setResult(getActivity().RESULT_OK, result);
		finish();
	}

	public Runnable CANCEL_CHANGES = new Runnable()
	{
		@Override
		public void run()
		{
			discardChanges();
		}
	};

	public void discardChanges()
	{
		// Returns RESULT_CANCELED with no data, so the caller keeps its old values.
		m_provider.setResult(getActivity().RESULT_CANCELED);
		finish();
	}
	
  public Intent getIntent() {
    return m_provider.getIntent();
  }
  
  public View findViewById(int id) {
    return m_provider.findViewById(id);
  }   

  public final Activity getActivity() {
    return m_provider.getActivity();
  }

  public void finish() {
    getActivity().finish();
  }
}
