/*
 * Lets order-type controls set the chosen type, optionally abbreviated, and read the side.
 */
package com.lannelor.shared.activity.orders;

import orders.OrderType;

public interface IOrderEntryHolder
{
   void setOrderType(final OrderType orderType, final boolean applyAbbreviation);
   char side();
   
}
