/*
 * Specializes the generic REST web-app section for the news section of a contract details screen.
 * The wrapper creates a news subscription, and the subscription creates news URL logic. That logic
 * overrides only the from value and the addFrom flag, leaving everything else to the inherited
 * classes.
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

/**
 * News section of CD
 */
public class NewsWebAppCdSectionWrapper extends RestWebAppSectionWrapper{

    public NewsWebAppCdSectionWrapper(CdSectionWrapperId id, ViewGroup sectionView,  ICdSectionHelper sectionHelper, ContractInfo ci, int visibility) {
        super(id,sectionView,sectionHelper,ci,visibility);
    }

    /**
     * Called by the base wrapper. The narrower return type keeps the news-specific subscription
     * type visible to callers.
     */
    @Override
    public NewsWebAppSectionSubscription createSubscription(CdSectionWrapperId id, boolean live, Record record) {
        return new NewsWebAppSectionSubscription(id, live,record );
    }

    public static class NewsWebAppSectionSubscription extends RestWebAppSectionSubscription{

        public NewsWebAppSectionSubscription(CdSectionWrapperId id, boolean live, Record record) {
            super(id, live, record);
        }


        @Override
        public RestWebAppSectionURLLogic createUrlLogic( RestWebAppDataHolder webAppDataHolder) {
            // The subscription itself is passed in as the IRestWebappProvider for the URL logic.
            return new NewsWebAppSectionUrlLogic(webAppDataHolder, this);
        }


        @Override
        public String loggerName() { return "NewsWebAppSectionSubscription"; }

        public class NewsWebAppSectionUrlLogic extends RestWebAppSectionURLLogic{


            public NewsWebAppSectionUrlLogic(RestWebAppDataHolder webAppDataHolder, RestWebAppUrlLogic.IRestWebappProvider restWebappProvider) { super(webAppDataHolder,restWebappProvider); }

            /**
             * Returns the fixed value "CD" for this section; addFrom below returns true, so both
             * overrides are in effect for the inherited URL logic.
             */
            @Override
            public String from(){
                return "CD";
            }

            @Override
            public boolean addFrom(){ return true;}
        }

    }

}
