/*
 * Contract for opening the FYI, bulletin, push message and bot screens and for refreshing the FYI
 * counters shown on an activity.
 */
package com.lannelor.shared.fyi;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

/** Opens the notification screens (FYI, bulletins, push messages) and updates their counters */
public interface INotificationProvider {
    void updateFyiCount(Activity activity);

    void updateInNutshellFyiCount(Activity activity);

    void openIBot(Activity activity);

    /**
     * The boolean result is the implementation's answer to the tap.
     */
    boolean onNotificationButtonClick();

    void openFyiScreen(Activity activity, boolean expandLatestUnread);

    DialogFragment getBulletinFragmentDialog();

    void openBulletinScreen(Activity activity, int bulletinId);

    void openTwsPushMessages(Activity activity, boolean expandLatestUnread);
}
