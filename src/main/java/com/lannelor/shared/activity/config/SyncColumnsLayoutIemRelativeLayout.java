/*
 * Config row that inflates the sync_columns_layout layout and reports config id 80; both values
 * are constants, so every instance gives the same pair.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import f6.LayoutIds;

import o6.ConfigRelativeLayout;

public class SyncColumnsLayoutIemRelativeLayout extends ConfigRelativeLayout
{
    public SyncColumnsLayoutIemRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public int resourceId()
    {
        return LayoutIds.sync_columns_layout;
    }

    @Override public int configId()
    {
        return 80;
    }
}
