/*
 * Optional hook for a record update about recurring investment; the default does nothing.
 */
package com.lannelor.shared.activity.orders;

import control.Record;

public interface IPostTradeRecurringInvestmentListener
{
   default void updateRecurringInvestment(final Record record){}
}
