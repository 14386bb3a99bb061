/*
 * Watches the network from a short-lived background thread after the external DSA app is launched,
 * and records whether the connection dropped while the app was in the background. The outer
 * checker keeps at most one thread and replaces or interrupts it under its own lock, and its flag
 * is read through wasDisconnected(). The thread polls connectivity until it sees a background
 * disconnect, sees no active network, is interrupted or reaches its step limit.
 */
package com.lannelor.shared.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.connection.dumper.ThreadDumpable;

import java.util.concurrent.atomic.AtomicBoolean;

import utils.NamedLogger;

public class BackgroundDisconnectChecker {

  public static final NamedLogger LOG = new NamedLogger("BgDisconnect: ");


  public IsNetworkConnectedThread m_checkThread;

  /**
   * stop() runs first inside the same lock, so an earlier thread is always interrupted before its
   * replacement starts.
   */
  public void start(Context context) {
    synchronized (this) {
      stop();
      m_checkThread = new IsNetworkConnectedThread(context);
      m_checkThread.start();
    }
  }

  public void stop() {
    if( m_checkThread != null ) {
      synchronized (this) {
        if( m_checkThread != null ) {
          LOG.log("requested to stop BackgroundDisconnectChecker. interrupting IsNetworkConnectedThread...", true);
          m_checkThread.interrupt();
          m_checkThread = null;
        }
      }
    }
  }


  /**
   * Without a thread, including after stop(), this returns false even if the old thread had set
   * its flag.
   */
  public boolean wasDisconnected() {
    synchronized (this) {
      return m_checkThread == null ? false : m_checkThread.wasDisconnected();
    }
  }

  public class IsNetworkConnectedThread extends ThreadDumpable {

    public final Context m_context;
    public AtomicBoolean m_disconnectedInBackground = new AtomicBoolean();

    public IsNetworkConnectedThread(Context context) {
      super("isNetworkConnected thread");
      m_context = context;
    }

    @Override public void runGuarded() {
      LOG.log("isNetworkConnected thread started",true);
      final int maxSteps = 250;
      int step = 0;
      final ConnectivityManager connMgr = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

      // With at most 250 steps, at 200 ms for steps 0 to 10 and 500 ms after that, the check lasts
      // about 11*200 + 239*500 = 121,700 ms.
      while( isAlive() && active() && !isInterrupted() && step < maxSteps ) {
        LOG.log("running isNetworkConnected thread: step "+step, true);

        boolean inBackground = BaseTwsPlatform.isInBackgroundMode();
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // No active network ends the check without setting the flag, so it is not reported as a
        // background disconnect.
        if (networkInfo == null) {// all networks disconnected. stop test and exit
          LOG.log("  NO NETWORKS - all disconnected. stop check and exit",true);
          break;
        }

        boolean isConnected = networkInfo.isConnected();
        NetworkInfo.State networkState = networkInfo.getState();
        NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();


        // A lost connection counts only while the app is in the background; a drop in the
        // foreground keeps the loop polling.
        if( !isConnected && inBackground ) {
          LOG.log(" networkInfo="+networkInfo,true);
          LOG.log("  isConnected="+isConnected+"; networkState=" + networkState+"; detailedState=" + detailedState,true);
          m_disconnectedInBackground.set(true);
          LOG.log("   DETECTED DISCONNECT IN BACKGROUND. stop check and exit thread",true);
          break;
        }

        long checkTimeout = (step > 10)?500:200;

        try {
          Thread.sleep( checkTimeout );
          step++;
        } catch (InterruptedException e) {
          LOG.log("isNetworkConnected thread interrupted", true);
          break;
        }
      }
      LOG.log("isNetworkConnected thread finished",true);
    }// runGuarded()

    public boolean wasDisconnected() {
      return m_disconnectedInBackground.get();
    }
  }// class IsNetworkConnectedThread

}
