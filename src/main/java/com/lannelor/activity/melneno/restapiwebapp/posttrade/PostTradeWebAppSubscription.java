/*
 * Data side of the post-trade web app. It is dropped on disconnect and builds POST_TRADE URL logic
 * around the init data, whose conid it returns, or null when there is no holder.
 */
package com.lannelor.activity.melneno.restapiwebapp.posttrade;

import androidx.annotation.NonNull;

import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

import melneno.RestWebAppType;

public class PostTradeWebAppSubscription
    extends RestWebAppSubscription
{
    public PostTradeWebAppSubscription(BaseSubscription.SubscriptionKey subscriptionKey, RestWebAppDataHolder initData)
    {
        super(subscriptionKey, initData);
    }

    @NonNull
    @Override
    public BaseSubscription.SurvivalLevel survivalLevel()
    {
        // With this level the subscription is unsubscribed when the connection drops rather than
        // being kept alive.
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public RestWebAppUrlLogic newLogicInstance()
    {
        return new UrlLogic(webAppInitData());
    }

    /**
     * An inner, non-static class, so its constructor can pass the enclosing subscription as the
     * provider; each UrlLogic is therefore tied to the subscription that created it.
     */
    public class UrlLogic extends CombinatorLinkRequesterURLLogic
    {
        public UrlLogic(RestWebAppDataHolder initData)
        {
            super(PostTradeWebAppSubscription.this, RestWebAppType.POST_TRADE, initData);
        }

        @Override
        public Integer conid()
        {
            if (m_webAppInitData != null)
            {
                return m_webAppInitData.conid();
            }
            return null;
        }
    }
}
