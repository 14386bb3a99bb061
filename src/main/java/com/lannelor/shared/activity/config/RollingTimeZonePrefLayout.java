/*
 * Config row that inflates the rolling_time_zone layout and reports config id 114; both values are
 * constants, so every instance gives the same pair.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import f6.LayoutIds;

import o6.ConfigRelativeLayout;

public class RollingTimeZonePrefLayout  extends ConfigRelativeLayout
{
    public RollingTimeZonePrefLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public int resourceId()
    {
        return LayoutIds.rolling_time_zone;
    }

    @Override public int configId()
    {
        return 114;
    }
}
