/*
 * Contract for a post-trade screen host: it supplies the activity and a dismiss hook, and
 * context() defaults to that activity, with DefaultImpls giving the same lookup as a static
 * helper.
 */
package com.lannelor.impact.orders.posttrade;

import android.content.Context;

import com.lannelor.activity.base.BaseActivity;

public interface ImpactPostTradeProvider
{

    BaseActivity activity();

    void onDismiss();

    default Context context()
    {
        return activity();
    }

    abstract class DefaultImpls
    {
        public static Context context(ImpactPostTradeProvider provider)
        {
            return provider.activity();
        }
    }
}
