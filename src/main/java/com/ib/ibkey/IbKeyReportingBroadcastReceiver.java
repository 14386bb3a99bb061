/*
 * Sends, and subscribes receivers to, one in-process LocalBroadcastManager broadcast, which the
 * report-to-server success path fires.
 */
package com.ib.ibkey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class IbKeyReportingBroadcastReceiver extends BroadcastReceiver {

    public static final String REPORTING_ACTION = "com.lannelor.ibkey.REPORTING_ACTION";

    public static void sendBroadcast(Context context) {
        // The intent carries only the action and no extras, so receivers learn only that the event
        // happened.
        Intent intent = new Intent(REPORTING_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        IntentFilter intentFilter = new IntentFilter(IbKeyReportingBroadcastReceiver.REPORTING_ACTION);
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
    }
    
}
