/*
 * Abstract base that gives every price-cap message the same fixed type code.
 */
package com.lannelor.shared.activity.orders;

import messages.BaseMessage;

public abstract class BasePriceCapMessage extends BaseMessage
{
  public BasePriceCapMessage()
  {
    super("ap");
  }
}
