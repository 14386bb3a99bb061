package com.lannelor.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.handydsa.TwsApp;
import com.lannelor.handydsa.TwsPlatform;

import java.util.LinkedList;
import java.util.List;

import utils.S;

/**
 * Defers platform calls from an activity until TwsPlatform is initialized, queueing them and
 * replaying them on the UI thread once the ready broadcast arrives.
 */
public class TwsPlatformBindHelper  {
    public volatile List m_onBindTasks = new LinkedList();
    public final Activity m_activity;
    public TwsPlatform m_platform;

    public TwsPlatformBindHelper(Activity activity)
    {
        m_activity = activity;
        // When the platform is ready already, m_platform is set here and no receiver is
        // registered, so queued tasks never build up.
        if (TwsPlatform.initialized()) {
            m_platform = TwsPlatform.instance();
        } else {
            Log.i("aTws", "********* Starting activity before system init done********");
            LocalBroadcastManager
                    .getInstance(TwsApp.instance())
                    .registerReceiver(m_receiver,
                            new IntentFilter("com.lannelor.handydsa.service.PLATFORM_READY"));
        }
    }

    public void reportOnResume()
    {
        addOnBindTask(ON_RESUME_TASK);
    }

    public void reportOnPause()
    {
        addOnBindTask(ON_PAUSE_TASK);
    }

    /**
     * Method lets caller to be notified when current activity is bound to platform. If currently activity is already
     * been bound, this will immediate execute callers task.
     * @param onBindTask task to be executed; queued tasks run on UI thread
     */
    public void addOnBindTask(Runnable onBindTask)
    {
        // A null m_platform means the ready broadcast has not come yet, so the task is kept for
        // later instead of run now.
        if (m_platform != null) {
            onBindTask.run();
        } else {
            m_onBindTasks.add(onBindTask);
        }
    }

    /**
     * Task that will be executed when current <tt>Activity</tt> is bound to
     * trading platform.
     */
    public final Runnable ON_RESUME_TASK = new Runnable()
    {
        @Override
        public void run()
        {
            m_platform.onResume();
        }
    };

    /**
     * Task that will be executed when current <tt>Activity</tt> is bound to
     * trading platform.
     */
    public final Runnable ON_PAUSE_TASK = new Runnable()
    {
        @Override
        public void run()
        {
            m_platform.onPause();
        }
    };

    /* Waits for the TWS platform to become ready, then runs the pending on-bind tasks */
    public BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // m_platform is set before the action check, so later addOnBindTask calls run at
                // once even for an unexpected action.
                m_platform = TwsPlatform.instance();
                String action = intent.getAction();
                if ("com.lannelor.handydsa.service.PLATFORM_READY".equals(action))
                {
                    for (Object onBindTask : m_onBindTasks)
                    {
                        Runnable task = (Runnable) onBindTask;
                        // Tasks are posted, not run inline; the queue is cleared right after, so
                        // each queued task is handed over only once.
                        m_activity.runOnUiThread(task);
                    }
                    m_onBindTasks.clear();
                    S.log(m_activity.getClass().getSimpleName() + " on service ready received", true);
                }
            }
            catch (Exception ex)
            {
                S.err("Error while processing on onBind task", ex);
            }
            finally
            {
                // The receiver unregisters in finally, so it handles one broadcast only, even when
                // a task throws.
                LocalBroadcastManager
                        .getInstance(TwsApp.instance())
                        .unregisterReceiver(m_receiver);
            }
        }

    };

    /* Releases the ready receiver when the activity is destroyed before the broadcast arrives */
    public void destroy()
    {
        LocalBroadcastManager.getInstance(TwsApp.instance()).unregisterReceiver(m_receiver);
    }

    public TwsPlatform platform(){
        return m_platform;
    }
}
