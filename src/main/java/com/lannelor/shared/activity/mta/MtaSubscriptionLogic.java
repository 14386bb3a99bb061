/*
 * Drives the editor for one market alert: it requests the alert's details, keeps an editable copy
 * of the last received alert info, and forwards incoming updates to the hosting fragment when that
 * fragment implements IMtaProvider. Selecting a contract appends two percent-change conditions to
 * the copy and sets m_changed, which stops subscribe from fetching the details again. Saving turns
 * on m_skipAlertUpdates, shows the hourglass state and submits the copy through the inherited
 * create/activate path. On success a duplicate of the copy becomes the last info. A nested message
 * state raises a rollover confirmation dialog from a worker task.
 */
package com.lannelor.shared.activity.mta;

import alerts.AlertDetails;
import alerts.AlertInfo;
import alerts.AlertStatus;
import alerts.ConditionType;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.SharedBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertEditorSubscriptionLogic;
import com.lannelor.shared.activity.alerts.AlertsUtility;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.ButtonMessage;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mta.MtaAlertDetails;
import mta.MtaDefaults;

import utils.S;

@SuppressWarnings("unchecked")
public class MtaSubscriptionLogic extends AlertEditorSubscriptionLogic {
    /**
     * Request object returned by alertDetRequest and used by subscribe to fetch the alert details.
     */
    public final MtaAlertDetails m_mtaAlertDetailsRequest = new MtaAlertDetails();
    /**
     * Raw map from a section resource id to its Boolean expanded flag; a section that was never
     * set reads back as null.
     */
    public Map m_sectionStates = new HashMap();

    /**
     * Editable copy created lazily by getOrCreateSavedInfo; it stays null until some last info has
     * arrived.
     */
    public AlertInfo m_savedInfo;
    /**
     * Set once a contract is selected; while true, subscribe sends no new details request, so
     * local edits are not replaced by server data.
     */
    public boolean m_changed;

    public FutureRollMsgState m_futureRollMsgState = new FutureRollMsgState();

    /**
     * Turned on by saveAlert so that provider updates are dropped while a save is pending, and
     * turned off by subscribe.
     */
    public boolean m_skipAlertUpdates;

    public MtaSubscriptionLogic(StatefullSubscription baseStateFullSubscription) {
        super(baseStateFullSubscription);
    }

    public static Control control() {
        return Control.instance();
    }

    public IMtaProvider provider() {
        // Returns null when there is no fragment or the fragment does not implement IMtaProvider,
        // so every caller checks for null.
        return fragment() instanceof IMtaProvider ? (IMtaProvider) fragment() : null;
    }

    @Override
    public void updateFromAlertInfo(AlertInfo info) {
        // Defaults are saved before the skip check, so this also happens while a save is pending.
        AlertsUtility.saveMtaDefaultsIfNeeded(info);

        if (!m_skipAlertUpdates) {
            IBaseFragment fragment = fragment();
            if (fragment != null) {
                Fragment fr = fragment.getFragment();
                // Forwards only to a SharedBaseFragment that still has an activity, so a detached
                // screen is never updated.
                if (fr instanceof SharedBaseFragment && ((SharedBaseFragment) fr).getActivityIfSafe() != null) {
                    IMtaProvider provider = provider();
                    if (provider != null) {
                        provider.updateFromAlertInfo(info);
                    }
                }
            }
        }
    }


    /**
     * The first call after info arrives makes a duplicate, and later calls return that same
     * object, so edits build up on one copy. The result is null if no info has arrived yet.
     */
    public AlertInfo getOrCreateSavedInfo() {
        AlertInfo info = lastInfo();
        if (m_savedInfo == null && info != null) {
            // copy of the last received info
            m_savedInfo = info.duplicateForMta();
        }
        return m_savedInfo;
    }

    @Override
    public void onAlertSubmitted() {
        if (provider() != null)
            provider().alertSubmited();
    }

    @Override
    public void subscribe() {
        AlertInfo info = lastInfo();
        // Does nothing while there are unsaved local changes or when the last alert is canceled; a
        // null last info still lets the request go out.
        if (!m_changed && (info == null || !AlertStatus.isCanceled(info.status()))) {
            subscriptionState().startAction();
            m_skipAlertUpdates = false;
            m_mtaAlertDetailsRequest.requestMtaAlert(detailsListener(), true);
        }
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        // Both the subscription state and the hourglass state are cleared so that neither survives
        // the unsubscribe.
        clearStateSync(subscriptionState());
        clearStateSync(hourglassState());
    }

    public void resubscribe(StatefullSubscription.AbstractState abstractState) {
        // Identity check: only the hourglass state (the one left by an unfinished save) causes the
        // alert to be saved again.
        if (abstractState != null && abstractState == hourglassState()) {
            saveAlert();
        }
    }

    public Boolean getSectionState(int sectionId) {
        return (Boolean) m_sectionStates.get(sectionId);
    }

    public void setSectionState(int sectionId, Boolean isExpanded) {
        m_sectionStates.put(sectionId, isExpanded);
    }

    /**
     * Builds a display description for the chosen contract and appends market conditions for it.
     * For example, a warrant with underlying U, type display name W and descr2 "ABC (x)" gives "U
     * ABC W (x)"; without "(" it gives "U ABC (x) W"-style "U descr2 W".
     */
    public void selectedContract(ContractSelectedParcelable contractSelectedParcelable) {
        QuotePersistentItem quoteItem = contractSelectedParcelable.quoteItem();
        StringBuilder marketSymbol  = new StringBuilder();

        String descr1 = quoteItem.description1();
        String descr2 = quoteItem.description2();
        String listEx = quoteItem.getExchangeOrListingExchange();
        String secType  =  SecType.get(quoteItem.secType()).displayName();
        CharSequence secUnd = BaseUIUtil.forceLTRTextDirection(quoteItem.underlying());

        // The order of the branches matters: the CFD and warrant cases are tested before the
        // generic description cases.
        if (SecType.CFD.displayName().equalsIgnoreCase(secType)) {
            marketSymbol.append(secUnd);
            marketSymbol.append(" ");
            marketSymbol.append(secType);
        } else if (SecType.WAR.displayName().equalsIgnoreCase(secType) && !BaseUtils.isNull(descr2)) {
            marketSymbol.append(secUnd);
            marketSymbol.append(" ");
            int position = descr2.indexOf("(");

            if (position < 0) {
                marketSymbol.append(descr2).append(" ").append(secType);
            } else {
                marketSymbol.append(descr2.substring(0, position)).append(secType).append(" ").append(descr2.substring(position));
            }
        } else if (!BaseUtils.isNull(descr1) && !BaseUtils.isNull(descr2)) {
            marketSymbol.append(descr1);
            marketSymbol.append(" ");
            marketSymbol.append(descr2);
        } else if (!BaseUtils.isNull(descr1) && BaseUtils.isNull(descr2)) {
            marketSymbol.append(descr1);
            marketSymbol.append(" ");
            marketSymbol.append(secType);
        }  else {
            // Reached when descr1 is null, for example underlying U, type W and listing exchange
            // EX give "U W (EX)".
            marketSymbol.append(secUnd);

            if (!BaseUtils.isNull(listEx)) {
                marketSymbol.append(" ");
                marketSymbol.append(secType).append(" (");
                marketSymbol.append(listEx);
                marketSymbol.append(")");
            } else {
                marketSymbol.append(" ");
                marketSymbol.append(secType);
            }
        }

        // Futures that allow disambiguation get the underlying put in front again, e.g. "U U
        // FUT-description".
        if (SecType.isFuturesAndDisambiguationAllowed(quoteItem.secType())) {
            StringBuilder bldr = new StringBuilder(secUnd);

            bldr.append(" ").append(marketSymbol);
            marketSymbol = bldr;
        }

        MtaDefaults.MktDefaults mktDefaults = control().mtaDefaults().mktDefaults();
        // New conditions are appended, not swapped in, so each selection adds another pair to the
        // same saved copy.
        AlertInfo mktNotifyAlert = getOrCreateSavedInfo();
        mktNotifyAlert.conditions().addAll(createMarketNotifyConditions(
                contractSelectedParcelable.conidExch(), marketSymbol.toString(), mktDefaults.from(), mktDefaults.to()));

        // Expands the market section and marks the copy changed, so the next subscribe does not
        // fetch details over these edits.
        setSectionState(R.id.mta_mkt, true);
        m_changed = true;
    }

    /**
     * Returns a fixed-size list of two percent-change conditions for the same contract: value <=
     * from and value >= to, both with logic bind "o". For example, from -5 and to 5 produce the
     * values "-5.0" and "5.0".
     */
    public static List createMarketNotifyConditions(String conidExch, String contractDescription, double from, double to) {
        AlertInfo.ConditionInfo lowerBound = new AlertInfo.ConditionInfo();
        lowerBound.conidEx(conidExch);
        lowerBound.type(ConditionType.CONDITION_PERCENT_CHANGE.key());
        lowerBound.value(String.valueOf(from));
        lowerBound.operator("<=");
        lowerBound.logicBind("o");
        lowerBound.contractDescription(contractDescription);

        AlertInfo.ConditionInfo upperBound = new AlertInfo.ConditionInfo();
        upperBound.conidEx(conidExch);
        upperBound.type(ConditionType.CONDITION_PERCENT_CHANGE.key());
        upperBound.value(String.valueOf(to));
        upperBound.operator(">=");
        upperBound.logicBind("o");
        upperBound.contractDescription(contractDescription);

        return Arrays.asList(lowerBound, upperBound);
    }

    public void saveAlert() {
        saveAlert(true, null);
    }

    /**
     * Needs a saved copy that carries an alert id; without one it only logs an error and sends
     * nothing.
     */
    public void saveAlert(boolean isFromUserAction, Runnable errorCallback) {
        AlertInfo savedInfo = getOrCreateSavedInfo();

        if (savedInfo.id() != null) {
            if (!Config.INSTANCE.initialMtaCreated()) {
                Config.INSTANCE.initialMtaCreated(true);
            }
            // Updates are suppressed and the hourglass is shown before the submit, so results that
            // arrive mid-save do not reach the provider, and resubscribe can tell that a save was
            // in progress.
            m_skipAlertUpdates = true;
            showHourglass();

            super.createActivateAlert(false, savedInfo, isFromUserAction, null, errorCallback);
        } else {
            S.err("Can't save MTA alert, since MTA alertID is missed.");
        }
    }


    @Override
    public void onCreateActivateSucceeded(boolean isActivated, Boolean isFromUserAction, Runnable errorCallback) {
        // The hourglass is cleared first. The last info is then replaced by a new duplicate, not
        // by m_savedInfo itself, so later edits to the copy do not change the last info.
        clearStateSync(hourglassState());
        AlertInfo savedInfo = getOrCreateSavedInfo();
        if (savedInfo != null) {
            AlertsUtility.saveMtaDefaultsIfNeeded(savedInfo);
            lastInfo(savedInfo.duplicateForMta());
        }
        super.onCreateActivateSucceeded(isActivated, isFromUserAction, errorCallback);
    }


    public void showFutRolDlg() {
        m_futureRollMsgState.showMessage();
    }

    public Dialog futureRolloverDialog() {
        return m_futureRollMsgState.dialog();
    }

    /**
     * Message state for the futures-rollover confirmation; needRecreate reports m_needRecreate to
     * the base state machinery.
     */
    public class FutureRollMsgState extends StatefullSubscription.ButtonMessageState {

        public boolean m_needRecreate;

        public FutureRollMsgState() {
            // ButtonMessageState is an inner class of the subscription, so it needs the subscription as outer instance
            MtaSubscriptionLogic.this.baseStateFullSubscription().super();
        }

        /**
         * The state change runs as an AWorker task: it makes this the current state, flags it for
         * recreation and notifies the UI.
         */
        public void showMessage() {
            Runnable futRollAlertCreator = new Runnable() {
                @Override
                public void run() {
                    setupCurrentState();
                    m_needRecreate = true;
                    baseStateFullSubscription().notifyUI();
                }

            };
            AWorker.instance().addTask(futRollAlertCreator);
        }

        @Override
        public void recreate() {
            // The flag is reset before the base recreate, so the dialog is recreated once per
            // showMessage.
            m_needRecreate = false;
            super.recreate();
        }

        @Override
        public Dialog createDialog() {
            Activity a = baseStateFullSubscription().activity();

            // Without an activity no dialog can be built, so null is returned.
            if (a != null) {
                ButtonMessage msg = new ButtonMessage(a, getDialogId(), "FutureRollMsgState", true, false);
                msg.setMessage(R.string.MTA_FUT_ROLL_MSG);
                msg.setTitle(L.getString(R.string.CONFIRM));

                List btnNames = new ArrayList();
                btnNames.add(L.getString(R.string.OK) + "|s");

                msg.addButtons(btnNames, null,
                    new Runnable() {
                        // The only button, OK, clears this state and refreshes the UI.
                        public void run() {
                            clearCurrentState();
                            baseStateFullSubscription().notifyUI();
                        }
                    }, null);
                return msg;
            }
            return null;
        }

        @Override
        public int getDialogId() {
            return 72;
        }

        @Override
        public boolean needRecreate() {
            return m_needRecreate;
        }
    }

    @Override
    public AlertDetails alertDetRequest() {
        return m_mtaAlertDetailsRequest;
    }

    @Override
    public int failedAlertDlgId() {
        return 58;
    }

    @Override
    public int failedAlertTitleRes() {
        return R.string.MTA_ALERT_FAILED;
    }

}
