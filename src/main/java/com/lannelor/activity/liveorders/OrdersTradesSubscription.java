/*
 * Stateful subscription that listens for local "INVALIDATE_IBKEY_PAGES" broadcasts from
 * construction until cleanup. When one arrives while no fragment is attached, it sets an
 * AtomicBoolean that callers reach through invalidateRequested(). Its subscribe and unsubscribe
 * hooks do nothing, so the receiver's lifetime follows the constructor and cleanup only.
 */
package com.lannelor.activity.liveorders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;

import java.util.concurrent.atomic.AtomicBoolean;

public class OrdersTradesSubscription
extends StatefullSubscription {

    @Override
    public String loggerName() {
        return "OrdersTradesSubscription";
    }

    public OrdersTradesSubscription(final BaseSubscription.SubscriptionKey subsKey) {
        super(subsKey);

        final Context applicationContext = TwsApp.instance().getApplicationContext();
        // Registration uses the application context's LocalBroadcastManager and happens in the
        // constructor; the only matching unregister is in cleanup.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(m_invalidateIbKeyFragments, new IntentFilter("INVALIDATE_IBKEY_PAGES"));
    }

    @Override
    public void onSubscribe() {
    }

    @Override
    public void onUnsubscribe() {
    }

    @Override
    public void cleanup(final IBaseFragment fragment) {
        final Context applicationContext = TwsApp.instance().getApplicationContext();
        // The receiver is unregistered before the base cleanup runs.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(m_invalidateIbKeyFragments);
        super.cleanup(fragment);
    }
    
    /**
     * Returns the live flag itself rather than its value, so a caller can both read and reset it.
     */
    public AtomicBoolean invalidateRequested() {
        return m_invalidateIbKeyFragsRequested;
    }

    public final AtomicBoolean m_invalidateIbKeyFragsRequested = new AtomicBoolean(false);
    // remembers the invalidation request while no fragment is attached
    public final BroadcastReceiver m_invalidateIbKeyFragments = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // With a fragment attached, the broadcast does not touch the flag here.
            if (fragment() == null) {
                m_invalidateIbKeyFragsRequested.set(true);
            }
        }
    };
}
