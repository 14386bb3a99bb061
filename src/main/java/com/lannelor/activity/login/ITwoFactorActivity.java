/*
 * Callback contract for screens that complete two-factor authentication.
 */
package com.lannelor.activity.login;

public interface ITwoFactorActivity {
    void onAuthenticationOk();

    boolean fromLoginActivity();
}
