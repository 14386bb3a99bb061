/*
 * Config row that reports config id 129 and gets its layout id from ReconnectSettings on each
 * resourceId call, where the other config rows return a constant.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import f6.ViewIds;

import n7.ReconnectSettings;

import o6.ConfigRelativeLayout;

public class ReconnectItemRelativeLayout extends ConfigRelativeLayout
{
    public ReconnectItemRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public int resourceId()
    {
        return ReconnectSettings.reconnectItemResId();
    }

    @Override public void onFinishInflate()
    {
        // After the base inflation, the reconnect icon is made non-clickable. The layout must
        // contain an ImageView with that id, because a missing view or a view of another type
        // throws here.
        super.onFinishInflate();
        ((ImageView) findViewById(ViewIds.reconnect_icon)).setClickable(false);
    }

    @Override public int configId()
    {
        return 129;
    }
}
