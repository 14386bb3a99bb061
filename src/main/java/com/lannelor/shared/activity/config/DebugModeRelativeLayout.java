/*
 * Config row that inflates the debug_mode layout and reports config id 112; both values are
 * constants, so every instance gives the same pair.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import f6.LayoutIds;

import o6.ConfigRelativeLayout;

public class DebugModeRelativeLayout extends ConfigRelativeLayout
{
    public DebugModeRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public int resourceId()
    {
        return LayoutIds.debug_mode;
    }

    @Override public int configId()
    {
        return 112;
    }
}
