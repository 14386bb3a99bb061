/*
 * Holds the inputs for building one order-parameter UI item: a provider or activity, a container
 * view, layout ids, a data list, a change callback and a privacy-mode flag. Each setter stores its
 * value and returns the same instance, so a caller can build the whole set in one chained
 * expression, as the switch item does before handing it to its superclass constructor. The
 * matching no-argument method reads each value back.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import java.util.List;

public class OrderParamUiResParams {

    public IActivityAndContentViewProvider m_provider;

    public Activity m_ctx;

    /**
     * Every id field starts at Integer.MAX_VALUE rather than 0, so an id whose setter is never
     * called still reads back as Integer.MAX_VALUE.
     */
    public int m_editorId = Integer.MAX_VALUE;
    public int m_labelId = Integer.MAX_VALUE;
    public int m_plusBtnResId = Integer.MAX_VALUE;
    public int m_minusBtnResId = Integer.MAX_VALUE;
    public int m_dropDownResId = Integer.MAX_VALUE;
    public int m_dropDownLabelId = Integer.MAX_VALUE;
    /**
     * Raw list with no element type; the switch item supplies a new empty ArrayList here.
     */
    public List m_data;

    public AOrderParamItem.OrderChangeCallback m_callback;
    public View m_container;

    /**
     * Stays false unless the setter is called with true.
     */
    public boolean m_disablePrivacyModeSupport;

    public IActivityAndContentViewProvider provider() { return this.m_provider; }
    public OrderParamUiResParams provider(IActivityAndContentViewProvider provider)
    {
        this.m_provider = provider;
        return this;
    }

    public Activity activity() { return this.m_ctx; }
    public OrderParamUiResParams activity(Activity ctx)
    {
        this.m_ctx = ctx;
        return this;
    }

    public int editorId() { return this.m_editorId; }
    /**
     * Each id comes as a pair of overloads: the one with an argument mutates this instance and
     * returns it, so two chains applied to the same object overwrite each other's values.
     */
    public OrderParamUiResParams editorId(int val)
    {
        this.m_editorId = val;
        return this;
    }

    public int labelId() { return this.m_labelId; }
    public OrderParamUiResParams labelId(int val)
    {
        this.m_labelId = val;
        return this;
    }

    public int plusBtnResId() { return this.m_plusBtnResId; }
    public OrderParamUiResParams plusBtnResId(int val)
    {
        this.m_plusBtnResId = val;
        return this;
    }

    public int minusBtnResId() { return this.m_minusBtnResId; }
    public OrderParamUiResParams minusBtnResId(int val)
    {
        this.m_minusBtnResId = val;
        return this;
    }

    public int dropDownResId() { return this.m_dropDownResId; }
    public OrderParamUiResParams dropDownResId(int val)
    {
        this.m_dropDownResId = val;
        return this;
    }

    public int dropDownLabelId() { return this.m_dropDownLabelId; }
    public OrderParamUiResParams dropDownLabelId(int val)
    {
        this.m_dropDownLabelId = val;
        return this;
    }

    public OrderParamUiResParams data(List val)
    {
        this.m_data = val;
        return this;
    }

    public List data() { return this.m_data; }

    public AOrderParamItem.OrderChangeCallback callback() { return this.m_callback; }
    public OrderParamUiResParams callback(AOrderParamItem.OrderChangeCallback callback)
    {
        this.m_callback = callback;
        return this;
    }

    public View container() { return this.m_container; }
    public OrderParamUiResParams container(View v)
    {
        this.m_container = v;
        return this;
    }

    public OrderParamUiResParams disablePrivacyModeSupport(boolean disable)
    {
        this.m_disablePrivacyModeSupport = disable;
        return this;
    }

    public boolean disablePrivacyModeSupport()
    {
        return this.m_disablePrivacyModeSupport;
    }

}
