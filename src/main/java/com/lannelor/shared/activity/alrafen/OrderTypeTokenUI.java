/*
 * Wraps an OrderTypeToken so that anything displaying the wrapper through toString shows the
 * token's display name.
 */
package com.lannelor.shared.activity.alrafen;

import orders.OrderTypeToken;

public class OrderTypeTokenUI
{
  public OrderTypeToken m_token;

  public OrderTypeTokenUI(OrderTypeToken token)
  {
    m_token = token;
  }

  public String toString()
  {
    return m_token.displayName();
  }

  public OrderTypeToken token() {
    return m_token;
  }
}
