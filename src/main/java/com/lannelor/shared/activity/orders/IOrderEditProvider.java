/*
 * Full host contract for the order edit screen, combining order-flow callbacks with activity and
 * view access. Components read the account, record, rules and side from it. They call back through
 * it to request previews, rules, clarification and settings pages, and to update panels, ads and
 * dialogs. Default methods for the underlying record, ibalgo list, strategy and parameters return
 * null or do nothing, so hosts without those features need not override them.
 */
package com.lannelor.shared.activity.orders;

import account.Account;
import account.AccountAnnotateData;

import com.lannelor.shared.md.IRecordListenable;

import control.Record;

import cqe.CqeServiceResponse;

import java.util.Collection;

import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.preview.OrderPreviewCostsFlagsHolder;

public interface IOrderEditProvider extends IBaseOrderEditProvider, IActivityAndContentViewProvider
{
	void onQuantityChanged(final Double quantityValue);
	Account selectedAccount();
	
	Record getRecord();
   IRecordListenable getRecordLisenable();
   /**
    * Returns null by default; callers must handle hosts that track no underlying record.
    */
   default IRecordListenable getUnderlyingRecordListenable()
   {
      return null;
   }

	IRecordListenable getSnapshotListenable();
	
	String orderOrigin();
	
	OrderRulesResponse orderRules();
	void requestOrderPreview();
	void requestOrderPreviewWithIbkrEuCostReport();
	void scrollToBottom();
	boolean isDataDelayed();
	boolean isClosePosition();
	boolean isOrderProcessState();
	void setFundsOnHold(final String fundsOnHold, final AccountAnnotateData accData);
	/**
	 * Takes the full account-related data, while buyingPowerAvailableFunds returns only text, so
	 * the setter and getter do not share a type.
	 */
	void setBuyingPowerAvailableFunds(final OrderAccountRelatedData orderAccountRelatedData);
	String buyingPowerAvailableFunds();
	
	void clearFailedOrderState();
	void resetSliders();
	void setMessageState(final String message);
	void cashQuantityAdShown(boolean shown);
	void sharesAdShown(boolean shown);
	
	void switchOvernightTrading(final boolean enable);
	void collapseOrderPreview();
	void resetOrderPreviewData(); 

	void requestSecondaryRules(final OrderRulesType orderRulesType);
	/**
	 * Ignores the request by default; only hosts that override it fetch ibalgo parameters for the
	 * record and strategy.
	 */
	default void requestIbalgoParameters(final Record record, final String ibalgoStrategy) 
	{
	}
	
	void openTradingSettingsActivity(boolean requestPermissions);
	void openTradingSettingsOnDecisionMakerPage();

	char side();
	boolean isCloseSide();
	void showMidPriceHelpDialog();
	boolean cashQuantityAdShown();
	boolean sharesAdShown();
	void updateFractionsAd();
	boolean isOvernight();
	void showFracSharesHelp();
	boolean allowOvernightTradingSwitch();

	boolean hasChildOrders();
	
	/**
	 * Together with ibalgoStrategy, defaults to null, so a host without ibalgo support returns
	 * neither a list nor a strategy.
	 */
	default Collection ibalgoList()
	{
	    return null;
	}
	
	default String ibalgoStrategy()
	{
	    return null;
	}
	
	void requestClarification();
	void onAccountsListChanged();
	void updatePositionForAccount(final String accountKey);
	void updateSnapshotButton();
	void updateMarketValueForAccount(final String accountKey);
	void invokeMidPriceHelpDialog();
	void setPricePanelVisibility(final boolean visible);
	void showPresetInfo();
	void showHSBCOrderDisclaimer(final CqeServiceResponse response);
	void checkButtons();
	void syncPageConfigMenu();
	void showManualOrderTimeWarningDialog(final Account account);
	BaseOrderEditFragment.EUCostsDownloadManagerMediator downloadMediator();
	OrderPreviewCostsFlagsHolder costsReportStatsHolder();
	
	/**
	 * Re-declared from IActivityAndContentViewProvider with the same signature, leaving the
	 * contract unchanged.
	 */
	@Override
	void notifyAccountChanged(final Account account);
}
