/*
 * Contract-details section that shows a fund description in a web view. It registers under the
 * FUND section id and caption, inflates R.layout.fund_description and declares the IServer web app
 * type.
 */
package com.lannelor.activity.funddescription;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lannelor.activity.contractdetails2.BaseWebViewCdSectionWrapper;
import com.lannelor.activity.contractdetails2.ICdSectionHelper;
import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.CdSectionWrapperId;

import contract.ContractInfo;

import melneno.WebAppType;

public class FundDescriptionCdSectionWrapper extends BaseWebViewCdSectionWrapper {
    @Override
    public WebAppType webAppType() {
        return WebAppType.IServer;
    }
    
    public FundDescriptionCdSectionWrapper(
        @NonNull final ViewGroup parentView,
        @NonNull final ICdSectionHelper handler,
        @NonNull final ContractInfo contractInfo
    ) {
        // Arguments follow the base constructor's order: section id, parent view, handler,
        // contract, layout, caption id.
        super(
            CdSectionWrapperId.FUND.id(),
            parentView,
            handler,
            contractInfo,
            R.layout.fund_description,
            CdSectionWrapperId.FUND.captionId()
        );
    }
}
