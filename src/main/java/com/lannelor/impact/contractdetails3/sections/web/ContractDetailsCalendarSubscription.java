/*
 * Calendar-section subscription that differs from the shared contract-details subscription only in
 * building its URL with CalendarURLLogic.
 */
package com.lannelor.impact.contractdetails3.sections.web;

import com.lannelor.activity.contractdetails.CalendarURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class ContractDetailsCalendarSubscription extends ContractDetailsWebappSubscription {
    public ContractDetailsCalendarSubscription(BaseSubscription.SubscriptionKey p_subscriptionKey, RestWebAppDataHolder p_initData) {
        super(p_subscriptionKey, p_initData);
    }

    @Override
    public RestWebAppUrlLogic newLogicInstance() {
        // Passes the section's init data, plus this subscription as the provider the logic reads
        // from.
        return new CalendarURLLogic(m_webAppInitData, this);
    }
}
