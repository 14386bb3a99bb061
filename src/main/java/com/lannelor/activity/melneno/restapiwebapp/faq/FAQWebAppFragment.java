/*
 * Configures the FAQ web fragment: it loads as a REST app with SSO, back presses go to native
 * navigation, and a nav menu click closes it. Its subscription is an FAQWebAppSubscription, which
 * builds the FAQ URL query.
 */
package com.lannelor.activity.melneno.restapiwebapp.faq;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.web.RestWebAppDataHolder;

import melneno.WebAppType;

/**
 * Fragment showing the FAQ web app.
 */
public class FAQWebAppFragment extends RestWebAppFragment<FAQWebAppSubscription>
        implements IPageConfigurable
{
    @Override
    public WebAppType webappType()
    {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp()
    {
        return BackPressAction.NATIVE_BACK;
    }

    @Override
    public FAQWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key,
                                                         RestWebAppDataHolder initData)
    {
        // Each call makes a new subscription with the given key and init data; the URL query is
        // prepared later when its logic is created.
        return new FAQWebAppSubscription(key, initData);
    }

    @Override
    public boolean closeOnNavMenuClick()
    {
        return true;
    }

    @Override
    public String loggerName()
    {
        return "FAQWebAppFragment";
    }
}
