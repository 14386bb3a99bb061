package com.lannelor.shared.bulletin;

/**
 * Implemented by activities that react to notification changes; only onBulletinsUpdated is called
 * from the bulletin handler.
 */
public interface INotificationsUIListener {
    void onFyisUpdated();
    /** Called when bulletins or their read state change. */
    void onBulletinsUpdated( BulletinsMessageHandler handler);
    void onInNutshellFyiCountUpdated();
    void onTwsPushUpdated();
}//INotificationsUIListener
