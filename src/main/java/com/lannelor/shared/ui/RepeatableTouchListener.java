package com.lannelor.shared.ui;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import utils.S;

/**
 * A touch listener for a view which performs an action repeatedly while being pressed. The speed
 * increases with further distance between view bounds and current finger position.
 */
public abstract class RepeatableTouchListener implements View.OnTouchListener {

  /**
   * Held weakly so the daemon timer can be collected once no listener still references it; each
   * listener keeps a strong reference in m_timer.
   */
  public static WeakReference s_timer;

  /**
   * @return the shared {@link java.util.Timer}, created anew if the previous one was collected.
   */
  public static Timer timer() {
    if (s_timer != null) {
      Timer timer = (Timer) s_timer.get();
      if (timer != null) {
        return timer;
      }
    }
    // Daemon thread, so a pending timer never keeps the process alive.
    Timer newTimer = new Timer("Repeatable touch listener", true);
    s_timer = new WeakReference(newTimer);
    return newTimer;
  }


  /**
   * Performs the target action repeatedly while view is pressed. Can be wait-seasoned, see
   * {@link #m_wait}.
   */
  public class ActionTimerTask extends TimerTask {

    public final View m_view;

    public int m_counter;

    public volatile int m_wait;
    public volatile boolean m_accelerate;

    /**
     * @param wait ticks to wait between calls of
     * {@link RepeatableTouchListener#onAction(View)}.
     */
    public ActionTimerTask(View view, int wait, boolean accelerate) {
      m_counter = 0;
      m_view = view;
      m_wait = wait;
      m_accelerate = accelerate;
    }

    public void run() {
      // Post-increment: with m_wait 5 the action fires on every sixth tick, so at a 100 ms period
      // that is every 600 ms; a wait of 0 fires every tick.
      if (m_counter++ >= m_wait) {
        m_counter = 0;
        if (m_accelerate) {
          // Acceleration shortens the gap by one tick per fired action and stops at 0, e.g. waits
          // 5, 4, 3, 2, 1, 0.
          m_wait = Math.max(m_wait - 1, 0);
        }

        // Timer ticks run on the timer thread, so the action is posted to the view's UI thread;
        // the cancel flag is checked there because a tick may already be queued when the finger
        // lifts.
        m_view.post(new Runnable() {
          public void run() {
            if (!m_isCancelled) {
              onAction(m_view);
            }
          }
        });
      }
    }
  }


  public static int MAX_DISTANCE_PX = -1;


  public final Timer m_timer;

  public ActionTimerTask m_task;

  public boolean m_isCancelled;

  public Rect m_hitRect = new Rect();


  public RepeatableTouchListener() {
    m_timer = timer();
  }

  public abstract void onAction(View view);

  /**
   * @param a boundary of first segment.
   * @param b boundary of second segment.
   * @param value the value.
   * @return the distance between [{@code a}, {@code b}] segment and {@code value}.
   */
  public final int distance(int a, int b, int value) {
    int xl = a - value;
    int xh = value - b;
    // Inside the segment both differences are negative; on a boundary one of them is 0 and the max
    // below returns 0.
    if (xl < 0 && xh < 0) { //if point lies within segment, 0 shall be returned
      return 0;
    } else if (xl > 0 && xh > 0) {
      return Math.min(xl, xh);
    } else {
      return Math.max(xl, xh);
    }
  }

  /**
   * @param rect the rectangle.
   * @param x the coordinate x .
   * @param y the coordinate y.
   * @return the distance between given rectangle and point.
   */
  public final int distance(Rect rect, int x, int y) {
    int dx = distance(rect.left, rect.right, x); //distance to side
    int dy = distance(rect.top, rect.bottom, y); //distance to bottom or top
    // Euclidean distance from the point to the nearest rectangle edge or corner, e.g. dx 30 and dy
    // 40 give 50.
    return (int) Math.sqrt(dx * dx + dy * dy);
  }

  @Override public boolean onTouch(View v, MotionEvent event) {
    if (v.getVisibility() != View.VISIBLE) {
      return false;
    }

    // -1 marks the shared value as not yet computed; 200 dp is converted once, using the first
    // touched view's display metrics.
    if (MAX_DISTANCE_PX == -1) {
      MAX_DISTANCE_PX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
          v.getResources().getDisplayMetrics());
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        m_isCancelled = false;
        if (m_task != null) {
          m_task.cancel();
        }

        m_task = new ActionTimerTask(v, 5, true);
        // First tick after 250 ms, then one every 100 ms.
        m_timer.schedule(m_task, 250, 100);
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        m_isCancelled = true;
        m_task.cancel();
        break;

      case MotionEvent.ACTION_MOVE:
        m_isCancelled = false;
        v.getHitRect(m_hitRect);
        // Event coordinates are relative to the view while the hit rect is in parent coordinates,
        // so the view's left and top offsets are added.
        boolean contains = m_hitRect.contains((int) event.getX() + v.getLeft(),
            (int) event.getY() + v.getTop());
        if (!contains) {
          // Once the finger leaves the view, the speed follows distance instead of the press-time
          // acceleration.
          if (m_task.m_accelerate) {
            m_task.m_accelerate = false; }

          int distanceFromV = distance(m_hitRect,
              (int) event.getX() + v.getLeft(),
              (int) event.getY() + v.getTop());

          if (distanceFromV == 0) {
            // Avoids division by zero when the point lies exactly on the edge.
            distanceFromV = 1; }

          // Farther means a smaller quotient: with a maximum of 600 px, a distance of 300 gives 2
          // and anything past 600 gives 0, the fastest.
          int millis = MAX_DISTANCE_PX / distanceFromV;

          int wait = Math.min(millis, 5);
          if (m_task.m_wait != wait) {
            m_task.m_wait = wait; }
        }
        break;

      default:
        m_isCancelled = true;
        m_task.cancel();
        S.warning("Unexpected MotionEvent.getAction() = " + event.getAction() +
            " arrived.");
        break;
    }

    // Returns false so the view still gets its normal touch handling.
    return false;
  }
}
