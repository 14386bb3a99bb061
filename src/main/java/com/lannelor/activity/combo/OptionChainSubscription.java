/*
 * Binds an option chain screen to an OptionChainSubscriptionLogic, which holds the chain state.
 * The subscription lifecycle hooks, the bind and unbind callbacks and almost every query or user
 * action are forwarded to m_logic unchanged. The constructor builds the logic as an anonymous
 * subclass that decides what happens once contracts are chosen. Normally they are handed to a
 * waiting query-contract subscriber and the activity closes with RESULT_OK. When no such target
 * exists, an add-to-watchlists sheet is shown instead. Each bind swaps in a provider for the newly
 * bound activity.
 */
package com.lannelor.activity.combo;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.combo.IOptionChainSubscription;
import com.lannelor.shared.activity.combo.OptionChainPage;
import com.lannelor.shared.activity.combo.OptionChainPageTracker;
import com.lannelor.shared.activity.combo.OptionChainRow;
import com.lannelor.shared.activity.combo.OptionChainSubscriptionLogic;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.activity.selectcontract.IQueryContractSubscription;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.RecordListener;

import combo.OptionChainLegData;
import combo.SelectedLegsModel;

import contract.Right;
import contract.SecType;

import control.Record;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import utils.ArrayList;

public class OptionChainSubscription extends StatefullSubscription
        implements IOptionChainSubscription {

    /**
     * The public methods below forward to this object, except isInFuturesMode, which derives its
     * answer from the logic's secType.
     */
    public final OptionChainSubscriptionLogic m_logic;

    public OptionChainSubscription(OptionChainActivity activity, String exchange, String underlying,
                                   String expiry, Record initStrikes) {
        // The subscription key comes from the activity that opens the chain.
        super(activity.createSubscriptionKey());
        // The provider built here wraps the constructing activity; preBind replaces it whenever an
        // activity binds.
        m_logic = new OptionChainSubscriptionLogic(
                this, new OptionChainProvider(activity), exchange, underlying, expiry, initStrikes) {
            @Override
            public void logStat(String msg) {
                OptPerfStatMgr.logStatIfNeeded(msg);
            }

            @Override
            public void onContractsFinished(ContractSelectedParcelable[] contracts) {
                // The last contract list is reset and refilled with one quote item per chosen
                // contract, in input order, before any branch below returns, so it reflects this
                // selection even when only the watchlist sheet is shown.
                m_lastContractList.clear();
                for (int i = 0; i < contracts.length; ++i) {
                    m_lastContractList.add(contracts[i].quoteItem());
                }

                Activity activity = m_statefullSubscription.activity();
                // With no bound activity, or when the provider reports no target activity, nothing
                // is returned to a caller. The contracts go to the add-to-watchlists sheet, but
                // only when both activity accessors return a screen; otherwise the method just
                // returns.
                if (activity == null || !m_provider.targetActivityIsDefined()) {
                    if (activity != null) {
                        FragmentActivity fragmentActivity = OptionChainSubscription.this.activity();
                        if (fragmentActivity != null) {
                            List quoteItems = Arrays.stream(contracts)
                                    .map(ContractSelectedParcelable::quoteItem)
                                    .collect(Collectors.toList());
                            AddToWatchlistsBottomSheetDialogFragment.Companion.showDialog(
                                    quoteItems, fragmentActivity.getSupportFragmentManager(), null);
                        }
                    }
                    return;
                }

                Intent intent = activity.getIntent();
                // The counter extra identifies the subscriber that launched this screen; -1 is the
                // fallback when the intent carries no such extra.
                int intentCounter = intent.getIntExtra("com.lannelor.intent.counter", -1);
                IQueryContractSubscription subscriber = SharedFactory.getSubscriptionMgr()
                        .queryContractSubscription(intentCounter);
                // There is no waiting subscriber for that counter, so the code falls back to the
                // same add-to-watchlists sheet and leaves the activity open.
                if (subscriber == null) {
                    FragmentActivity fragmentActivity = OptionChainSubscription.this.activity();
                    if (fragmentActivity != null) {
                        List quoteItems = Arrays.stream(contracts)
                                .map(ContractSelectedParcelable::quoteItem)
                                .collect(Collectors.toList());
                        AddToWatchlistsBottomSheetDialogFragment.Companion.showDialog(
                                quoteItems, fragmentActivity.getSupportFragmentManager(), null);
                    }
                    return;
                }

                // One contract is delivered as a single leg and anything else as a combo array, so
                // a two-leg spread calls the array overload with both contracts; an empty array
                // would also take the combo path.
                if (contracts.length == 1) { // leg
                    subscriber.finalContractSelected(contracts[0]);
                } else { // combo
                    subscriber.finalContractSelected(contracts);
                }

                // The result is set before finish so that the launching screen receives RESULT_OK.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        };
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
        super.resubscribe();
        m_logic.resubscribe();
    }

    @Override
    public void preBind(Activity activity) {
        // Bound activities must be OptionChainActivity; any other Activity fails this cast with
        // ClassCastException.
        preBind((OptionChainActivity) activity);
    }

    @Override
    public void postUnbind(Activity activity) {
        // Same cast rule as preBind.
        postUnbind((OptionChainActivity) activity);
    }

    @Override
    public OptionChainActivity activity() {
        // Narrows the base activity to OptionChainActivity; casting null succeeds, so callers
        // still need null checks like those in onContractsFinished.
        return (OptionChainActivity) super.activity();
    }

    public void postUnbind(OptionChainActivity activity) {
        m_logic.postUnbind(activity);
    }

    public void preBind(OptionChainActivity activity) {
        // The provider is replaced before the logic's preBind, so the logic reaches the newly
        // bound activity rather than the one given to the constructor.
        m_logic.setProvider(new OptionChainProvider(activity));
        m_logic.preBind(activity);
    }

    public void addToWatchlist() {
        m_logic.addToWatchlist();
    }

    public void order() {
        m_logic.order();
    }

    public void orderCombo() {
        m_logic.orderCombo();
    }

    @Override
    public boolean changeMode(boolean forceChange) {
        return m_logic.changeMode(forceChange);
    }

    @Override
    public boolean comboBuilderExpanded() {
        return m_logic.comboBuilderExpanded();
    }

    @Override
    public void comboBuilderExpanded(boolean expanded) {
        m_logic.comboBuilderExpanded(expanded);
    }

    public void finishComboPlacing() {
        m_logic.finishComboPlacing();
    }

    @Override
    public OptionChainRow getAddStockLegRow() {
        return m_logic.getAddStockLegRow();
    }

    @Override
    public boolean isInComboBuilderMode() {
        return m_logic.isInComboBuilderMode();
    }

    @Override
    public boolean isStkLegAllowed() {
        return m_logic.isStkLegAllowed();
    }

    @Override
    public SelectedLegsModel legsSelectionModel() {
        return m_logic.legsSelectionModel();
    }

    @Override
    public boolean onLegClick(
            OptionChainLegData optionChainLegData, Right right, String exchange, boolean forceSubscription) {
        return m_logic.onLegClick(optionChainLegData, right, exchange, forceSubscription);
    }

    @Override
    public OptionChainPageTracker pageTracker() {
        return m_logic.pageTracker();
    }

    @Override
    public RecordListener headerRecordListener() {
        return m_logic.headerRecordListener();
    }

    @Override
    public void headerRecordListener(RecordListener headerRecordListener) {
        m_logic.headerRecordListener(headerRecordListener);
    }

    @Override
    public RecordListener pricePanelRecordListener() {
        return m_logic.pricePanelRecordListener();
    }

    @Override
    public void pricePanelRecordListener(RecordListener pricePanelRecordListener) {
        m_logic.pricePanelRecordListener(pricePanelRecordListener);
    }

    @Override
    public void requestLegDetails(OptionChainPage optionPage, ArrayList legsList) {
        m_logic.requestLegDetails(optionPage, legsList);
    }

    @Override
    public void requestStrikes(OptionChainPage pageShown) {
        m_logic.requestStrikes(pageShown);
    }

    @Override
    public boolean setSelectedExpiry(String selectedExpiry) {
        return m_logic.setSelectedExpiry(selectedExpiry);
    }

    public void viewQuoteDetails() {
        m_logic.viewQuoteDetails();
    }

    @Override
    public String lastError() {
        return m_logic.lastError();
    }

    @Override
    public OptionChainSubscriptionLogic.OnFailAction lastOnFailAction() {
        return m_logic.lastOnFailAction();
    }

    public boolean onExchangeChanged(String exName) {
        return m_logic.onExchangeChanged(exName);
    }

    public void onSettingParamsChanged() {
        m_logic.onSettingParamsChanged(false);
    }

    @Override
    public boolean isInFuturesMode() {
        // Futures mode is decided by comparing the logic's security type string with the toString
        // form of FUT; any other type reports false.
        return m_logic.secType().equals(SecType.FUT.toString());
    }

    @Override
    public void resubscribeMktDataIfNeeded(String expiry) {
        m_logic.reSubscribeMktDataIfNeeded(expiry);
    }

    public String conidEx() {
        return m_logic.conidEx();
    }

    public boolean showDaysToExpiry() {
        return m_logic.showdaysToExpiry();
    }
}
