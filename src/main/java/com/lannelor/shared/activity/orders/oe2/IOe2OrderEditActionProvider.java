/*
 * Contract an order entry screen implements so its editors can read order state (side, record,
 * account, order type, rules, crypto display rule) and capability flags. Editors can also act back
 * on the screen through it: enabling an editor, showing an editor's dialog, reporting a changed
 * field or moving to the next editor.
 */
package com.lannelor.shared.activity.orders.oe2;

import account.Account;

import com.lannelor.shared.activity.orders.CryptoDisplayRule;

import contract.SecType;

import control.Record;

import orders.AbstractOrderData;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

public interface IOe2OrderEditActionProvider {
  char side();

  Record record();

  SecType secType();

  boolean isEditMode();

  Account account();

  boolean isNewOrder();

  boolean isOvernight();

  boolean isTransmitted();

  String orderOrigin();

  OrderType orderType();

  OrderRulesResponse orderRules();

  /**
   * Returns a boxed Double, so callers must allow for null.
   */
  Double calculatePriceForAmount();

  AbstractOrderData.StatusRecordOrderData getOrderStatusData();

  Record getRecordOrSnapshot();

  OrderTypeToken orderTypeToken();

  CryptoDisplayRule getCryptoDisplayRule();

  boolean isCloseSide();
  boolean isClosePosition();
  boolean isExerciseOrLapse();
  boolean isLimitPriceSupported();
  boolean isStopPriceSupported();
  boolean isOrderStatusMode();
  boolean allowOvernightTradingSwitch();
  boolean isStopPriceRequired();
  boolean isLimitPriceRequired();
  boolean isCashQuantityMode();

  boolean supportsFractionalSize();

  void changeQuantityMode(boolean cashAmoutRequired);
  void setQuantityCashMode(boolean state);

  /**
   * Editors are named by Oe2EditorType constants.
   */
  void enableEditor(boolean enabled, Oe2EditorType editorToEnable);
  void showOrderParameterEditorDialogIfNotShown(Oe2EditorType editorToShow);

  void valueChangeByField(Oe2EditorType editorType);

  void requestNextEditor();

}
