/*
 * Supplies the auth processor and reads or sets the paper trading selection.
 */
package com.lannelor.shared.activity.login;

import com.connection.auth2.BaseAuthProcessor;

public interface ISharedLoginSubscription {
    BaseAuthProcessor authProcessor();

    void paperTradingSelection(boolean b);

    boolean paperTradingSelection();
}
