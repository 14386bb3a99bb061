/*
 * Config row that inflates the show_fx_precision layout and reports config id 75; both values are
 * constants, so every instance gives the same pair.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import f6.LayoutIds;

import o6.ConfigRelativeLayout;

public class ShowFxPrecisionRelativeLayout extends ConfigRelativeLayout
{
    public ShowFxPrecisionRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public int resourceId()
    {
        return LayoutIds.show_fx_precision;
    }

    @Override public int configId()
    {
        return 75;
    }
}
