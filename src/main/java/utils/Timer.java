/*
 * Runs a task on its own ThreadDumpable thread after a delay, either once or repeatedly with a
 * fixed pause between runs. shedule and runLater build the timer and start its thread. stopTimer
 * interrupts the thread, which ends the initial wait or the pause between runs.
 */
package utils;

import com.connection.dumper.ThreadDumpable;

public class Timer extends ThreadDumpable {
    public final long m_delay;
    public final long m_period;
    public final Runnable m_task;

    /**
     * With a period of 0 this behaves the same as runLater.
     */
    public static Timer shedule(String name, long delay, long period, Runnable task) {
        final Timer timer = new Timer(name, delay, period, task);
        timer.start();
        return timer;
    }

    public static Timer runLater(String name, long delay, Runnable task) {
        final Timer timer = new Timer(name, delay, 0, task);
        timer.start();
        return timer;
    }

    public Timer(String name, long delay, long period, Runnable aTask) {
        super(name);
        m_delay = delay;
        m_period = period;
        m_task = aTask;
    }

    @Override
    public void runGuarded() {
        try {
            // An interrupt during the first delay ends the thread without running the task.
            Thread.sleep(m_delay);
        } catch (final InterruptedException e) {
            if (S.extLogEnabled()) {
                S.log(StringUtils.concatAll("Timer ", getName(), " interrupted"));
            }
            return;
        }
        // The loop also ends when active() returns false.
        while (isAlive() && active()) {
            try {
                m_task.run();
            } catch (Throwable e) {
                S.err(StringUtils.concatAll("Error execution timer ", getName(), " task: ", Log.errorDetails(e)), e);
            }
            if (m_period == 0) {
                break;
            }
            try {
                // The pause starts after the task finishes, so runs are spaced by the period plus
                // the task's own duration.
                Thread.sleep(m_period);
            } catch (final InterruptedException e) {
                if (S.extLogEnabled()) {
                    S.log(StringUtils.concatAll("Timer ", getName(), " interrupted"));
                }
                break;
            }
        }
    }

    public void stopTimer() {
        // An interrupt while the task is running does not stop the task. The flag set here makes
        // the next sleep throw at once, ending the loop, unless the task clears the flag.
        if (isAlive()) {
            interrupt();
        }
    }
}
