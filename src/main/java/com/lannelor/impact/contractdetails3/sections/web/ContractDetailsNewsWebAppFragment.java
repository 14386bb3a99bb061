/*
 * Contract-details section fragment for the news web app. It reads the ultimate underlying conid
 * from records and hides itself while a derivative or combo lacks one. It passes the first
 * underlying conid it sees to the news subscription, so the news page targets the underlying
 * rather than the derivative.
 */
package com.lannelor.impact.contractdetails3.sections.web;

import account.Account;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public class ContractDetailsNewsWebAppFragment extends ContractDetailsWebappFragment<ContractDetailsNewsWebappSubscription> {

    @Override
    public ContractDetailsNewsWebappSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey p_subscriptionKey, RestWebAppDataHolder p_initData) {
        // A null holder would fail in the news subscription constructor, which calls relUrl on it,
        // so an empty holder is supplied instead.
        if (p_initData == null) {
            p_initData = new RestWebAppDataHolder();
        }
        return new ContractDetailsNewsWebappSubscription(p_subscriptionKey, p_initData);
    }

    @Override
    public void onAccountChanged(Account p_new) {
        ContractDetailsNewsWebappSubscription newsSubscription = getSubscription();
        if (newsSubscription == null) {
            logger().err(".onAccountChanged webapp will not reloaded. Subscription was not found");
        } else {
            newsSubscription.resubscribe();
        }
    }

    @Override
    public boolean canBeVisible() {
        Record record = record();
        if (record == null) {
            return false;
        }
        // Example: for a type whose hasUnderlying is true, or BAG, the section stays hidden until
        // the record carries an ultimate underlying conid. Any other known type is visible at
        // once, and UNKNOWN never is.
        SecType secType = SecType.get(record.secType());
        if (secType == SecType.UNKNOWN) {
            return false;
        } else if (secType.hasUnderlying() || secType == SecType.BAG) {
            return BaseUtils.isNotNull(record.ultimateUnderlyingConid());
        } else {
            return true;
        }
    }

    @Override
    public void updateUiFromRecord(Record p_record) {
        super.updateUiFromRecord(p_record);
        // Creates the subscription if needed. The underlying conid is set only while it is still
        // null, so the first non-null value sticks and later records cannot change it.
        ContractDetailsNewsWebappSubscription newsSubscription = getOrCreateSubscription();
        String ultimateUnderlyingConid = p_record.ultimateUnderlyingConid();
        if (newsSubscription.underLyingConid() == null && BaseUtils.isNotNull(ultimateUnderlyingConid)) {
            newsSubscription.underLyingConid(new ConidEx(ultimateUnderlyingConid).conid());
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsNewsWebAppFragment";
    }

    /**
     * The single market-data field this fragment reads from records, used by canBeVisible and
     * updateUiFromRecord.
     */
    private static final FlagsHolder MKT_FLAGS = new FlagsHolder(MktDataField.ULTIMATE_UNDERLYING_CONID);

    @Override
    public FlagsHolder mktDataFlags() {
        return MKT_FLAGS;
    }
}
