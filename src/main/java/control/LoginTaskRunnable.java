/*
 * Wraps a login task so that its onLogin can be submitted anywhere a Runnable is accepted.
 */
package control;

public class LoginTaskRunnable implements Runnable {
    private final ControlLoginProcessor.LoginTask task;

    public LoginTaskRunnable(ControlLoginProcessor.LoginTask loginTask) {
        task = loginTask;
    }

    @Override
    public void run() {
        task.onLogin();
    }
}
