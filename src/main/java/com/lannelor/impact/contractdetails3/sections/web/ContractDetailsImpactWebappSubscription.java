/*
 * Impact-section subscription that reuses the shared contract-details subscription. It swaps in a
 * nested URL logic that turns the fin-lens flag on and gives one fixed account code for the
 * all-accounts case.
 */
package com.lannelor.impact.contractdetails3.sections.web;

import account.Account;

import com.lannelor.activity.contractdetails.BaseContractDetailsUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class ContractDetailsImpactWebappSubscription extends ContractDetailsWebappSubscription {
    public ContractDetailsImpactWebappSubscription(BaseSubscription.SubscriptionKey p_subscriptionKey, RestWebAppDataHolder p_initData) {
        super(p_subscriptionKey, p_initData);
    }

    @Override
    public RestWebAppUrlLogic newLogicInstance() {
        return new ContractDetailsImpactLensLogic(m_webAppInitData, this);
    }

    /**
     * Contract-details URL logic whose only changes are the two overrides below; everything else
     * comes from BaseContractDetailsUrlLogic.
     */
    public static class ContractDetailsImpactLensLogic extends BaseContractDetailsUrlLogic {
        public ContractDetailsImpactLensLogic(RestWebAppDataHolder p_webAppDataHolder, RestWebAppUrlLogic.IRestWebappProvider p_provider) {
            super(p_webAppDataHolder, p_provider);
        }

        @Override
        public boolean addShowFinLens() {
            return true;
        }

        @Override
        public String accountCodeForAllAccounts(Account p_account) {
            // Every account gets the same literal here, because the argument is never read.
            return "unsupported";
        }
    }
}
