/*
 * Runnable that StartRecoveryCallback gives to invokeInUIThread; it opens the SMS-response prompt
 * on the activity held by EligibilityCheckTask, reached through the owner chain.
 */
package com.lannelor.activity.base;

public class ShowSmsPromptTask implements Runnable {
	public final/* inner classes */StartRecoveryCallback owner;

	public ShowSmsPromptTask(StartRecoveryCallback owner) {
		this.owner = owner;
	}

	public void run() {
		new SmsResponseDialog( this, owner.owner.owner.owner.owner.owner.owner.activity, "smsResponse");
	}
}
