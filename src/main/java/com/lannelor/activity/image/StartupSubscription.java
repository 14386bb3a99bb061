/*
 * Tracks platform startup for BaseStartupActivity and moves its state from 1 to 2 once
 * post-initialisation is complete. Post-loading needs two conditions: the platform must be ready,
 * shown by a local broadcast or by an already initialised platform, and a 2000 ms timeout must
 * have passed. Whichever arrives last queues platformPostInit on the AWorker, and a main-looper
 * handler then sets state 2 and calls onStateChange on the bound activity. If no activity is bound
 * at that moment, BaseStartupActivity reads state() again on resume.
 */
package com.lannelor.activity.image;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.handydsa.TwsApp;
import com.lannelor.handydsa.TwsPlatform;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.app.AWorker;

import utils.S;

public class StartupSubscription extends BaseSubscription {

    public final Handler m_handler;
    /**
     * 0: not started, 1: loading in progress, 2: loading done.
     */
    public int m_state = 0;
    /**
     * Set by loadingDone, either here in the constructor or when the ready broadcast arrives.
     */
    public boolean m_loadingDone;

    /**
     * Set only by m_loadingTimeoutTask.
     */
    public boolean m_canPerformPostLoad;

    public StartupSubscription(SubscriptionKey key) {
        super(key);
        // The field initialisers for m_receiver and m_loadingTimeoutTask have already run at this
        // point. So the registered receiver and the delayed task are not null, and setting the
        // receiver to null in this branch makes loadingDone skip the unregister.
        if (TwsPlatform.initialized()) {
            m_receiver = null;
            loadingDone();
        } else {
            LocalBroadcastManager.getInstance(TwsApp.instance()).registerReceiver(m_receiver,
                    new IntentFilter("com.lannelor.handydsa.service.PLATFORM_READY"));
        }
        m_handler = new Handler(Looper.getMainLooper());
        m_handler.postDelayed(m_loadingTimeoutTask, 2000);
        m_state = 1;
    }

    @Override
    public SurvivalLevel survivalLevel() {
        return SurvivalLevel.KEEP_FOREVER;
    }

    public void bind(BaseStartupActivity activity) {
    }

    /**
     * Casts to BaseStartupActivity, so binding any other activity type throws ClassCastException.
     */
    @Override
    public void bind(Activity activity) {
        bind((BaseStartupActivity) activity);
    }

    @Override
    public void onSubscribe() {
    }

    @Override
    public void onUnsubscribe() {
    }

    public void unbind(BaseStartupActivity activity) {
    }

    @Override
    public void unbind(Activity activity) {
        unbind((BaseStartupActivity) activity);
    }

    public int state() {
        return m_state;
    }

    public final void loadingDone() {
        m_loadingDone = true;
        if (m_receiver != null) {
            LocalBroadcastManager.getInstance(TwsApp.instance()).unregisterReceiver(m_receiver);
        }
    }

    public final void fireStateChange() {
        BaseStartupActivity act = (BaseStartupActivity) activity();
        if (act != null) act.onStateChange(m_state);
    }

    public final void performPostLoading() {
        // Called from both the timeout task and the receiver. Only the later of the two passes
        // this check, so if the broadcast arrives at 500 ms, the work starts at the 2000 ms
        // timeout.
        if (!m_loadingDone || !m_canPerformPostLoad) return;
        AWorker worker = AWorker.instance();
        if (worker != null) {
            worker.addTask(new Runnable() {
                @Override
                public void run() {

                    // Post-initialisation runs as a worker task, while the state change is posted
                    // back to the main looper before the activity is notified.
                    TwsPlatform.instanceNonNull().platformPostInit();
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            m_state = 2;
                            fireStateChange();
                        }
                    });
                }
            });
        } else {
            S.warning("StartupSubscription.performPostLoading-> worker is null");
        }
    }

    public final Runnable m_loadingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Post loading may only run once this delay has passed
            m_canPerformPostLoad = true;
            performPostLoading();
        }
    };

    public BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lannelor.handydsa.service.PLATFORM_READY".equals(intent.getAction())) {
                loadingDone();
                performPostLoading();
            }
        }
    };

}
