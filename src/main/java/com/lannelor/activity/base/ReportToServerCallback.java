/*
 * Final stage of recovery: it receives the outcome of reportToServer, which FinishRecoveryCallback
 * starts. Success passes the debit-card details to S.err and shows a long "Recovery DONE" toast,
 * while failure shows the error instead. Both branches reach the manager and the activity by
 * walking the owner chain back to RecoveryTask and EligibilityCheckTask.
 */
package com.lannelor.activity.base;

import AlvoVik.CheckScanAccount;
import AlvoVik.DirectDebitsAccount;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneReportCallback;

import android.widget.Toast;

import java.util.ArrayList;

import utils.S;

public class ReportToServerCallback implements PhoneReportCallback {
	public final/* inner classes */FinishRecoveryCallback owner;

	public ReportToServerCallback(FinishRecoveryCallback owner) {
		this.owner = owner;
	}

	public void success(boolean hasAssociatedDebitCard, ArrayList debitCards,
						ArrayList debitCardMerchants, boolean debitFlag, boolean directDebitsFlag, DirectDebitsAccount[] directDebitsAccounts,
						boolean checkScanFlag, CheckScanAccount[] checkScanAccounts) {
		// Of the eight success arguments, only hasAssociatedDebitCard and the two lists reach
		// S.err; the flags and account arrays are not read here.
		S.err("reportToServer.success() hasAssociatedDebitCard=" + hasAssociatedDebitCard);
		S.err(" debitCards=" + debitCards);
		S.err(" debitCardMerchants=" + debitCardMerchants);
		// Thirteen owners lead to RecoveryTask and twelve to EligibilityCheckTask.
		owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.manager.showToastInUi(
				owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.activity,
				"Recovery DONE", Toast.LENGTH_LONG);
	}

	public void fail(KeyCallbackError keyError) {
		S.err("reportToServer.fail() error=" + keyError);
		owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.manager.showToastInUi(
				owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.activity,
				"reportToServer.fail() error=" + keyError, Toast.LENGTH_LONG);
	}
}
