/*
 * Shared subscription for contract-details web-app sections, built on the lens web-app
 * subscription. It builds its URL with BaseContractDetailsUrlLogic unless a subclass swaps the
 * logic. It holds back subscribing while its fragment is absent or hidden. It also opens a
 * separate fundamentals activity for the section's more URL, using the section data, the conid
 * from its init data and the fragment's current record.
 */
package com.lannelor.impact.contractdetails3.sections.web;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails.BaseContractDetailsUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.lens.LensWebAppCommonSubscription;
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionData;
import com.lannelor.impact.contractdetails3.sections.IContractDetailsFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.web.RestWebAppDataHolder;

import contract.ConidEx;

import control.Record;

public class ContractDetailsWebappSubscription extends LensWebAppCommonSubscription {

    public ContractDetailsWebappSubscription(BaseSubscription.SubscriptionKey p_subscriptionKey, RestWebAppDataHolder p_initData) {
        super(p_subscriptionKey, p_initData);
    }

    @Override
    public RestWebAppUrlLogic newLogicInstance() {
        return new BaseContractDetailsUrlLogic(m_webAppInitData, this);
    }

    @Override
    public boolean isReadyToSubscribe() {
        // Ready only when the superclass agrees and a fragment is attached and not hidden. With no
        // fragment the answer is false, so hidden sections do not load.
        if (!super.isReadyToSubscribe()) {
            return false;
        }

        IBaseFragment baseFragment = fragment();
        if (baseFragment != null) {
            return !baseFragment.getFragment().isHidden();
        }
        return false;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsWebappSubscription";
    }

    /**
     * Returns silently when there is no fragment or safe activity, or when the fragment is not a
     * contract-details fragment; the later failures are logged.
     */
    public void openMoreUrl(String p_originalTitle) {
        IBaseFragment baseFragment = fragment();
        if (baseFragment != null) {
            Activity activity = baseFragment.getActivityIfSafe();
            if (baseFragment instanceof IContractDetailsFragment && activity != null) {
                IContractDetailsFragment contractDetailsFragment = (IContractDetailsFragment) baseFragment;
                ContractDetails3SectionData sectionD = contractDetailsFragment.sectionData();
                if (sectionD != null) {
                    RestWebAppDataHolder webAppInitData = m_webAppInitData;
                    if (webAppInitData != null) {
                        // The conid comes from the init data's conid string, not from the record.
                        Integer conid = new ConidEx(webAppInitData.conidExStr()).conid();
                        String moreUrl = sectionD.moreURL();
                        logger().log(String.format(".openMoreUrl %s (%s)", moreUrl, conid));

                        // The record may not have arrived yet; in that case the section filter and
                        // the ineligibility reasons are passed as null.
                        Record record = ((IContractDetailsFragment)baseFragment).record();
                        String sectionsFilter = null;
                        String[] reasons = null;
                        if (record != null) {
                            sectionsFilter = record.availableCDSectionsAsString();
                            reasons = record.tradingIneligibilityReasons();
                        }

                        // The original title is the container title passed in by the link click,
                        // and the from value is the same CD literal the news URL logic uses.
                        Intent intent = SharedFactory.getFundamentalsHelper().getActivityStartIntent(activity, moreUrl, conid, sectionsFilter, reasons, p_originalTitle, "CD", null);
                        if (intent != null) {
                            // Started for a result under the FUNDAMENTALS request code, so the
                            // result returns to this activity tagged with that code.
                            activity.startActivityForResult(intent, ActivityRequestCodes.FUNDAMENTALS);
                        } else {
                            logger().err(".openMoreUrl can't open new container for webapp. FUNDAMENTALS webapp descriptor is missing.");
                        }
                        return;
                    } else {
                        logger().err(".openMoreUrl can't open new container for webapp. Init data is null");
                    }
                } else {
                    logger().err(".openMoreUrl can't open new container for webapp. Descriptor is null");
                }
            }
        }
    }
}
