/*
 * Config row that inflates the basic_display_mode layout and reports config id 118; both values
 * are constants, so every instance gives the same pair.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import f6.LayoutIds;

import o6.ConfigRelativeLayout;

public class BasicDisplayModeItemRelativeLayout extends ConfigRelativeLayout
{
    public BasicDisplayModeItemRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public int resourceId()
    {
        return LayoutIds.basic_display_mode;
    }

    @Override public int configId()
    {
        return 118;
    }
}
