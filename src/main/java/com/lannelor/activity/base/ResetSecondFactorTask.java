/*
 * Hotkey action that starts the second-factor reset by opening a user-name prompt. The activity is
 * passed both as the dialog's context and as the activity that later dialogs and toasts use.
 */
package com.lannelor.activity.base;

import android.app.Activity;

import com.lannelor.activity.base.PrivateHotKeyManager.ActivityRunnable;

/**
 * Reset second factor invoker...
 */
public class ResetSecondFactorTask implements ActivityRunnable {
  public final/* inner */PrivateHotKeyManager manager;

  public ResetSecondFactorTask(PrivateHotKeyManager manager) {
    this.manager = manager;
  }

  public void run(Activity activity) {
    new SecondFactorUserNameDialog(this, activity, "UserName", activity);
  }
}
