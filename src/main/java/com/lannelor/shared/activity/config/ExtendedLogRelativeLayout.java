/*
 * Config row that inflates the extended_log layout and reports config id 111; both values are
 * constants, so every instance gives the same pair.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import f6.LayoutIds;

import o6.ConfigRelativeLayout;

public class ExtendedLogRelativeLayout extends ConfigRelativeLayout
{
    public ExtendedLogRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public int resourceId()
    {
        return LayoutIds.extended_log;
    }

    @Override public int configId()
    {
        return 111;
    }
}
