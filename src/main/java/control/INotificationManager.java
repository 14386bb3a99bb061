package control;

import com.lannelor.activity.base.ISharedBaseActivity;

import notify.NotifyProcessor;

/**
 * Interface for interaction with obj which responsible for showing/creating notifications.
 */
public interface INotificationManager {
    /**
     * The activity passed here is the one on which queued async messages may be shown.
     * dropAllowCheckAsyncMessages withdraws this.
     */
    public void allowCheckAsyncMessages(ISharedBaseActivity activity);

    public void dropAllowCheckAsyncMessages();

    public boolean isCheckAsyncMessagesAllowed();

    public NotifyProcessor notifyProcessor();

    /**
     * Called on logout
     */
    public void onLogout();
}
