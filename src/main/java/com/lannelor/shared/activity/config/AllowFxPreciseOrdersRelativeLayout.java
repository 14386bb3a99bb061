/*
 * Config row that inflates the allow_fx_precise_orders layout and reports config id 90; both
 * values are constants, so every instance gives the same pair.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import f6.LayoutIds;

import o6.ConfigRelativeLayout;

public class AllowFxPreciseOrdersRelativeLayout extends ConfigRelativeLayout
{
    public AllowFxPreciseOrdersRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public int resourceId()
    {
        return LayoutIds.allow_fx_precise_orders;
    }

    @Override public int configId()
    {
        return 90;
    }
}
