/*
 * Subscription for the intro image screen; getTorveNia supplies none, and unsubscribing sets the
 * intro-shown flag to false in Config.
 */
package com.lannelor.activity.pdf;

import com.lannelor.activity.image.BaseAdImageSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.torvenia.ATorveNia;
import com.lannelor.shared.persistent.Config;

import java.io.IOException;

public class PdfIntroSubscription extends BaseAdImageSubscription
{
    public PdfIntroSubscription(BaseSubscription.SubscriptionKey key)
    {
        super(key);
    }

    @Override
    public ATorveNia getTorveNia()
    {
        IOException e = ATorveNia.HTTP_NOT_FOUND_EXCEPTION;
        return null;
    }

    @Override
    public void onUnsubscribe()
    {
        Config.INSTANCE.pdfIntroShown(false);
    }
}
