/*
 * Implements the shared order-edit provider callbacks for this screen by handing almost every call
 * to the owning OrderEditFragment. Calls that need order state go through the fragment's data
 * holder or its order subscription. Each one handles a missing holder or subscription in its own
 * way: doing nothing, returning null or logging an error. Order preview data is posted to the UI
 * thread and dropped if the fragment's activity is gone by then. Account changes go to the
 * subscription first and then refresh the buttons.
 */
package com.lannelor.activity.orders;

import account.Account;
import account.AccountAnnotateData;

import android.view.ViewGroup;

import com.lannelor.shared.activity.orders.BaseOrderEditProvider;
import com.lannelor.shared.activity.orders.OrderAccountRelatedData;
import com.lannelor.shared.activity.orders.OrderEntryDataHolder;
import com.lannelor.shared.app.BaseTwsPlatform;

import control.Record;

import cqe.CqeServiceResponse;

import java.util.Collection;

import messages.InvalidDataException;

import orders.CreateOrderRequest;
import orders.preview.OrderPreviewMessage;

import utils.S;

public class OrderEditProvider extends BaseOrderEditProvider {
    /**
     * Held with its concrete type so the fragment-specific methods used below can be called.
     */
    public final OrderEditFragment m_oeFragment;

    public OrderEditProvider(OrderEditFragment fragment) {
        super(fragment);
        m_oeFragment = fragment;
    }

    @Override
    public OrderSubscription getSubscription() {
        return m_oeFragment.getSubscription();
    }

    @Override
    public void updateMainOrderFromOrderData() {
        m_oeFragment.updateMainOrderFromOrderData();
    }

    @Override
    public void checkButtons() {
        m_oeFragment.checkButtons();
    }

    @Override
    public void collapseOrderPreview() {
        m_oeFragment.collapseOrderPreview();
    }

    @Override
    public void orderRequestFailed(String msg) {

    }

    @Override
    public void resetSliders() {
        m_oeFragment.resetSliders();
    }

    @Override
    public void scrollToBottom() {
        // The data holder can be null, in which case there is nothing to scroll and the call does
        // nothing.
        OrderEntryDataHolder holder = m_oeFragment.dataHolder();
        if (holder != null) {
            holder.scrollDown();
        }
    }

    @Override
    public ViewGroup contentView() {
        return null;
    }

    @Override
    public void requestOrderPreview() {
        // Uses locateSubscription, which may return null, unlike the getOrCreateSubscription used
        // for algo data below. A null result skips the request and logs an error.
        OrderSubscription subscription = m_oeFragment.locateSubscription();
        if (subscription != null) {
            subscription.requestOrderPreview();
        } else {
            S.err("OrderEditProvider: failed to request Order Preview since no order subscription available.");
        }
    }

    @Override
    public void resetOrderPreviewData() {
        // Same lookup as requestOrderPreview; with no subscription there is no preview data to
        // reset, so only an error is logged.
        OrderSubscription subscription = m_oeFragment.locateSubscription();
        if (subscription != null) {
            subscription.resetOrderPreviewData();
        } else {
            S.err("OrderEditProvider: failed to reset Order Preview data since no order subscription available.");
        }
    }

    @Override
    public void onOrderPreviewData(OrderPreviewMessage.OrderPreviewMessageResponse orderPreviewMessageResponse) {
        // Hands the response over to the UI thread. If getActivityIfSafe returns null by the time
        // the task runs, the response is logged and dropped instead of being passed to the
        // fragment.
        BaseTwsPlatform.invokeInUIThread(() -> {
            if (m_oeFragment.getActivityIfSafe() != null) {
                m_oeFragment.onOrderPreviewData(orderPreviewMessageResponse);
            } else {
                S.err("OrderPreviewData ignored: activity already destroyed: " + m_oeFragment);
            }
        });
    }

    @Override
    public CreateOrderRequest createOrderRequest(boolean ignoreValidation, boolean forceRTH) throws InvalidDataException {
        return m_oeFragment.createOrderRequest(ignoreValidation, forceRTH);
    }

    @Override
    public String localOrderId() {
        return m_oeFragment.localOrderId();
    }

    @Override
    public Collection ibalgoList() {
        // Uses getOrCreateSubscription, so the algo list and the parameter request below do not
        // depend on a subscription already existing.
        return m_oeFragment.getOrCreateSubscription().ibalgoList();
    }

    @Override
    public void requestIbalgoParameters(Record sym, String strategy) {
        m_oeFragment.getOrCreateSubscription().requestAlgoParameters(sym, strategy);
    }

    @Override
    public void onQuantityChanged(Double quantity) {
        m_oeFragment.onQuantityChanged(quantity);
    }

    @Override
    public Account selectedAccount() {
        OrderEntryDataHolder holder = m_oeFragment.dataHolder();
        // Returns null when the fragment has no data holder.
        return holder != null ? holder.account() : null;
    }

    @Override
    public void notifyAccountChanged(Account account) {
        // The subscription is told first, if there is one. The buttons are refreshed in either
        // case so their state follows the new account.
        OrderSubscription os = getSubscription();
        if (os != null) {
            os.notifyAccountChanged(account);
        }
        m_oeFragment.checkButtons();
    }

    @Override
    public void openTradingSettingsActivity(boolean showTradingLevelHelp) {
        m_oeFragment.openTradingSettingsActivity(showTradingLevelHelp);
    }

    @Override
    public void openTradingSettingsOnDecisionMakerPage() {
        m_oeFragment.openTradingSettingsOnDecisionMakerPage();
    }

    @Override
    public void invokeMidPriceHelpDialog() {
        m_oeFragment.invokeMidPriceHelpDialog();
    }

    @Override
    public void showMidPriceHelpDialog() {
        m_oeFragment.showMidPriceHelpDialog();
    }

    @Override
    public void showPresetInfo() {
        m_oeFragment.showPresetInfo();
    }

    @Override
    public void updateSnapshotButton() {
        m_oeFragment.updateSnapshotButton();
    }

    @Override
    public void showManualOrderTimeWarningDialog(Account account) {
        m_oeFragment.showManualOrderTimeWarningDialog(account);
    }

    @Override
    public void setMessageState(String message) {
        m_oeFragment.setMessageState(message);
    }

    @Override
    public boolean hasChildOrders() {
        return m_oeFragment.hasChildOrders();
    }

    @Override
    public void updateFractionsAd() {
        m_oeFragment.updateFractionsAd();
    }

    @Override
    public void showFracSharesHelp() {
        m_oeFragment.showFractionalSharesHelpDialog();
    }

    @Override
    public void syncPageConfigMenu() {
        m_oeFragment.syncPageConfigMenu();
    }

    @Override
    public void clearFailedOrderState() {
        m_oeFragment.clearFailedOrderState();
    }

    @Override
    public void setBuyingPowerAvailableFunds(OrderAccountRelatedData relatedData) {
        m_oeFragment.setBuyingPowerAvailableFunds(relatedData);
    }

    @Override
    public void setFundsOnHold(String message, AccountAnnotateData accountAnnotateData) {
        m_oeFragment.setFundsOnHold(message, accountAnnotateData);
    }

    @Override
    public String buyingPowerAvailableFunds() {
        // Unlike notifyAccountChanged, this does not check the subscription for null, so a
        // subscription must exist when it is called.
        return m_oeFragment.getSubscription().buyingPowerAvailableFunds();
    }

    @Override
    public void showHSBCOrderDisclaimer(CqeServiceResponse response) {
    }

    @Override
    public boolean sharesAdShown() {
        return m_oeFragment.sharesAdShown();
    }

    @Override
    public void sharesAdShown(boolean b) {
        m_oeFragment.sharesAdShown(b);
    }

    @Override
    public boolean cashQuantityAdShown() {
        return m_oeFragment.cashQuantityAdShown();
    }

    @Override
    public void cashQuantityAdShown(boolean b) {
        m_oeFragment.cashQuantityAdShown(b);
    }

    @Override
    public void onAccountsListChanged() {
        m_oeFragment.onAccountsListChanged();
    }

    @Override
    public String ibalgoStrategy() {
        OrderEntryDataHolder holder = m_oeFragment.dataHolder();
        // Returns null when there is no data holder, the same as selectedAccount.
        return holder != null ? holder.ibalgoStrategy() : null;
    }

    @Override
    public void requestClarification() {
        m_oeFragment.requestClarification();
    }

    @Override
    public void setPricePanelVisibility(boolean visible) {
        m_oeFragment.setPricePanelVisibility(visible);
    }

    @Override
    public boolean allowOvernightTradingSwitch() {
        return m_oeFragment.allowOvernightTradingSwitch();
    }

    @Override
    public void switchOvernightTrading(boolean isExtendedHoursChecked) {
        m_oeFragment.switchOvernightTrading(isExtendedHoursChecked);
    }

    @Override
    public boolean isOCAOrder() {
        // The answer comes from the fragment's isOCASecondaryOrder check.
        return m_oeFragment.isOCASecondaryOrder();
    }
}
