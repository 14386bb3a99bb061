/*
 * Timeout helper driven by outside calls to onTick. start records an elapsed-realtime start, a
 * timeout and a runnable, and the first tick at or past the timeout runs that runnable once. A
 * non-null runnable doubles as the started flag. stop and onResume clear it, so a pending timeout
 * is dropped when onResume is called.
 */
package com.lannelor.shared.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.interfaces.SharedFactory;

import utils.S;

public abstract class TimedManager {
    public long m_timeOut;
    public long  m_startTime;
    public  volatile    Runnable m_runnable;

    // debug switch: when set, the next tick posts a notification and blocks for 10 min
    public     static      boolean s_stuck= false;
    public void start(long timeOut, Runnable runnable) {
        // elapsedRealtime keeps counting through device sleep and ignores wall-clock changes, so
        // the measured delay depends only on real elapsed time.
        m_startTime= SystemClock.elapsedRealtime();
        m_timeOut= timeOut;
        m_runnable= runnable;
    }
    public void onTick() {

        if( s_stuck) {
            // The flag is reset before stalling, so the stall happens once each time the switch is
            // set.
            s_stuck= false;
            S.warning("Tick will be stuck");

            try {
                Context context= SharedFactory.getTwsApp().instance();
                Notification notification = new NotificationCompat.Builder(context, "default")
                        .setSmallIcon(R.drawable.ib_icon)
                        .setContentTitle("this Tick will be stuck")
                        .setContentText("this Tick will be stuck !!")
                        .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .build();
                NotificationManager  manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(123, notification);
                S.warning("notification sent");

                Thread.sleep( 600000L); // 10 min
            } catch (Throwable e) {
                S.err("error in tick stuck: "+e,e);


            }
        }

        // Reads the volatile runnable once, so a concurrent stop cannot null it between the check
        // and the run.
        Runnable r=  m_runnable;
        long dt= timeSinceStart();
        S.log(getClass().getName() + " time since start: " + (dt / 1000) + " sec; timeout: " + (m_timeOut / 1000) + " sec; started: " + started());
        // With a timeout of 30000 ms, a tick at dt 29999 does nothing and a tick at dt 30000
        // fires. A stopped manager never fires.
        if(r!= null && dt >=m_timeOut ) {
            // Stopping before running makes the runnable fire only once, and lets it call start to
            // arm a new timeout that is not cleared.
            stop();
            r.run();
        }
    }
    public long timeSinceStart() {return SystemClock.elapsedRealtime()- m_startTime;}

    public void onResume() {
        if(started()) {S.log(getClass().getName() + " stop");}
        stop();
    }
    public boolean started() {return m_runnable != null;}

    public void stop() {
        m_runnable= null;
    }

}
