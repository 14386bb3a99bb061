/*
 * Reports whether manual order time is supported and whether the order is new.
 */
package com.lannelor.shared.activity.orders;

public interface IManualOrderTimeAvailabilityProvider
{
   boolean isManualOrderTimeSupported();
   boolean isNewOrder();
}
