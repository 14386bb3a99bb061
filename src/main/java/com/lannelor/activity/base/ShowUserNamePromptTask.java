/*
 * Runnable that EligibilityCallback gives to invokeInUIThread; it opens the user-name prompt on
 * the activity held by EligibilityCheckTask.
 */
package com.lannelor.activity.base;

public class ShowUserNamePromptTask implements Runnable {
	public final/* inner classes */EligibilityCallback owner;

	public ShowUserNamePromptTask(EligibilityCallback owner) {
		this.owner = owner;
	}

	public void run() {
		new RecoveryUserNameDialog( this, owner.owner.activity, "UserName");
	}
}
