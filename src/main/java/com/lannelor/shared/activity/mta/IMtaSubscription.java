/*
 * Alert state that MtaActLogic edits: the last saved AlertInfo, a working copy, the chosen
 * contract, the future-rollover dialog, per-section open flags, and a save that takes a completion
 * Runnable.
 */
package com.lannelor.shared.activity.mta;

import alerts.AlertInfo;

import android.app.Dialog;

import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;

public interface IMtaSubscription 
{
    AlertInfo lastInfo();
    AlertInfo getOrCreateSavedInfo();
    void selectedContract(ContractSelectedParcelable item);
    Dialog futureRolloverDialog();
    void showFutRolDlg();
    void setSectionState(int sectionID, Boolean isOpen);
    Boolean getSectionState(int sectionID);
    void saveAlert(boolean needNotification,
            Runnable saveAction);
}
