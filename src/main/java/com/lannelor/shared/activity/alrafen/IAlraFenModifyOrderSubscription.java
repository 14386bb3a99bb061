/*
 * State and actions behind modifying an order: the selected price, order rules, price validation,
 * the submit processor, warning and confirmation dialogs, and sending a new price for an order id.
 */
package com.lannelor.shared.activity.alrafen;

import android.app.Dialog;

import com.lannelor.shared.activity.orders.OrderSubmitProcessor;

import orders.OrderRulesResponse;

public interface IAlraFenModifyOrderSubscription
{
  double selectedPrice();

  void selectedPrice(double value);

  OrderSubmitProcessor orderSubmitProcessor();

  Dialog warningDialog();
  Dialog confirmationDialog();

  OrderRulesResponse orderRules();

  boolean validatePrice(double price);

  void setInTransmitState();

  void transmitOrderModification(Long nordId, double orderPrice);
}
