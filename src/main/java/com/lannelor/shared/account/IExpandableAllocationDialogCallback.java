package com.lannelor.shared.account;

import account.Account;

import java.util.List;

/**
 * Supplies the allowed allocation ids and receives selection and dismissal events from the dialog.
 */
public interface IExpandableAllocationDialogCallback {
    /**
     * Read at creation and on every refresh; the list is rebuilt from it.
     */
    List allowedAllocationIds();

    /**
     * @return default account that matches particular instrument
     */
    default Account defaultAccountForInstrument() {
        return null;
    }

    /**
     * callback for allocation selection event
     * @param account newly selected account
     */
    void onAllocationSelected(Account account);

    /**
     * Returns whether default account change should show warning dialog
     */
    default boolean showWarningDialogOnDefAccChange() {
        return true;
    }

    /**
     * Called after the dialog is dismissed via closeMe, including after a selection.
     */
    void onDismissed();
}
