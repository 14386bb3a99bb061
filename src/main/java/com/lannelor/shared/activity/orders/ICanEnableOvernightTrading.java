/*
 * Lets a caller ask the implementer to switch to overnight trading.
 */
package com.lannelor.shared.activity.orders;

public interface ICanEnableOvernightTrading
{
   public void switchToOvernightTrading();
}
