/*
 * Turns touches on a plus or minus button into onUpDown callbacks, repeating while the button is
 * held. A press starts a timer whose first task, after 300 ms, fires a step at once and then keeps
 * rescheduling itself with shrinking delays. Release or cancel stops the timer. A release also
 * fires one last step, so a quick tap gives exactly one step. Callbacks are posted through the
 * Handler, and m_lock guards the timer against the touch and timer threads racing.
 */
package com.lannelor.shared.activity.orders;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class PlusMinusButtonListener implements View.OnTouchListener
{
    public Timer m_timer;
    final public AtomicInteger m_counter = new AtomicInteger();
    final public Handler m_handler = new Handler();
    final public Object m_lock = new Object();
    final public boolean m_up;
    final public IPlusMinusCallback m_callback;

    public PlusMinusButtonListener(boolean up, IPlusMinusCallback callback)
    {
        m_up = up;
        m_callback = callback;
    }

    public void onClick()
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                m_callback.onUpDown(m_up);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt)
    {
        // Ignores hidden buttons. It returns false in every case, so the touch is never consumed.
        if (v.getVisibility() != View.VISIBLE) return false;
        int action = evt.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            synchronized (m_lock) {
                innerDestroy();
                m_timer = new Timer("Long Press-" + (m_up ? "UP": "DOWN") + "-Spinner");
                m_timer.schedule(new TimerTask() {
                    @Override
                    public void run()
                    {
                        scheduleStepTask(false);
                    }
                }, 300);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            synchronized (m_lock) {
                if (m_timer != null) {
                    innerDestroy();
                    // Only a release adds the final step; a cancel just stops.
                    if (action == MotionEvent.ACTION_UP) onClick();
                }
            }
        }

        return false;
    }

    /**
     * Callers must hold m_lock. Resetting the counter makes the next hold start again at the
     * slowest repeat rate.
     */
    public final void innerDestroy()
    {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
            m_counter.set(0);
        }
    }

    public void syncedDestroy()
    {
        synchronized (m_lock) {
            innerDestroy();
        }
    }

    public final void scheduleStepTask(boolean shouldStep)
    {
        synchronized (m_lock) {
            // A null timer means the press has ended, so a task that is still pending schedules
            // nothing further.
            if (m_timer != null) {
                int stepTime = 0;
                if (shouldStep) {
                    // For example, count 1 gives 450 ms, count 2 gives 400 ms and count 9 gives 50
                    // ms. From count 10 on the result is zero or negative and is clamped to 50 ms.
                    stepTime = 500 - 50*(m_counter.incrementAndGet());
                    stepTime = stepTime > 0 ? stepTime : 50;
                }
                m_timer.schedule(new TimerTask() {
                    @Override
                    public void run()
                    {
                        onClick();
                        scheduleStepTask(true);
                    }
                }, stepTime);
            }
        }
    }

    public interface IPlusMinusCallback
    {
        void onUpDown(boolean b);
    }
}
