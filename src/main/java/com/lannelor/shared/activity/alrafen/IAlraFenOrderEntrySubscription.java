/*
 * State and actions behind order entry: order rules, limit price validation, the submit processor,
 * entering the transmit state, and clearing the transmit lock.
 */
package com.lannelor.shared.activity.alrafen;

import com.lannelor.shared.activity.orders.OrderSubmitProcessor;

import orders.OrderRulesResponse;

public interface IAlraFenOrderEntrySubscription
{
  void clearTransmitLock();

  OrderSubmitProcessor orderSubmitProcessor();


  OrderRulesResponse orderRules();

  boolean validatePrice(double limitPrice);

  void setInTransmitState();
}
