/*
 * Hotkey action that starts the recovery flow by queuing EligibilityCheckTask for the given
 * activity. It is the root of the owner chain and supplies the manager that every later dialog and
 * toast uses.
 */
package com.lannelor.activity.base;

import android.app.Activity;
import android.widget.Toast;

import com.lannelor.activity.base.PrivateHotKeyManager.ActivityRunnable;
import com.lannelor.shared.app.AWorker;

/**
 * Recovery invoker...
 */
public class RecoveryTask implements ActivityRunnable {
	public final/* inner */PrivateHotKeyManager manager;
	
	public RecoveryTask(PrivateHotKeyManager manager) {
		this.manager = manager;
	}
	
	public void run(Activity activity) {
		AWorker.instance().addTask(new EligibilityCheckTask(this, activity));
		// The short toast is shown right after queuing, without waiting for the check.
		Toast.makeText(activity, "recover started", Toast.LENGTH_SHORT).show();
	}
}
