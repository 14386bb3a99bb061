/*
 * Webapp section for contract news, requesting only the NEWS market data field. canBeVisible
 * allows it for any known security type that is neither derived nor OTHER; for the rest it
 * requires the record to carry a news key. Each record update goes through the base rendering and
 * then, while the subscription has no news id, sets one from the record's news key.
 */
package com.lannelor.impact.contractdetails3;

import account.AccountEvent;

import contract.NewsId;
import contract.SecType;

import utils.StringUtils;

import webapp.SubscriptionCallback;

import core.MarketDataRecord;

import mktdata.MarketDataField;
import mktdata.MarketDataFlags;

import subscription.Subscription.SubscriptionKey;

public class ContractDetailsNewsWebAppFragment extends ContractDetailsWebappFragment<NewsWebappSubscription> {

    private static final MarketDataFlags MKT_FLAGS = new MarketDataFlags(MarketDataField.NEWS);

    @Override
    public boolean canBeVisible() {
        MarketDataRecord record = record();
        // Example: a derived type with an empty news key returns false, while the same type with a
        // news key returns true; an UNKNOWN type or a missing record always returns false.
        if (record == null) {
            return false;
        }

        SecType secType = SecType.of(record.getSecTypeCode());
        if (secType == SecType.UNKNOWN) {
            return false;
        }

        if (!secType.isDerived() && secType != SecType.OTHER) {
            return true;
        }

        return StringUtils.hasText(record.getNewsKey());
    }

    @Override
    public MarketDataFlags mktDataFlags() {
        return MKT_FLAGS;
    }

    @Override
    public void onAccountChanged(AccountEvent event) {
        NewsWebappSubscription subscription = getSubscription();
        subscription.resubscribe();
    }

    @Override
    public void updateUiFromRecord(MarketDataRecord record) {
        super.updateUiFromRecord(record);

        NewsWebappSubscription subscription = getOrCreateSubscription();
        String newsKey = record.getNewsKey();
        // Sets the news id only while it is still null, so a later record with a different key
        // does not replace it.
        if (subscription.getNewsId() == null && StringUtils.hasText(newsKey)) {
            subscription.setNewsId(new NewsId(newsKey).value());
        }
    }

    @Override
    public NewsWebappSubscription newSubscriptionInstance(SubscriptionKey key, SubscriptionCallback callback) {
        return new NewsWebappSubscription(key, callback);
    }

    @Override
    public String loggerName() {
        return "ContractDetailsNewsWebAppFragment";
    }
}
