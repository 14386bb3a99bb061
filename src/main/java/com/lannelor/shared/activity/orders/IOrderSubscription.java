/*
 * Lets order components drive the subscription's display states: a message, the hourglass and its
 * clearing, and submit warnings with titled messages and order ids.
 */
package com.lannelor.shared.activity.orders;

import java.util.Map;

public interface IOrderSubscription {

    void setMessageState(final String message);
    
    void setHourglassState();
    
    void clearHourglassStateIfNeeded();
    
    void submitWarningsState(final Map titledMessageMap, final Long requestID, final Long localOrderID, final String title);
}
