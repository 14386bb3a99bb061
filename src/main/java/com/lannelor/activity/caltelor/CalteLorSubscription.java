/*
 * Keeps the state behind a futures-spread screen: it asks the control layer for the combos of one
 * conid on the selected exchange and stores the result. The request's callback turns the reply
 * into a tree of FrontMonthData, BackMonthData and ContractData. It does this on the UI thread and
 * then hands the tree to the attached fragment, if there is one. m_requestId links the pending
 * request to the subscription, so subscribeCalteLor can remove it before issuing another.
 * Selection and UI state live here alongside the data and are reset together by
 * clearSelectedContract.
 */
package com.lannelor.activity.caltelor;

import amc.persistent.QuotePersistentItem;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.caltelor.BackMonthData;
import com.lannelor.shared.caltelor.ContractData;
import com.lannelor.shared.caltelor.FrontMonthData;
import com.lannelor.shared.caltelor.CalteLorData;
import com.lannelor.shared.caltelor.CalteLorUIState;

import contract.ConidEx;
import contract.SecType;

import caltelor.ICalteLorProcessor;

import java.util.ArrayList;
import java.util.List;

import server.command.combo.future.json.model.BackMonth;
import server.command.combo.future.json.model.Contract;
import server.command.combo.future.json.model.FrontMonth;

public class CalteLorSubscription extends StatefullSubscription {

    /**
     * Callback for one futures-combo request; as an inner class it writes straight into the outer
     * subscription's fields.
     */
    public class CalteLorRequestProcessor implements ICalteLorProcessor {

        @Override
        public void fail(String msg) {
            logger().err("Future Spread request fails. Reason: " + msg);
            // Cleared before the message so a later subscribeCalteLor does not try to remove a
            // finished request.
            m_requestId = null;
            m_messageState.showMessage(msg, FINISH_ACTIVITY_TASK);
        }

        @Override
        public void onCalteLor(List<FrontMonth> futures) {
            logger().log("Request Future Spreads ");
            // Built on the UI thread so the fragment never reads a half-built list; clearing
            // m_requestId marks the request finished, so the next subscribeCalteLor has
            // nothing to remove.
            tryToRunInUI(() -> {
                m_requestId = null;
                m_calteLorData = new ArrayList<>();
                for (FrontMonth frontMonth : futures) {
                    List<BackMonthData> backMonthsData = new ArrayList<>();
                    // The casts assume backMonths() and contracts() hold BackMonth and Contract
                    // elements; any other element type throws ClassCastException inside the loop.
                    for (BackMonth backMonth : (List<BackMonth>) frontMonth.backMonths()) {
                        ArrayList<ContractData> regular = new ArrayList<>();
                        ArrayList<ContractData> irregular = new ArrayList<>();
                        // Each contract is filed by isRegular into one of two lists, and every
                        // ContractData also carries the expiries of its enclosing front and back
                        // months.
                        for (Contract contract : (List<Contract>) backMonth.contracts()) {
                            if (contract.isRegular()) {
                                regular.add(new ContractData(contract, frontMonth.frontExpiry(), backMonth.backExpiry()));
                            } else {
                                irregular.add(new ContractData(contract, frontMonth.frontExpiry(), backMonth.backExpiry()));
                            }
                        }
                        backMonthsData.add(new BackMonthData(backMonth, regular, irregular));
                    }
                    m_calteLorData.add(new FrontMonthData(frontMonth, backMonthsData));
                }
                // Runs inside the same UI-thread block, so the fragment is told only after
                // m_calteLorData is fully built.
                processFutureCombos();
            });
        }
    }

    public final String m_conid;
    public final String m_underlying;
    /**
     * Created once per subscription and used by fail to report errors.
     */
    public final StatefullSubscription.SyncMessageState m_messageState;

    public QuotePersistentItem m_selectedContract;
    public List<CalteLorData> m_calteLorData;
    public String m_selectedExchange;
    /**
     * Id of the pending combo request, or null when none is outstanding or the last one has
     * finished or failed.
     */
    public String m_requestId;
    /**
     * Replaced with a fresh instance whenever the selection is cleared.
     */
    public CalteLorUIState m_uiState = new CalteLorUIState();

    public CalteLorSubscription(BaseSubscription.SubscriptionKey key, CalteLorParams params) {
        super(key);
        m_conid = params.getConid();
        m_selectedExchange = params.getExchange();
        m_underlying = params.getSymbol();
        m_messageState = new StatefullSubscription.SyncMessageState();
    }

    /**
     * Clears the selection at three levels: the chosen contract, the UI state, and the
     * per-front-month selection. Entries with type() 0 are cast to FrontMonthData, so any other
     * class reporting type 0 would throw.
     */
    public void clearSelectedContract() {
        m_selectedContract = null;
        m_uiState = new CalteLorUIState();
        if (null != m_calteLorData) {
            m_calteLorData.stream()
                    .filter(item -> item.type() == 0)
                    .map(item -> (FrontMonthData) item)
                    .forEach(FrontMonthData::clearSelectedContract);
        }
    }

    /**
     * Wraps the given conidEx string in a BAG-type quote item tagged with this subscription's
     * underlying; nothing checks it against the loaded data.
     */
    public void selectedContract(String selectedContract) {
        m_selectedContract = new QuotePersistentItem.Builder(new ConidEx(selectedContract))
                .underlying(m_underlying)
                .secType(SecType.BAG.key())
                .build();
    }

    @Override
    public void onSubscribe() {
        subscribeCalteLor();
    }

    @Override
    public void onUnsubscribe() {
        //do nothing
    }

    /**
     * The data is nulled first, so getCalteLorData returns null until the reply for the new
     * exchange arrives.
     */
    public void onExchangeChanged(String exchange) {
        m_calteLorData = null;
        m_selectedExchange = exchange;
        subscribeCalteLor();
    }

    public String selectedExchange() {
        return m_selectedExchange;
    }

    public QuotePersistentItem selectedContract() {
        return m_selectedContract;
    }

    public final void subscribeCalteLor() {
        // For example, conid "123" and exchange "CME" give "123@CME".
        String conidEx = m_conid + "@" + m_selectedExchange;
        logger().log("Requesting Future Spreads for conidEx=" + conidEx, true);
        // The old request id is handed to removeCommand before the new request's id overwrites
        // m_requestId.
        control.Control.instance().removeCommand(m_requestId);
        m_requestId = control.Control.instance().requestFutureCombos(conidEx, new CalteLorRequestProcessor());
    }

    public final void processFutureCombos() {
        // The subscription may outlive its screen; with no fragment attached the data just waits
        // in m_calteLorData.
        IBaseFragment baseFragment = fragment();
        if (baseFragment != null) {
            // The cast assumes the attached fragment is a CalteLorFragment; any other type throws
            // ClassCastException.
            CalteLorFragment fragment = (CalteLorFragment) baseFragment.getFragment();
            fragment.setData();
        }
    }

    @Override
    public String loggerName() {
        return "CalteLorSubscription";
    }

    public List<CalteLorData> getCalteLorData() {
        return m_calteLorData;
    }

    public CalteLorUIState getUIState() {
        return m_uiState;
    }
}
