/*
 * Serves as the base fragment for trade lists: it opens trade details, exposes the subscription's
 * symbol filter, and adds a tax lot configuration action. openTradeDetails packs a row's execution
 * id, trade time, security type, liquidation flag and display strings into the extras that the
 * trade details activity reads. The tax optimizer entry is offered only when
 * taxOptimizerWebAppAllowed passes. Its action builds a start intent either for the contract named
 * in the fragment arguments or for a contract query. The filter methods go through
 * getOrCreateSubscription, so they create the subscription if none exists yet.
 */
package com.lannelor.activity.trades;

import amc.datamodel.orders.SymbolFilter;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.liveorders.OrdersTradesBaseSubscription;
import com.lannelor.activity.liveorders.OrdersTradesUtils;
import com.lannelor.handydsa.R;
import com.lannelor.impact.transactionhistory.ImpactTradeDetailsActivity;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;

import contract.ConidEx;
import contract.ContractDetails;
import contract.ContractInfo;
import contract.SecType;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.List;

import trades.Trade;

public abstract class BaseTradesFragment<T extends OrdersTradesBaseSubscription> extends BaseFragment<T> implements IPageConfigurable {

    public void openTradeDetails(TradesTableRow row) {
        final SecType secType = row.secType();
        // For bonds, both info and symbol use the trade's second contract description; other
        // security types use the row's own values.
        final boolean isBond = SecType.isBond(secType);

        final Trade trade = row.trade();
        // The details screen class depends on the build: impact builds open
        // ImpactTradeDetailsActivity and other builds open TradeDetailsActivity, both with the
        // same extras.
        final Intent intent = new Intent(getActivity(), AllowedFeatures.impactBuild() ? ImpactTradeDetailsActivity.class : TradeDetailsActivity.class);
        intent.putExtra("com.lannelor.trade.execId", row.execId());
        final String infoValue = isBond ? trade.contractDescription2() : row.getInfo();
        final String symbolValue = isBond ? trade.contractDescription2() : row.getSymbol();
        intent.putExtra("com.lannelor.trade.info", infoValue);
        intent.putExtra("com.lannelor.trade.symbol", symbolValue);
        intent.putExtra("com.lannelor.trade.time", trade.tradeTime());
        intent.putExtra("com.lannelor.activity.secType", secType.toString());
        intent.putExtra("com.lannelor.trade.liquidation", row.liquidationTrade());

        startActivity(intent);
    }
    
    public abstract void filterChanged();

    public abstract void onEnterParameterizedQueryContractSearch();

    public abstract void onExitFromParameterizedQueryContractSearch();

    public abstract void resetFilter();

    @Override
    public boolean configItemsPresent() {
        // The menu counts as having items when the default check passes or when configItemsList
        // will add the tax optimizer action.
        return IPageConfigurable.super.configItemsPresent() || taxOptimizerWebAppAllowed();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        final List<PageConfigContext> items = new ArrayList<>();

        if (taxOptimizerWebAppAllowed()) {
            // The host activity is resolved when the action runs, not when the menu is built; a
            // missing activity or missing arguments logs an error and starts nothing.
            final Runnable taxOptimizerAction = () -> {
                final Activity taxOptWebAppActivity = getActivity();
                if (taxOptWebAppActivity != null) {
                    if (isSearchByConIdEx()) {
                        final BaseBundle args = getArguments();
                        if (args != null) {
                            final String conidEx = args.getString("com.lannelor.activity.conidExchange");
                            // Both branches below use the conid parsed from the conid-exchange
                            // argument; they differ only in where the symbol and company name come
                            // from.
                            final int conid = ConidEx.parseConid(conidEx);

                            final ContractSelectedParcelable contractSelectedParcelable = ContractSelectedParcelable.getFromIntent(taxOptWebAppActivity.getIntent());
                            Intent toTaxOpt;
                            // When the host intent carries a selected contract, the symbol comes
                            // from its ContractInfo and the company name from the record's
                            // contract details, if any. Otherwise the underlying and company name
                            // come from the record for the conid-exchange string.
                            if (contractSelectedParcelable != null) {
                                final ContractInfo contractInfo = contractSelectedParcelable.contractInfo();
                                final AbstractRecord abstractRecord = Control.instance().getRecord(contractInfo);
                                final ContractDetails contractDetails = abstractRecord.contractDetails();
                                toTaxOpt = SharedFactory.getTaxOptimizerHelper().getStartIntent(
                                        taxOptWebAppActivity,
                                        conid,
                                        contractInfo.symbol(),
                                        contractDetails != null ? contractDetails.companyName() : null,
                                        null,
                                        null
                                );
                            } else {
                                final AbstractRecord contractRecord = Control.instance().getRecord(conidEx);
                                toTaxOpt = SharedFactory.getTaxOptimizerHelper().getStartIntent(
                                        taxOptWebAppActivity,
                                        conid,
                                        contractRecord.underlying(),
                                        contractRecord.companyName(),
                                        null,
                                        null
                                );
                            }
                            // Started in read-write mode through the read-only/read-write switch
                            // logic.
                            roRwSwitchLogic().startActivityRwMode(toTaxOpt);
                        } else {
                            logger().err(".configItemsList Can't open TAX optimizer webapp due arguments missed");
                        }
                    } else {
                        // When the search is not by conid-exchange, the tax optimizer opens on its
                        // contract query intent.
                        roRwSwitchLogic().startActivityRwMode(SharedFactory.getTaxOptimizerHelper().getIntentForQueryContract(taxOptWebAppActivity));
                    }
                } else {
                    logger().err(".configItemsList Can't open TAX optimizer webapp due can't get activity to start");
                }
            };
            items.add(new PageConfigContext(
                    L.getString(R.string.CHANGE_TAX_LOTS),
                    PageConfigContext.PageConfigType.ACTION,
                    taxOptimizerAction,
                    null,
                    "WebTaxOptimizer"
            ));
        }

        return items;
    }

    private boolean isSearchByConIdEx() {
        return OrdersTradesUtils.isSearchByConIdEx(getArguments());
    }
    
    /**
     * True when this fragment or its parent was opened for a symbol search, or when this fragment
     * was opened for a conid-exchange search.
     */
    private boolean isInSearchByConIdExOrSearchByExactSymbolMode() {
        final Fragment parentFragment = getParentFragment();
        return OrdersTradesUtils.isSearchBySymbol(getArguments())
                || ((parentFragment != null) && (OrdersTradesUtils.isSearchBySymbol(parentFragment.getArguments())))
                || OrdersTradesUtils.isSearchByConIdEx(getArguments());
    }

    /**
     * The feature flag gates everything. With no arguments, or with a search that is not by
     * conid-exchange, the action is allowed; for a conid-exchange search the security type must be
     * in the supported list.
     */
    public boolean taxOptimizerWebAppAllowed() {
        if (!Control.instance().allowedFeatures().allowWebTaxOpt()) {
            return false;
        }

        final BaseBundle args = getArguments();
        if (args == null) {
            return true;
        }
        if (isSearchByConIdEx()) {
            final List<SecType> supportedSecTypes = SecType.taxOptimizerSupportedSecTypes();
            SecType secType = SecType.get(args.getString("com.lannelor.activity.secType"));
            // An unknown secType argument is resolved from the contract record for the
            // conid-exchange, so a missing argument can still give a usable type.
            if (secType == SecType.UNKNOWN) {
                final String conidEx = args.getString("com.lannelor.activity.conidExchange");
                final ConidEx localCon = new ConidEx(conidEx);
                final AbstractRecord contractRecord = Control.instance().recordManager().getRecord(localCon, null, null);
                secType = SecType.get(contractRecord.secType());
            }

            return supportedSecTypes.contains(secType);
        } else {
            return true;
        }
    }

    public SymbolFilter filter() {
        return getOrCreateSubscription().filter();
    }

    public boolean filter(SymbolFilter filter, boolean filterChanged) {
        return getOrCreateSubscription().setFilter(filter, filterChanged);
    }

    public void resubscribe() {
        getOrCreateSubscription().resubscribe();
    }
}
