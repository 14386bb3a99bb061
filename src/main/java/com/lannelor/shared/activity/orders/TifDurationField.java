/*
 * Fills a read-only order field with the TIF duration, or with the end time when there is no
 * duration, and changes the row caption to match. The field is visible only in edit mode, when the
 * data holder's last data exists and passes BaseUtils.hasNotNull for duration and end time.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import com.lannelor.shared.R;
import com.connection.util.BaseUtils;

import orders.AbstractOrderData;

public class TifDurationField extends OrderParamItemLabel {

    public final OrderEntryDataHolder m_dataHolder;

    public TifDurationField(Activity context, OrderEntryDataHolder dataHolder, View rootView) {
        super(context, rootView, R.id.TextViewTifDurationValue);
        this.m_dataHolder = dataHolder;
    }

    @Override
    public void update(Object data) {
        // When neither value is present, both texts keep whatever an earlier update set.
        AbstractOrderData orderData = (AbstractOrderData) data;
        String tifDuration = orderData.getTifDuration();
        if (BaseUtils.isNotNull(tifDuration)) {
            rowLabel().setText(R.string.DURATION);
            label().setText(tifDuration);
        } else {
            String endTime = orderData.getEndTime();
            if (BaseUtils.isNotNull(endTime)) {
                rowLabel().setText(R.string.END_TIME);
                label().setText(endTime);
            }
        }
    }

    @Override
    public void checkVisibility() {
        // Visibility reads the holder's last data rather than the object passed to update, so the
        // two can differ.
        AbstractOrderData data = m_dataHolder != null ? m_dataHolder.lastData() : null;
        setContainerVisible(inEditMode() && data != null
                && BaseUtils.hasNotNull(data.getTifDuration(), data.getEndTime()));
    }

}
