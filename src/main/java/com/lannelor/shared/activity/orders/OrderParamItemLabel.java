/*
 * Wraps a plain text label as an order parameter. It is built with editor id 0, a dummy callback
 * and label mode on. It reports the label's current text as its value, shows strings unchanged and
 * ignores editor updates. getObject turns no text into a value.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;

abstract public class OrderParamItemLabel extends AOrderParamItem
{
    public OrderParamItemLabel(Activity activity, final View containerView, final int labelResId)
    {
        super(new OrderParamUiResParams().activity(activity).container(containerView).editorId(0).labelId(labelResId).
                callback(OrderChangeCallback.DUMMY_CALLBACK));
        setLabel(true);
    }

    @Override
    public String getString(Object obj)
    {
        return getString((String) obj);
    }

    @Override
    public void setEditorValue(Object value)
    {
        setEditorValue((String) value);
    }

    public void setEditorValue(String value)
    {

    }

    @Override
    public String getValue()
    {
        return label().getText().toString();
    }

    public String getString(String obj)
    {
        return obj;
    }

    @Override
    public String getObject(String str)
    {
        return null;
    }
}
