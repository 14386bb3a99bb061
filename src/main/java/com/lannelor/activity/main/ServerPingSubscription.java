/*
 * Provides a debug heartbeat pinger. A named background thread sends a heartbeat request every
 * m_pingFreq milliseconds while its ping flag is set, and each reply folds its round-trip time
 * into a new PingStats snapshot. Status text and stats go to the bound DebugActivity's ping
 * fragment on the UI thread, and bind replays the latest ones. Unsubscribing clears the flag and
 * remembers its value, so subscribing again restores pinging. The constructor registers the
 * instance with SubscriptionMgr under the DEBUG key.
 */
package com.lannelor.activity.main;

import android.app.Activity;

import com.lannelor.activity.debug.DebugActivity;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;

import command.ICommand;

import connect.HeartbeatMessage;

import control.Control;

import java.util.concurrent.atomic.AtomicBoolean;

import messages.MessageProxy;

import utils.S;

public class ServerPingSubscription extends BaseSubscription {
    public ServerPingSubscription() {
        super(SubscriptionMgr.DEBUG);
        SubscriptionMgr.setSubscription(this);
    }

    /**
     * Running statistics of heartbeat round trips in milliseconds; update returns a new object and
     * leaves this one unchanged.
     */
    public static class PingStats {

        public int m_msgReceived;
        /**
         * Holds the latest round-trip delta, not a clock time, because update stores the delta
         * here.
         */
        public long m_lastTime;
        public double m_avgProcessingTime;
        public long m_maxTime;
        /**
         * For both min and max, zero means no sample yet.
         */
        public long m_minTime;

        public PingStats(int m_msgReceived, long m_lastTime, double m_avgProcessingTime, long m_maxTime, long m_minTime) {
            this.m_msgReceived = m_msgReceived;
            this.m_lastTime = m_lastTime;
            this.m_avgProcessingTime = m_avgProcessingTime;
            this.m_maxTime = m_maxTime;
            this.m_minTime = m_minTime;
        }

        /**
         * All fields start at zero, which means there are no samples.
         */
        public PingStats(){

        }

        public double avgProcessingTime() {
            return m_avgProcessingTime;
        }

        public long lastTime() {
            return m_lastTime;
        }

        public long maxTimeMsg() {
            return m_maxTime;
        }

        public long minTimeMsg() {
            return m_minTime;
        }

        public int msgReceived() {
            return m_msgReceived;
        }

        /**
         * The new average is ((n-1)*avg + delta)/n, rounded to three decimals. For example, with 2
         * messages averaging 100.0 and a 130 ms delta, n is 3 and the average becomes 110.0.
         */
        public final PingStats update(long reqTime){
            long delta = System.currentTimeMillis() - reqTime;
            int n = m_msgReceived + 1;

            double avgProcessTime = Math.round(((m_msgReceived * m_avgProcessingTime + delta) / n) * 1000 ) / 1000d;
            // A zero min or max counts as unset, so the first sample sets both; for example, min 0
            // with a delta of 80 gives min 80.
            long minTime = (delta < m_minTime || m_minTime == 0) ? delta : m_minTime;
            long maxTime = (delta > m_maxTime || m_maxTime == 0) ? delta : m_maxTime;
            S.log("Processing:" + delta + " avg:" + avgProcessTime + " msgr:" + n );

            return new PingStats(n, delta, avgProcessTime, maxTime, minTime);
        }
    }

    /**
     * One thread per subscription; startPing starts it on first use.
     */
    public PingThread m_pingThread = new PingThread();
    /** Whether pinging was on when unsubscribed, so that subscribing turns it on again. */
    private boolean m_pingOnSubscribe;

    public void startPing(long Frequency){
        m_pingThread.startPing(Frequency);
    }

    public void stopPing(){
        m_pingThread.stopPing();
    }

    public class PingThread extends Thread{

        /**
         * Last status text, replayed by reportAll.
         */
        public String  m_status;
        public PingStats m_stats;
        public long m_pingFreq;

        /**
         * Shared on/off switch, read by the thread loop and set by start, stop and the
         * subscription callbacks.
         */
        public AtomicBoolean m_ping = new AtomicBoolean(false);

        public PingThread(){
            super("Debug Ping thread");
        }

        public void startPing(long Frequency){
            status("Starting");
            // Locks on the thread object, the same lock the reply callback uses, so replacing the
            // stats does not interleave with an update.
            synchronized (this) {
                m_stats = new PingStats();
            }

            m_pingFreq = Frequency;
            m_ping.getAndSet(true);

            // The thread is started only once; a later call while it runs only changes the
            // interval and the flag.
            if(!this.isAlive() && !this.isInterrupted()) {
                this.start();
            }
        }

        public void stopPing(){
            status("Stopping");
            // The thread keeps looping and reporting Inactive until the flag is set again.
            m_ping.getAndSet(false);
        }

        /**
         * Each pass sends at most one heartbeat and then sleeps for the current interval, so a new
         * frequency takes effect after the ongoing sleep.
         */
        @Override
        public void run() {
            // The loop ends once the subscription is destroyed. An interrupt only sets the status to
            // Interrupted, and the loop sleeps again.
            while(!destroyed()){
                if(m_ping.get()){
                    status("Ping with " + m_pingFreq/1000.0 + " seconds interval");

                    // The send time is captured for each request, so each reply callback measures
                    // its own round trip.
                    long ReqTime = System.currentTimeMillis();
                    HeartbeatMessage msg = HeartbeatMessage.createRequest();

                    Control.instance().sendMessage(msg, new ICommand() {
                        @Override
                        public void process(MessageProxy router) {
                            // The reply callback takes the thread's lock, so it does not run at
                            // the same time as startPing replacing m_stats.
                            synchronized (PingThread.this) {
                                m_stats = m_stats.update(ReqTime);
                                reportStats(m_stats);
                            }
                        }
                    });
                } else {
                    status("Inactive");
                }

                try {
                    Thread.sleep(m_pingFreq);
                } catch (InterruptedException e) {
                    status("Interrupted");
                }
            }
        }

        public final void status(final String status){
            // Kept so reportAll can replay the last status to a newly bound activity.
            m_status = status;
            reportStatus(status);
        }

        public final void reportAll(){
            // Nothing is reported before the first startPing creates the stats.
            if(m_stats != null) {
                reportStats(m_stats);
                reportStatus(m_status);
            }
        }
    }

    public final void reportStatus(final String status){
        // The bound activity must be a DebugActivity; with no bound activity, the update is
        // dropped.
        final DebugActivity act = (DebugActivity) activity();
        if(act != null){
            // Called from the ping thread or from a reply callback, so the fragment is touched
            // only on the UI thread.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    act.debugPingFragment().status(status);
                }
            });
        }
    }

    public final void reportStats(final PingStats stats){
        final DebugActivity act = (DebugActivity) activity();
        if(act != null){
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    act.debugPingFragment().statsUpdated(stats);
                }
            });
        }
    }

    @Override
    public void bind(Activity activity) {
        // Replays the current stats and status to the newly bound activity.
        m_pingThread.reportAll();
    }

    @Override
    public void unbind(Activity activity) {}

    @Override
    public void onSubscribe() {
        // Pinging resumes only if it was on at the last unsubscribe.
        if (m_pingOnSubscribe) m_pingThread.m_ping.set(true);
    }

    @Override
    public void onUnsubscribe() {
        // The ping flag is cleared, so no heartbeat goes out while unsubscribed. The interrupt
        // breaks the current sleep, so the thread of a destroyed subscription ends.
        m_pingOnSubscribe = m_pingThread.m_ping.getAndSet(false);
        m_pingThread.interrupt();
    }
}
