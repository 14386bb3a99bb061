/*
 * Callback telling the implementer to refresh a contract's orders.
 */
package com.lannelor.shared.activity.orders;

public interface IContractOrdersListener
{
   void updateContactOrders();
}
