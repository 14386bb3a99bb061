/*
 * Base for the option chain's call and put columns. It adds a view holder factory that takes the
 * call-or-put side and a color provider, and the plain one-argument factory falls back to it.
 */
package com.lannelor.activity.combo;

import android.view.View;

import com.lannelor.shared.activity.combo.IColorProvider;
import com.lannelor.shared.ui.table.MktDataColumn;
import com.lannelor.shared.ui.table.ViewHolder;

public abstract class OptionChainBaseColumn extends MktDataColumn
{
    public OptionChainBaseColumn(String id, int weight, int gravity, int padding, String... headerTextValues)
    {
        super(id, weight, gravity, padding, headerTextValues);
    }

    @Override
    public ViewHolder createViewHolder(View view)
    {
        // The one-argument form has no side or color context, so it uses the put side (false) and
        // a provider that returns 0 for every color attribute.
        return createViewHolder(view, false, new IColorProvider()
        {
            @Override
            public int provideColor(int colorAttrId)
            {
                return 0;
            }
        });
    }

    public abstract ViewHolder createViewHolder(View view, boolean callRight, IColorProvider colorsProvider);
}
