/*
 * Adapts an ImpactOrderEditFragment to the BaseOrderEditProvider callbacks used by the shared
 * order logic. Most callbacks forward straight to the fragment, including those for estimates,
 * accounts, buttons, sliders, order requests and overnight trading. Many others are empty or
 * return null or false, so shared features such as order preview, fraction and share ads, child
 * orders and trading settings links do nothing on this screen. A new provider is made whenever the
 * subscription is rebound to a fragment instance.
 */
package com.lannelor.impact.orders;

import account.Account;
import account.AccountAnnotateData;

import android.view.ViewGroup;

import com.lannelor.shared.activity.orders.BaseOrderEditProvider;
import com.lannelor.shared.activity.orders.BaseOrderEditSubscription;
import com.lannelor.shared.activity.orders.OrderAccountRelatedData;
import com.lannelor.shared.activity.orders.oe2.Oe2OrderType;
import com.lannelor.shared.md.IRecordListenable;

import cqe.CqeServiceResponse;

import messages.InvalidDataException;

import orders.CreateOrderRequest;
import orders.preview.OrderPreviewMessage;

public class ImpactOrderEditProvider extends BaseOrderEditProvider {

    /**
     * The fragment that every forwarding method calls; it is fixed at construction, so a provider
     * never follows a later fragment instance.
     */
    public final ImpactOrderEditFragment m_fragment;

    public ImpactOrderEditProvider(ImpactOrderEditFragment fragment) {
        super(fragment);
        m_fragment = fragment;
    }

    @Override
    public ImpactOrderSubscription getSubscription() {
        return m_fragment.getSubscription();
    }

    @Override
    public void updateMainOrderFromOrderData() {
        m_fragment.updateMainOrderFromOrderData();
    }

    @Override
    public IRecordListenable getUnderlyingRecordListenable() {
        return m_fragment.underlyingRecordListenable();
    }

    public void refreshEstimateLabel(String estimatedTotal) {
        m_fragment.refreshEstimateLabel(estimatedTotal);
    }

    public void refreshTotalEstimate() {
        m_fragment.refreshTotalEstimate();
    }

    public void refreshOrderTypeDecoration(Oe2OrderType orderType) {
        m_fragment.refreshOrderTypeDecoration(orderType);
    }

    public boolean isEditMode() {
        return m_fragment.isEditMode();
    }

    public boolean isOrderStatus() {
        // Maps the base name isOrderStatus onto the fragment's isOrderStatusMode.
        return m_fragment.isOrderStatusMode();
    }

    public String partitionId() {
        return m_fragment.partitionId();
    }

    public String contractDescription() {
        return m_fragment.contractDescription();
    }

    @Override
    public void onAccountsListChanged() {

    }

    @Override
    public ViewGroup contentView() {
        return null;
    }

    @Override
    public String buyingPowerAvailableFunds() {
        return null;
    }

    @Override
    public void setBuyingPowerAvailableFunds(OrderAccountRelatedData data) {
        m_fragment.setBuyingPowerAvailableFunds(data);
    }

    @Override
    public void setPricePanelVisibility(boolean priceVisible) {

    }

    @Override
    public void setFundsOnHold(String fundsOnHold, AccountAnnotateData accountAnnotateData) {
        m_fragment.setFundsOnHold(fundsOnHold, accountAnnotateData);
    }

    @Override
    public void showFracSharesHelp() {

    }

    @Override
    public void sharesAdShown(boolean shown) {

    }

    @Override
    public boolean sharesAdShown() {
        return false;
    }

    @Override
    public void cashQuantityAdShown(boolean shown) {

    }

    @Override
    public boolean cashQuantityAdShown() {
        return false;
    }

    @Override
    public void showManualOrderTimeWarningDialog(Account previewOnlyAccount) {

    }

    @Override
    public void syncPageConfigMenu() {

    }

    @Override
    public void updateFractionsAd() {

    }

    @Override
    public void showMidPriceHelpDialog() {

    }

    @Override
    public void showPresetInfo() {

    }

    @Override
    public void requestOrderPreview() {

    }

    @Override
    public void resetOrderPreviewData() {

    }

    @Override
    public void openTradingSettingsActivity(boolean parentRedirect) {

    }

    @Override
    public void onOrderPreviewData(OrderPreviewMessage.OrderPreviewMessageResponse response) {

    }

    @Override
    public void notifyAccountChanged(Account account) {
        // The account change goes to the subscription only when the fragment still has one; a null
        // subscription drops the notice.
        BaseOrderEditSubscription sub = m_fragment.getSubscription();
        if (sub != null) {
            sub.notifyAccountChanged(account);
        }
    }

    @Override
    public Account selectedAccount() {
        return m_fragment.account();
    }

    @Override
    public void checkButtons() {
        m_fragment.checkButtons();
    }

    @Override
    public CreateOrderRequest createOrderRequest(boolean forStatusCheck, boolean forChild) throws InvalidDataException {
        return m_fragment.createOrderRequest();
    }

    @Override
    public void resetSliders() {
        m_fragment.resetSliders();
    }

    @Override
    public void openTradingSettingsOnDecisionMakerPage() {

    }

    @Override
    public void clearFailedOrderState() {
        m_fragment.clearFailedOrderState();
    }

    @Override
    public boolean hasChildOrders() {
        return false;
    }

    @Override
    public void onQuantityChanged(Double quantity) {
        m_fragment.onQuantityChanged(quantity);
    }

    @Override
    public void collapseOrderPreview() {

    }

    @Override
    public void setMessageState(String message) {

    }

    @Override
    public void scrollToBottom() {

    }

    @Override
    public void invokeMidPriceHelpDialog() {

    }

    @Override
    public void updateSnapshotButton() {
        m_fragment.updateSnapshotButton();
    }

    @Override
    public void requestClarification() {
        m_fragment.requestClarification();
    }

    @Override
    public void orderRequestFailed(String error) {

    }

    @Override
    public boolean allowOvernightTradingSwitch() {
        return m_fragment.allowOvernightTradingSwitch();
    }

    @Override
    public void switchOvernightTrading(boolean overnight) {
        m_fragment.switchOvernightTrading(overnight);
    }

    @Override
    public void showHSBCOrderDisclaimer(CqeServiceResponse defaultOrderRulesResponse) {
        m_fragment.showHSBCOrderDisclaimer(defaultOrderRulesResponse);
    }
}
