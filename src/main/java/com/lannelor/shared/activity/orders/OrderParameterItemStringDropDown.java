/*
 * Drop-down item over String values that passes its arguments unchanged to OrderParamItemDropDown;
 * createInvalid turns an unknown id into a value by returning that id itself.
 */
package com.lannelor.shared.activity.orders;

import android.view.View;

import java.util.List;

public abstract class OrderParameterItemStringDropDown extends OrderParamItemDropDown<String>
{
    public OrderParameterItemStringDropDown(IActivityAndContentViewProvider p, List data,
                                            View container, int editorId, int labelId, int dropDownResId, OrderChangeCallback callback)
    {
        super(p, data, container, editorId, labelId, dropDownResId, callback);
    }

    @Override
    public String createInvalid(String id)
    {
        return id;
    }
}
