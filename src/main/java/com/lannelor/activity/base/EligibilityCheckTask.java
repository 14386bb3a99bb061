/*
 * Task queued by RecoveryTask that begins recovery by creating a fresh IBKey and asking it for
 * recovery eligibility. It passes the key and itself to EligibilityCallback, so later stages can
 * reach this activity and the manager through it.
 */
package com.lannelor.activity.base;

import AlvoVik.IBKey;

import android.app.Activity;
import android.widget.Toast;

import com.ib.ibkey.model.IbKeyBaseTransactionModel;

import utils.S;

/**
 * Recovery task...
 */
public class EligibilityCheckTask implements Runnable {
  public final/* inner classes */RecoveryTask owner;
  public final Activity activity;

  public EligibilityCheckTask(RecoveryTask owner, Activity activity) {
    this.owner = owner;
    this.activity = activity;
  }

  @Override
  public void run() {
    try {
      IBKey ibKey = IbKeyBaseTransactionModel.createIBKeyInstance();
      ibKey.checkRecoveryEligibility( true, new EligibilityCallback( this, ibKey));
    } catch (Exception e) {
      S.err("checkRecoveryEligibility exception=" + e, e);
      owner.manager.showToastInUi(activity, "checkRecoveryEligibility exception: " + e, Toast.LENGTH_LONG);
    }
  }
}
