/*
 * Declares the performance-details contract section as a web-view section. It passes the section's
 * id, its caption and the performance_details layout to the base wrapper, and selects the IServer
 * web app type.
 */
package com.lannelor.activity.performancedetails;

import android.view.ViewGroup;

import com.lannelor.activity.contractdetails2.BaseWebViewCdSectionWrapper;
import com.lannelor.activity.contractdetails2.ICdSectionHelper;
import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.CdSectionWrapperId;

import contract.ContractInfo;

import melneno.WebAppType;

public class PerformanceDetailsCdSectionWrapper extends BaseWebViewCdSectionWrapper {

    @Override
    public WebAppType webAppType() {
        return WebAppType.IServer;
    }

    public PerformanceDetailsCdSectionWrapper(ViewGroup parent, ICdSectionHelper helper, ContractInfo contract) {
        super(CdSectionWrapperId.PERFORMANCE_DETAILS.id(), parent, helper, contract,
                R.layout.performance_details, CdSectionWrapperId.PERFORMANCE_DETAILS.captionId());
    }
}
