/*
 * Gives a demo login popup its Context and a hook to start demo email login.
 */
package com.lannelor.shared.activity.login;

import android.content.Context;

import login.UserCredentialsForDemoEmail;

public interface IDemoLoginPopupDialogCallback {
    Context context();

    boolean startDemoLoginEmail(UserCredentialsForDemoEmail ucfd, DemoLoginLogic.UIProvider uiProvider);
}
