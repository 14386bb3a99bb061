/*
 * Gives shared code the Application instance, the platform object and the push handler. It also
 * declares a receiver registration that needs an explicit exported flag, a conditional push start,
 * and a start-up check.
 */
package com.lannelor.shared.interfaces;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.raltara.service.IPushScheduledJob;
import com.raltara.service.PushConnectionHandler;

public interface ITwsApp {
    Application instance();

    BaseTwsPlatform twsPlatform();

    void registerReceiverApiIndependently(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, boolean exported);

    PushConnectionHandler pushHandler();

    void startPushIfNeeded(IPushScheduledJob job);

    boolean correctStartUp();

}
