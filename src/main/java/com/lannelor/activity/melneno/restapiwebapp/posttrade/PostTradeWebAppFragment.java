/*
 * Fragment for the post-trade web app, using the plain RestApi type, a section layout and a
 * PostTradeWebAppSubscription. createBundle builds its arguments from a ConidEx, storing both the
 * numeric conid and its string form in one data holder under the same extra key that the option
 * analysis launch uses.
 */
package com.lannelor.activity.melneno.restapiwebapp.posttrade;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

import contract.ConidEx;

import melneno.WebAppType;

public class PostTradeWebAppFragment
    extends RestWebAppFragment<PostTradeWebAppSubscription>
{
    @NonNull
    @Override
    public WebAppType webappType()
    {
        return WebAppType.RestApi;
    }

    @NonNull
    @Override
    public String loggerName()
    {
        return "PostTradeWebAppFragment";
    }

    @Override
    public PostTradeWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder initData)
    {
        return new PostTradeWebAppSubscription(key, initData);
    }

    public static Bundle createBundle(ConidEx conidEx)
    {
        Bundle bundle = new Bundle();
        RestWebAppDataHolder webAppInitData = new RestWebAppDataHolder();
        // Both the conid and the full ConidEx string are stored, although the URL logic in
        // PostTradeWebAppSubscription reads only the conid.
        webAppInitData.conid(conidEx.conid());
        webAppInitData.conidExStr(conidEx.toString());
        bundle.putParcelable("com.lannelor.activity.webapp.url.data", webAppInitData);
        return bundle;
    }

    @Override
    public int getWebDrivenLayout()
    {
        // Selects the section layout for the web-driven content.
        return R.layout.web_driven_layout_section;
    }
}
