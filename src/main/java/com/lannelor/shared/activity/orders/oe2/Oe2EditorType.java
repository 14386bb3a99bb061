/*
 * Names each editor of the order entry screen, one constant per editable field or panel.
 */
package com.lannelor.shared.activity.orders.oe2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Oe2EditorType {
  ORDER_TYPE(),
  LIMIT_PRICE(),
  AMOUNT(),
  QUANTITY(),
  TIF(),
  ACCOUNT(),
  STOP_PRICE(),
  ORDER_STATUS_DETAILS(),
  OUTSIDE_RTH(),
  MARKET_HOURS();

  /**
   * Built once from values(), so getEntries returns the same list on every call.
   */
  private static final EnumEntries<Oe2EditorType> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<Oe2EditorType> getEntries() {
    return ENTRIES;
  }
}
