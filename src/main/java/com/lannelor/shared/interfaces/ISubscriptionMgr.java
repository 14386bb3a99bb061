/*
 * Keeps subscriptions addressed by BaseSubscription.SubscriptionKey. Callers store a subscription
 * with setSubscription, fetch it by key, and remove it either by key or by the subscription
 * instance. Typed accessors return specific subscription kinds, and unsubscribeAll ends every
 * subscription at once.
 */
package com.lannelor.shared.interfaces;

import com.lannelor.shared.activity.alerts.IAlertsSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.combo.IOptionChainSubscription;
import com.lannelor.shared.activity.quotes.IQuotesSubscription;
import com.lannelor.shared.activity.scanners.IScannerQuoteSubscription;
import com.lannelor.shared.activity.scanners.IScannersListSubscription;
import com.lannelor.shared.activity.selectcontract.IQueryContractSubscription;

public interface ISubscriptionMgr {
    void unsubscribeAll();

    BaseSubscription.SubscriptionKey aboutSubscriptionKey();

    void setSubscription(BaseSubscription subscription);

    void resubscribeAllFxCharts();

    BaseSubscription getSubscriptionByKey(BaseSubscription.SubscriptionKey subscription);

    /**
     * Removal has two overloads, by key or by object, so a caller holding only a key does not need
     * to fetch the subscription first.
     */
    void removeSubscription(BaseSubscription.SubscriptionKey subscription);

    void removeSubscription(BaseSubscription subscription);

    IOptionChainSubscription optionChainSubscription();

    IQuotesSubscription quotesSubscription();

    IScannersListSubscription scannersListSubscription();

    /**
     * The only typed accessor that takes an argument, so query-contract subscriptions are looked
     * up per integer id.
     */
    IQueryContractSubscription queryContractSubscription(int id);

    IScannerQuoteSubscription scannerQuoteSubscription();

    boolean portfolioSubscriptionPresent();

    IAlertsSubscription alertsSubscription();
}
