/*
 * Subscription behind the portfolio web fragment. It builds its web-app URL from the portfolio
 * relative path and holds a one-shot flag for refreshes missed while the fragment was hidden.
 */
package com.lannelor.activity.portfolio;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

import java.util.concurrent.atomic.AtomicBoolean;

public class PortfolioWebFragmentSubscription extends RestWebAppSubscription {

    public final AtomicBoolean m_refreshEventMissed = new AtomicBoolean(false);

    public PortfolioWebFragmentSubscription( final BaseSubscription.SubscriptionKey key,
            RestWebAppDataHolder data) {
        super(key, data.relUrl("portfolio"));
    }

    public boolean getRefreshEventMissed() {
        // getAndSet clears the flag as it is read, so each missed refresh is reported to only one
        // caller.
        return m_refreshEventMissed.getAndSet(false);
    }

    public void setRefreshEventMissed() {
        m_refreshEventMissed.set(true);
    }

    @Override
    public void onUnsubscribe() {
        // Page-finished handling with a null argument runs before the base unsubscribe.
        onPageFinished(null);
        super.onUnsubscribe();
    }

    @Override public RestWebAppUrlLogic newLogicInstance() {
        return new ImpLensWebAppUrlLogic(this, getOrCreateWebAppInitData());
    }

}
