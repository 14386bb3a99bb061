/*
 * Handles a login screen that grants full access to an already known user: the username is fixed
 * to the client's paid username and cannot be edited, and focus starts in the password field. A
 * paid-login click validates the entered credentials through a callback. A matching name leads to
 * startLogin, which either performs a live relogin or switches the read-only access controller to
 * read-write mode, depending on the logic's autoApprovalRelogin flag. A different name shows
 * dialog 44. Leaving with back resets the pending read-write switch action.
 */
package com.lannelor.activity.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;

import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.login.BaseLoginActLogic;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.auth.token.UserCredentialsValidationCallback;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.auth2.LoadedTokenDataList;

import control.Control;

import login.UserCredentials;

import utils.S;

public abstract class BaseFullAccessLoginActivity<T extends BaseLoginActLogic> extends LoginAbstractActivity<T> {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        editPassword().requestFocus();

        m_logic.showThirdPartySoftwareKeyboardWarning();
    }

    @Override
    public void onPaidLoginClick(LoadedTokenDataList loadedTokenDataList) {
        // finish() only schedules closing, so the credential validation below still starts in this
        // branch too.
        if (!Control.instance().allowedFeatures().readOnlyAccess() && m_logic.autoApprovalRelogin()) {
            finish();
        }
        validatePaidUserCredentials(new UserCredentialsValidationCallback(null, this) {
            @Override
            public void onUserCredentialsValidated(UserCredentials credentials) {
                if (UserCredentials.isNull(credentials))
                    return;
                // Names compare ignoring case, so "Alice" typed against a stored "alice" still
                // proceeds to startLogin.
                if (S.equalsIgnoreCase(credentials.loginName(), Client.instance().paidUsername())) {
                    BaseFullAccessLoginActivity.this.startLogin(credentials);
                } else {
                    BaseFullAccessLoginActivity.this.showDialog(44, null);
                }
            }
        });
    }

    @Override
    public void initUsername() {
        // can not change with full access mode
        editUsername().setText(Client.instance().paidUsername());
        // Disabled so the user can only supply the password for this fixed account.
        editUsername().setEnabled(false);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case 44:
                dialog = BaseUIUtil.createDialogBuilder(this)
                        .setMessage(R.string.ENTERED_USER_DOES_NOT_MATCH_CURRENT_USER)
                        .setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseClient.instance().resetRWSwitchAction();
        moveVideoTaskToFrontIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown on this screen.
        return false;
    }

    private void startLogin(UserCredentials credentials) {
        BaseUIUtil.commitAutofillContext(this);
        Client client = Client.instance();
        // Same flag as in onPaidLoginClick: true relogs in live, otherwise the existing session is
        // switched to read-write with these credentials.
        if (m_logic.autoApprovalRelogin()) {
            client.reloginLive(credentials);
        } else {
            client.readOnlyAccessController().switchToRwMode(credentials);
        }
        finish();
        moveVideoTaskToFrontIfNeeded();
    }

    @Override
    public boolean isFullAccessLogin() {
        return true;
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();

        System.gc();
    }
}
