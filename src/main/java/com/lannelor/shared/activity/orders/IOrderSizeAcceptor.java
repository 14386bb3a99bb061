/*
 * Single-method sink for an order size given as a primitive double.
 */
package com.lannelor.shared.activity.orders;

public interface IOrderSizeAcceptor 
{
   public void setOrderSize(final double size);
}
