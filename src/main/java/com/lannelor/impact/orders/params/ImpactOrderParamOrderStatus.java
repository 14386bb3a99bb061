/*
 * Shows an order's status in a row that is visible only in order status mode. update acts only on
 * status record data. It finds the icon and title views in the UI holder's container. Then,
 * depending on AllowedFeatures.useHsbcUi(), it either maps the status text to an HsbcOrderStatus
 * that supplies both icon and title, or shows the status description text and hides the icon.
 */
package com.lannelor.impact.orders.params;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.HsbcOrderStatus;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import orders.AbstractOrderData;

final public class ImpactOrderParamOrderStatus extends ImpactBaseOrderParamItem {

	public ImpactOrderParamOrderStatus(
			final IOe2OrderEditActionProvider oeProvider, final OrderParamUiResParams uiResParams)
	{
		super(oeProvider, uiResParams);
	}

	@Override
	public void checkVisibility() {
		setContainerVisible(oeProvider().isOrderStatusMode());
	}

	@Override
	public void update(AbstractOrderData orderParamsContainer) {
		// Other order data types leave the views untouched.
		if (orderParamsContainer instanceof AbstractOrderData.StatusRecordOrderData) {
			final OrderParamUiHolder orderParamUiHolder = uiHolder();
			// Either view stays null while there is no UI holder or container, so each later write
			// checks its own view.
			ImageView icon = null;

			if (orderParamUiHolder != null) {
				final View container = orderParamUiHolder.container();
				if (container != null) {
					icon = container.findViewById(R.id.order_status_icon);
				}
			}

			TextView titleView = null;
			final OrderParamUiHolder uiHolder = uiHolder();
			if (uiHolder != null) {
				final View container = uiHolder.container();
				if (container != null) {
					titleView = container.findViewById(R.id.order_status_title);
				}
			}
			
			final Object orderStatusDescrObj;
			if (AllowedFeatures.useHsbcUi()) {
				final Object orderStatusObj = ((AbstractOrderData.StatusRecordOrderData)orderParamsContainer).getOrderStatus();
				// The description is not used in this branch; it is assigned only so the final
				// variable is definitely set.
				orderStatusDescrObj = null;
				if (orderStatusObj != null) {
					final String status = orderStatusObj.toString();
					// The status object's text is mapped by the companion lookup, and both the
					// icon resource and the title come from the result.
					final HsbcOrderStatus orderStatus = HsbcOrderStatus.Companion.fromOrderStatus(status);
					if (icon != null) {
						icon.setImageResource(orderStatus.getIconResId());
					} 
					if (titleView != null) {
						titleView.setText(orderStatus.getTitle());
					}
				}
			} else {
				orderStatusDescrObj = ((AbstractOrderData.StatusRecordOrderData)orderParamsContainer).getOrderStatusDescription();
				// A null description changes nothing, including the icon's visibility.
				if (orderStatusDescrObj != null) {
					if (titleView != null) {
						titleView.setText(orderStatusDescrObj.toString());
					}
					BaseUIUtil.visibleOrGone(icon, false);
				}
			}
		}
	}
}
