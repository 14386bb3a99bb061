/*
 * Builds the demo-login AlertDialog from an inflated layout, plus fields added in code: an e-mail
 * field, two password fields, and a horizontal yes/no radio group. The password fields are shown
 * only when MiscUrlStorage reports that a demo password is supported. The Log in handler, onLogin,
 * packs the form into UserCredentialsForDemoEmail and passes it to the callback together with this
 * dialog, which acts as a DemoLoginLogic.UIProvider; a true result dismisses the dialog. reset
 * clears the form and can be called again to reuse the same dialog. As a UIProvider, the dialog
 * shows messages as toasts, while its showDialog opens nothing and returns false.
 */
package com.lannelor.shared.activity.login;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.MiscUrlStorage;

import login.UserCredentialsForDemoEmail;

/**
 * The demo e-mail popup (dialog 104): e-mail, password with its confirmation (where the demo e-mail
 * password is supported) and the GDPR question with its yes/no answer. Log in hands them to the
 * callback, which validates them and starts the demo login; the popup stays open on a validation
 * failure.
 */
public class DemoLoginPopupDialog extends AlertDialog implements DemoLoginLogic.UIProvider {

	public final IDemoLoginPopupDialogCallback m_callback;
	public final EditText m_email;
	public final EditText m_password;
	public final EditText m_passwordToConfirm;
	public final RadioGroup m_gdpr;
	/**
	 * The id is generated once per dialog and assigned to the yes button, so onLogin can tell yes
	 * from any other checked button.
	 */
	public final int m_gdprYesId = View.generateViewId();

	public DemoLoginPopupDialog(IDemoLoginPopupDialogCallback callback, Bundle args) {
		super(callback.context());
		m_callback = callback;
		final Context context = callback.context();
		// The layout is inflated without a parent and must have a LinearLayout root, or this cast
		// throws. The fields below are appended after the inflated content, in call order.
		final LinearLayout content = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.demo_mail_popup_content, null);
		m_email = addField(content, R.string.EMAIL, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		final int passwordType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		m_password = addField(content, R.string.PASSWORD, passwordType);
		m_passwordToConfirm = addField(content, R.string.CONFIRM, passwordType);
		// Hidden fields still exist and are still read by onLogin. A hidden password field yields
		// an empty string, while a hidden confirmation field yields null.
		final boolean passSupported = MiscUrlStorage.isDemoUserEmailPassSupported();
		m_password.setVisibility(passSupported ? View.VISIBLE : View.GONE);
		m_passwordToConfirm.setVisibility(passSupported ? View.VISIBLE : View.GONE);
		final TextView gdprQuestion = new TextView(context);
		gdprQuestion.setText(L.getString(R.string.DEMO_EMAIL_GDPR_QUESTION));
		content.addView(gdprQuestion);
		m_gdpr = new RadioGroup(context);
		m_gdpr.setOrientation(LinearLayout.HORIZONTAL);
		final RadioButton yes = new RadioButton(context);
		yes.setId(m_gdprYesId);
		yes.setText(L.getString(R.string.YES));
		final RadioButton no = new RadioButton(context);
		// The no button gets its own generated id only so that it is distinct. onLogin treats any
		// checked id other than the yes id as a no.
		no.setId(View.generateViewId());
		no.setText(L.getString(R.string.NO));
		m_gdpr.addView(yes);
		m_gdpr.addView(no);
		content.addView(m_gdpr);
		setTitle(L.getString(R.string.TRY_THE_DEMO));
		setView(content);
		// A null listener here only creates the button. Its click handler is attached in the show
		// listener below.
		setButton(BUTTON_POSITIVE, L.getString(R.string.LOG_IN), (OnClickListener) null);
		setButton(BUTTON_NEGATIVE, L.getString(R.string.CANCEL), (dialog, which) -> dismiss());
		// Set after show, so a failed validation does not close the popup.
		setOnShowListener(dialog -> getButton(BUTTON_POSITIVE).setOnClickListener(v -> onLogin()));
		// reset must run last, after every field it clears has been created.
		reset(args);
	}

	private static EditText addField(LinearLayout content, int hintRes, int inputType) {
		final EditText field = new EditText(content.getContext());
		field.setHint(L.getString(hintRes));
		field.setInputType(inputType);
		content.addView(field);
		return field;
	}

	/** Clears the form and prefills the e-mail given in the arguments, if any. */
	public void reset(Bundle args) {
		// A null bundle or a missing key passes null to setText, which leaves the e-mail field
		// empty.
		m_email.setText(args != null ? args.getString("com.lannelor.demo.user.email") : null);
		m_password.setText(null);
		m_passwordToConfirm.setText(null);
		// Clearing the check makes getCheckedRadioButtonId return -1, which onLogin reads as "no
		// GDPR answer".
		m_gdpr.clearCheck();
	}

	public void onLogin() {
		final int checked = m_gdpr.getCheckedRadioButtonId();
		// The GDPR answer has three states. For example, with nothing checked the id is -1 and the
		// value is null; with yes checked it is TRUE; with no checked it is FALSE.
		final Boolean gdprAllowed = checked == -1 ? null : Boolean.valueOf(checked == m_gdprYesId);
		// Only the e-mail is trimmed. The passwords are passed exactly as typed.
		final String passwordToConfirm = m_passwordToConfirm.getVisibility() == View.VISIBLE ? m_passwordToConfirm.getText().toString() : null;
		final UserCredentialsForDemoEmail user = new UserCredentialsForDemoEmail(m_email.getText().toString().trim(),
				m_password.getText().toString(), passwordToConfirm, gdprAllowed);
		// The callback decides the outcome. When it returns false, the popup stays open with the
		// user's input intact.
		if (m_callback.startDemoLoginEmail(user, this)) {
			dismiss();
		}
	}

	@Override
	public boolean showDialog(int id, Bundle args) {
		return false;
	}

	@Override
	public void showToast(int messageRes, int duration) {
		Toast.makeText(getContext(), L.getString(messageRes), duration).show();
	}
}
