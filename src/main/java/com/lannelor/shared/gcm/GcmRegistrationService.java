/*
 * Checks push notification availability through Google Play services, through the device info
 * instance cast to ADeviceInfo. When the services are missing, the result carries a fixed reason
 * text. It also holds a static, copy-on-write registry of availability listeners.
 */
package com.lannelor.shared.gcm;

import com.lannelor.shared.app.ADeviceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.BaseDeviceInfo;

/** Push notifications need Google Play services on the device */
public abstract class GcmRegistrationService {
    /**
     * Copy-on-write, so the list can be iterated while listeners are added or removed.
     */
    private static final List<GcmAvailabilityListener> s_listeners = new CopyOnWriteArrayList<>();

    public static boolean checkPlayServices() {
        return ((ADeviceInfo) BaseDeviceInfo.instance()).checkPlayServices();
    }

    public static GcmAvailability gcmAvailability() {
        // The check runs again on each call and a new object comes back each time.
        return checkPlayServices() ? new GcmAvailability(true, null)
                                   : new GcmAvailability(false, "Google Play services are not installed");
    }

    public static void addGcmAvailabilityListenerIfNeeded(GcmAvailabilityListener listener) {
        if (!s_listeners.contains(listener)) {
            s_listeners.add(listener);
        }
    }

    public static void removeGcmAvailabilityListener(GcmAvailabilityListener listener) {
        s_listeners.remove(listener);
    }
}
