/*
 * Config row that inflates the inverted_tick_colors layout and reports config id 149; both values
 * are constants, so every instance gives the same pair.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import f6.LayoutIds;

import o6.ConfigRelativeLayout;

public class InvertedTickColorsRelativeLayout extends ConfigRelativeLayout
{
    public InvertedTickColorsRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public int resourceId()
    {
        return LayoutIds.inverted_tick_colors;
    }

    @Override public int configId()
    {
        return 149;
    }
}
