/*
 * Gets told when push notification availability changes.
 */
package com.lannelor.shared.gcm;

public interface GcmAvailabilityListener {
    void onGcmAvailabilityUpdate(GcmAvailability availability);
}
