/*
 * Exposes the parent order's account, side, time in force, size, id and types to an exit strategy,
 * plus shared dominant price text.
 */
package com.lannelor.shared.activity.orders;

public interface IExitStrategyParent 
{
    String account();
    Character side();
    String tif();
    Number getActiveSize();
    Long orderId();
    String orderType();
    String secType();
    boolean isInCash();
    String getCalculatedDominantPrice();
    
    void setCalculatedDominantPrice(String text);
    
    default String getPositionAveragePrice()
    {
        return null;
    }

}
