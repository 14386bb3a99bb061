/*
 * Two modes for an account chooser: picking an account, or setting the default.
 */
package com.lannelor.shared.account;

public enum AccountOperationMode {
    SELECT_ACCOUNT,
    SET_DEFAULT_ACCOUNT
}
