/*
 * Shows a calendar as a REST web app section inside contract details. The wrapper only swaps in
 * its own subscription type through createSubscription. That subscription builds URL logic that
 * composes the base URL from the SSO data, appends the showbuttons parameter with value true, and
 * overrides addAccount to return true. Loading, subscription lifecycle and layout handling come
 * from RestWebAppSectionWrapper and RestWebAppSectionSubscription.
 */
package com.lannelor.activity.contractdetails2;

import android.view.ViewGroup;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSectionWrapper;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.web.RestWebAppDataHolder;

import contract.ContractInfo;

import control.Record;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseUrlLogic;

public class CalendarWebAppCdSectionWrapper extends RestWebAppSectionWrapper {

    public static class CalendarWebAppCdSectionSubscription extends RestWebAppSectionSubscription {
        /**
         * Parameter name that composeURL adds to every calendar URL.
         */
        public static String SHOW_BUTTONS_PARAM = "showbuttons";

        public CalendarWebAppCdSectionSubscription(CdSectionWrapperId groupId, boolean isExpanded, Record record) {
            super(groupId, isExpanded, record);
        }

        @Override
        public String loggerName() {
            return "CalendarWebAppCdSectionSubscription";
        }

        @Override
        public RestWebAppSectionURLLogic createUrlLogic(RestWebAppDataHolder dh) {
            return new RestWebAppSectionURLLogic(dh, this) {
                @Override
                public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoResponseParamsHolder ssoData) throws RestWebAppUrlLogic.URLComposeException {
                    // The base URL is composed first, and a URLComposeException from it propagates
                    // unchanged; the showbuttons parameter is only appended after the base
                    // parameters.
                    StringBuilder retVal = super.composeURL(ssoData);
                    BaseUrlLogic.appendParam(retVal, SHOW_BUTTONS_PARAM, true);
                    return retVal;
                }

                @Override
                public boolean addAccount(){
                    return true;
                }
            };
        }
    }

    public CalendarWebAppCdSectionWrapper(CdSectionWrapperId groupId, ViewGroup containerView, ICdSectionHelper helper, ContractInfo ci, int layoutId) {
        super(groupId, containerView, helper, ci, layoutId);
    }

    @Override
    public CalendarWebAppCdSectionSubscription createSubscription(CdSectionWrapperId groupId, boolean isExpanded, Record record) {
        // The base wrapper obtains its subscription through this factory, which is how the
        // calendar URL logic gets used; groupId, expansion state and record are passed through
        // unchanged.
        return new CalendarWebAppCdSectionSubscription(groupId, isExpanded, record);
    }
}
