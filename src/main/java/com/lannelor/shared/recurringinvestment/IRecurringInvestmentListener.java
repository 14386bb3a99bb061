/*
 * Callback fired when recurring investment data has been updated.
 */
package com.lannelor.shared.recurringinvestment;

public interface IRecurringInvestmentListener {

    void onRecurringInvestmentDataUpdated();
}
