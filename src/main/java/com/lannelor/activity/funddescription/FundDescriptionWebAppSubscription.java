/*
 * Web app subscription for the fund description section, keyed by the same FUND section id as the
 * wrapper. It loads mfunds.html as the MFUNDS screen and handshakes with a payload built from the
 * current conidEx.
 */
package com.lannelor.activity.funddescription;

import com.lannelor.activity.melneno.section.SectionWebAppSubscription;
import com.lannelor.shared.persistent.CdSectionWrapperId;

import melneno.WebDrivenCommand;
import melneno.WebDrivenHandshakePayload;

public class FundDescriptionWebAppSubscription extends SectionWebAppSubscription {
    public FundDescriptionWebAppSubscription() {
        super( CdSectionWrapperId.FUND.id() );
    }

    /**
     * A new payload is built on each call, so it reflects whatever conidEx() returns at that
     * moment.
     */
    @Override public WebDrivenHandshakePayload handshakePayload() {
        return new FundDescriptionHandshakePayload( conidEx() );
    }
    
    @Override public WebDrivenCommand.Type screenType() {
        return WebDrivenCommand.Type.MFUNDS;
    }
    
    @Override public String fileName() {
        return "mfunds.html";
    }
}
