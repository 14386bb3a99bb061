/*
 * Builds a login form whose title and action-button text come from the fragment's arguments, and
 * hands the typed username and password to a registered listener. In streamline mode the username
 * is prefilled from the client's current login credentials, and focus moves to the password field.
 * A login starts from the button or from the password field's editor action. Both paths pass
 * through startLogin, which needs a listener and a resumed fragment. The listener's side can push
 * validation results back through usernameValidity and passwordValidity to mark either field in
 * error.
 */
package com.lannelor.activity.ibkey.enableuser;

import amc.connection.LoginParameters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IValidationResult;

import login.UserCredentials;

public class IbKeyEnableUserLoginFragment extends IbKeyBaseFragment {
    /**
     * Argument keys written by createBundle and read back in onCreateViewGuarded; both sides must
     * use the same constants.
     */
    private static final String TITLE_TEXT = "titleText";
    private static final String ACTION_TEXT = "actionText";
    private TextInputLayout m_userNameHolder;
    private TextInputLayout m_passwordHolder;
    /**
     * Stays null until setOnIbKeyEnableUserLoginFragmentListener is called; until then startLogin
     * drops every login request.
     */
    private OnIbKeyEnableUserLoginFragmentListener m_listener;
    private View m_content;
    private Button m_actionButton;
    /**
     * Each hint view is shown only while its matching field has focus.
     */
    private View m_userNameHint;
    private View m_passwordHint;

    public interface OnIbKeyEnableUserLoginFragmentListener {
        void login(String userName, String password);
    }

    /**
     * Extends the base bundle with the title string and a string resource id for the button.
     * Callers pass the result as this fragment's arguments.
     */
    public static Bundle createBundle(int mainModelId, String titleText, int actionTextRes) {
        Bundle result = IbKeyBaseFragment.createBundle(mainModelId);
        result.putString(TITLE_TEXT, titleText);
        result.putInt(ACTION_TEXT, actionTextRes);
        return result;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // Becomes true only when the username was actually prefilled, and then decides the focus
        // request at the end.
        boolean streamline = false;
        m_content = inflater.inflate(R.layout.ibkey_enable_user_login_fragment, container, false);
        ((TextView)m_content.findViewById(R.id.titleTextView)).setText(getArguments().getString(TITLE_TEXT, ""));
        m_userNameHolder = m_content.findViewById(R.id.username_holder);
        m_userNameHint = m_content.findViewById(R.id.username_hint);
        m_passwordHolder = m_content.findViewById(R.id.password_holder);
        m_passwordHint = m_content.findViewById(R.id.password_hint);
        m_actionButton = m_content.findViewById(R.id.actionButton);
        // The value is a string resource id stored by createBundle, so setText(int) below resolves
        // it as a resource.
        int actionTextId = getArguments().getInt(ACTION_TEXT, 0);
        m_actionButton.setText(actionTextId);
        EditText ed = m_userNameHolder.getEditText();
        // Prefill is skipped if there are no login parameters or no credentials, and then
        // streamline stays false.
        if(IbKeyEnableUserActivity.isStreamlineMode(getActivity())) {
            //
            // prefill the user name from the current login credentials
            //
            LoginParameters lp = Client.instance().loginParameters();
            if(lp != null) {
                UserCredentials uc = lp.userCredentials();
                if(uc != null) {
                    ed.setText(uc.loginName());
                    streamline = true;
                }
            }
        }
        ed.setFilters(createUsernameFilter());
        ed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                BaseUIUtil.visibleOrGone(m_userNameHint, hasFocus);
            }
        });
        // From here on ed is the password field, so the editor action and the closing focus
        // request both apply to the password field.
        ed = m_passwordHolder.getEditText();
        ed.setFilters(createPasswordFilter());
        ed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                BaseUIUtil.visibleOrGone(m_passwordHint, hasFocus);
            }
        });
        // The keyboard action checks whether the button is enabled, so it can't start a login that
        // the button itself would refuse.
        BaseUIUtil.setEditorAction(getContext(), ed, new Runnable() {
            @Override
            public void run() {
                if (m_actionButton.isEnabled()) {
                    startLogin();
                }
            }
        });
        m_actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
        // With the username already filled in, the cursor jumps straight to the password.
        if (streamline) {
            ed.requestFocus();
        }
        return m_content;
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // These listeners are attached after the framework has restored the fields' saved text,
        // rather than when the view is created.
        addClearingTextChangedListener(m_userNameHolder);
        addClearingTextChangedListener(m_passwordHolder);
    }

    /**
     * Ignores calls when no listener is set or the fragment is not resumed. Text is passed exactly
     * as typed, without trimming.
     */
    private void startLogin() {
        if (m_listener != null && isResumed()) {
            String username = m_userNameHolder.getEditText().getText().toString();
            String password = m_passwordHolder.getEditText().getText().toString();
            m_listener.login(username, password);
        }
    }
    /**
     * Hands the result to the base helper that sets or clears the error state on the username
     * field.
     */
    public void usernameValidity(IValidationResult validationResult) {
        setEditTextErrorState(m_userNameHolder, validationResult);
    }

    public void passwordValidity(IValidationResult validationResult) {
        setEditTextErrorState(m_passwordHolder, validationResult);
    }

    public void setOnIbKeyEnableUserLoginFragmentListener(OnIbKeyEnableUserLoginFragmentListener listener) {
        m_listener = listener;
    }

    @Override
    public int getSoftInputMode() {
        // Asks for the soft keyboard to be shown when this screen gets focus.
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    @Override
    public boolean supportsAutofill() {
        return true;
    }
}
