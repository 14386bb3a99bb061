/*
 * Config row that inflates the trade_buttons layout and reports config id 136; both values are
 * constants, so every instance gives the same pair.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import f6.LayoutIds;

import o6.ConfigRelativeLayout;

public class TradeButtonsRelativeLayout extends ConfigRelativeLayout
{
    public TradeButtonsRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public int resourceId()
    {
        return LayoutIds.trade_buttons;
    }

    @Override public int configId()
    {
        return 136;
    }
}
