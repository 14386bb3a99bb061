/*
 * Connects the MTA screen to an MtaSubscriptionLogic, which createLogic builds and the constructor
 * keeps, typed, in m_logic. Each screen call is passed straight on to that logic: section state,
 * contract selection, saving the alert and the future-rollover dialog. The subscribe, unsubscribe
 * and resubscribe events are passed on as well. Resubscribe also hands the logic the state
 * captured before the base class ran its own resubscribe.
 */
package com.lannelor.activity.mta;

import alerts.AlertInfo;

import android.app.Dialog;

import com.lannelor.activity.alerts.AlertEditorSubscription;
import com.lannelor.shared.activity.alerts.BaseAlertsSubscriptionLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.mta.IMtaSubscription;
import com.lannelor.shared.activity.mta.MtaSubscriptionLogic;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;

public class MtaSubscription extends AlertEditorSubscription implements IMtaSubscription {

    /**
     * Typed handle on logic(); the cast succeeds when logic() returns the object built by
     * createLogic below.
     */
    public final MtaSubscriptionLogic m_logic;
    
    public MtaSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        m_logic = (MtaSubscriptionLogic) logic();
    }

    @Override
    public BaseAlertsSubscriptionLogic createLogic(StatefullSubscription subscription) {
        return new MtaSubscriptionLogic(subscription);
    }

    @Override
    public AlertInfo getOrCreateSavedInfo() {
        return m_logic.getOrCreateSavedInfo();
    }

    @Override
    public void onSubscribe() {
        m_logic.subscribe();
    }

    @Override
    public void onUnsubscribe() {
        m_logic.unsubscribe();
    }
    
    @Override
    public void resubscribe() {
        // The state is read before super.resubscribe, so the logic receives the state as it was
        // before the base resubscribe ran, not whatever it is afterwards.
        StatefullSubscription.AbstractState state = currentState();
        super.resubscribe();
        m_logic.resubscribe(state);
    }

    @Override
    public boolean subscribeWhenNotLoggedin() {
        return false;
    }

    /**
     * The boxed Boolean lets a section state be null as well as true or false.
     */
    @Override
    public Boolean getSectionState(int section) {
        return m_logic.getSectionState(section);
    }

    @Override
    public void setSectionState(int section, Boolean state) {
        m_logic.setSectionState(section, state);
    }
    
    @Override
    public void selectedContract(ContractSelectedParcelable contract) {
        m_logic.selectedContract(contract);
    }

    @Override
    public void saveAlert(boolean showFutRolDlg, Runnable action) {
        m_logic.saveAlert(showFutRolDlg, action);
    }

    @Override
    public void showFutRolDlg() {
        m_logic.showFutRolDlg();
    }

    @Override
    public Dialog futureRolloverDialog() {
        return m_logic.futureRolloverDialog();
    }
    
}
