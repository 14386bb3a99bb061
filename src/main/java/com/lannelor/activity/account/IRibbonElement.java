/*
 * Lets ribbon items report which of three kinds they are; each kind has a fixed integer id, and
 * the kinds are also exposed as an EnumEntries list.
 */
package com.lannelor.activity.account;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IRibbonElement
{
  RibbonElementType type();

  enum RibbonElementType
  {
    REGULAR(0),
    NLV_AND_PNL_METRICS(1),
    FUNDS_ON_HOLD(2);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int id;

    RibbonElementType(int id)
    {
      this.id = id;
    }

    public final int getId()
    {
      return id;
    }

    public static EnumEntries<RibbonElementType> getEntries()
    {
      return $ENTRIES;
    }
  }
}
