/*
 * Shows a text description of an order's status, picked by the status background color. The row is
 * visible only in order status mode when a description exists for the provider's status data.
 * getOrderStatusDescription maps the color text through OrderStatusDescriptionConfiguration to a
 * string resource id. setOrderStatusDescription writes that text into the details holder's
 * TextView, prefixed with a circle tinted in that color unless the HSBC UI is in use.
 * checkVisibility calls the first helper with the provider's status data, and update calls both
 * helpers with the incoming order data.
 */
package com.lannelor.impact.orders.params;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lannelor.handydsa.R;
import com.lannelor.impact.orders.orderstatus.OrderStatusDescriptionConfiguration;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import orders.AbstractOrderData;

public class ImpactOrderParamOrderStatusDetails extends ImpactBaseOrderParamItem {

    public ImpactOrderParamOrderStatusDetails(
            final IOe2OrderEditActionProvider oeProvider,
            final OrderParamUiResParams uiResParams) {
        super(oeProvider, uiResParams);
    }

    @Override
    public void update(final AbstractOrderData orderParamsContainer) {
        // This runs for every order data type, and uiHolder() is used without a null check, so
        // update needs the UI holder to exist.
        BaseUIUtil.visibleOrGone(
            uiHolder().orderStatusInfoIcon(),
            !AllowedFeatures.useHsbcUi()
        );
        if (orderParamsContainer instanceof AbstractOrderData.StatusRecordOrderData) {
            final Integer orderStatusDescriptionResId = getOrderStatusDescription(
                (AbstractOrderData.StatusRecordOrderData)orderParamsContainer
            );
            if (orderStatusDescriptionResId != null) {
                // A non-null id is returned only when the color object was non-null, so this
                // second getStatusBGColor call is expected to yield the same present color.
                setOrderStatusDescription(
                    orderParamsContainer.getStatusBGColor().toString(),
                    orderStatusDescriptionResId,
                    uiHolder().orderStatusDescription()
                );
            }
        }
    }

    public static Integer getOrderStatusDescription(
        final AbstractOrderData.StatusRecordOrderData orderParamsContainer
    ) {
        // Returns null for a null container or a null color, and otherwise whatever the
        // configuration gives for that color text.
        if (orderParamsContainer != null) {
            final Object statusBGColorObj = orderParamsContainer.getStatusBGColor();
            if (statusBGColorObj != null) {
                return OrderStatusDescriptionConfiguration.INSTANCE.getDescriptionByColor(
                    statusBGColorObj.toString()
                );
            }
        }
        return null;
    }

    public static void setOrderStatusDescription(
        final String backgroundColor,
        final int orderStatusTextResId,
        final TextView orderStatusDescriptionView
    ) {
        // Without a target view there is nothing to write, so the call is a no-op.
        if (orderStatusDescriptionView == null) {
            return;
        }
        if (!AllowedFeatures.useHsbcUi()) {
            // Prefix the text with a circle tinted in the status background color
            final Drawable icon = AppCompatResources.getDrawable(
                orderStatusDescriptionView.getContext(),
                R.drawable.impact_circle_shape
            );
            // Color.parseColor throws IllegalArgumentException for text it cannot parse, so the
            // background color must be in a form it accepts, such as #RRGGBB.
            DrawableCompat.setTintList(
                icon,
                ColorStateList.valueOf(Color.parseColor(backgroundColor))
            );

            final int size = L.getDimensionPixels(R.dimen.impact_logo_mini_image_size);
            // An ImageSpan draws its drawable within its bounds, so the circle is given a square
            // of the mini logo size.
            icon.setBounds(0, 0, size, size);

            final ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
            // The first of the two leading spaces is replaced visually by the circle; the second
            // keeps a gap before the status text.
            final SpannableString spannableString = new SpannableString(
                "  " + L.getString(orderStatusTextResId)
        );
            // The span range 0 to 1 covers only the first character, since the end index is
            // exclusive.
            spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            orderStatusDescriptionView.setText(BaseUIUtil.forceLTRTextDirection(spannableString));
        } else {
            // With the HSBC UI the plain string is set straight from the resource id, without the
            // circle.
            orderStatusDescriptionView.setText(orderStatusTextResId);
        }
    }

    @Override
    public ImpactOrderStatusDetailsUiHolder uiHolder() {
        // The cast holds because createOrderParamUiHolder builds an
        // ImpactOrderStatusDetailsUiHolder.
        return  (ImpactOrderStatusDetailsUiHolder)super.uiHolder();
    }

    @Override
    public void checkVisibility() {
        // Both conditions must hold: the provider is in order status mode, and its status data has
        // a color that maps to a description.
        setContainerVisible(
            oeProvider().isOrderStatusMode()
                && getOrderStatusDescription(oeProvider().getOrderStatusData()) != null
        );
    }

    @Override
    public OrderParamUiHolder createOrderParamUiHolder(
        final OrderParamUiResParams uiResParams
    ) {
        return new ImpactOrderStatusDetailsUiHolder(this, uiResParams);
    }
}
