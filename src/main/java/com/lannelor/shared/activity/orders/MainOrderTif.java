/*
 * Main time-in-force drop-down of order entry. It narrows its TIF list through
 * OrderEntryTifMainFilter and reads the shared OrderEntryDataHolder to decide visibility, the
 * outside-RTH and price-management-algo options, and whether the chosen TIF fits the current order
 * type. For new market orders, applyDefaultValueRestriction forces the TIF named by the order
 * presets. It looks that TIF up first in the drop-down's own list and then in the order rules' TIF
 * list, and fires the selection callback while keeping the user-changed flag as it was.
 */
package com.lannelor.shared.activity.orders;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;
import orders.TimeInForceToken;

import utils.S;

public class MainOrderTif extends TifDropDown
{			
	public final OrderEntryDataHolder m_holder;
		
	public MainOrderTif(final OrderEntryDataHolder holder, IActivityAndContentViewProvider contentViewProvider, 
			ArrayList tifsList, View divider, AOrderParamItem.OrderChangeCallback orderChangeCallback) 
	{
		super(contentViewProvider, tifsList, divider, orderChangeCallback, "OE regular TIF");
		m_holder = holder;
		filter(new OrderEntryTifMainFilter(holder));
	}

	@Override
	public boolean verifyOnTransmit() 
	{
		// Simplified mode passes transmit verification whatever the base check says.
		return super.verifyOnTransmit() || simplifiedMode();
	}
				
	@Override
	public OrderParamItemDescription getFieldDescription() 
	{
		return BaseOrderEntryDataHolder.FIELD_TIF;
	}

	@Override
	public boolean checkTransmitted() 
	{
		return m_holder.isTransmitted();
	}

	@Override
	public void checkVisibility() 
	{
		super.checkVisibility();	
		
        // Hidden for exercise or lapse orders. In the simplified view it appears only while the
        // current value is not valid, so the user can correct it.
        boolean visible = !m_holder.isExerciseOrLapse() && (!m_holder.isSimplifiedOrderEntryView() || !hasValidValue());
		
		setContainerVisible(visible);
	}	
	
	@Override
	public boolean getORTHVisibility() 
	{
		return m_holder.isShowORTH(m_holder.getOrderType(), getValue());
	}

	@Override
	public Object getOutsideRTHFromData(AbstractOrderData abstractOrderData) 
	{
		return abstractOrderData.getOutsideRTH();
	}
	
	@Override
	public boolean isOutsideRTHLabel() 
	{
		// The outside-RTH control is a label when this item is a label, or whenever the holder's
		// mode is anything other than 1.
		return isLabel() || m_holder.mode() != 1;
	}
	
	@Override
	public boolean getUseAlgoVisibility() 
	{
		return m_holder.isShowUseAlgo(m_holder.getOrderType(), getValue());
	}	
	
	@Override
	public boolean isUsePriceManagementAlgoLabel() 
	{
		return isLabel();
	}

	@Override
	public Object getUsePriceManagementAlgoFromData(AbstractOrderData abstractOrderData) 
	{
		return abstractOrderData.getUsePriceManagementAlgo();
	}

	@Override
	public void onResetSelectedValue(TimeInForce oldValue, TimeInForce newVal) 
	{
		// Only a real change, by BaseUtils.equals, reaches onSelected, so resetting to an equal
		// value fires nothing.
		if (!BaseUtils.equals(oldValue, newVal)) {
			onSelected(oldValue, newVal);
		}
	}

	@Override
	public boolean isValidValue(TimeInForce paramValue) 
	{
		final List tifOrderTypes = paramValue != null ? paramValue.supportedOrderTypes() : null;
        // Since && binds tighter than ||, a value is valid when both the base check and the
        // order-type check pass. For an order that is not new, any value that
        // TimeInForce.isInvalid does not flag is also valid, even if the order type rejects it.
        return super.isValidValue(paramValue) && acceptsByOrderType(tifOrderTypes, m_holder.orderTypeToken()) 
        			|| !TimeInForce.isInvalid(paramValue) && !m_holder.isNewOrder();
	}

	@Override
	public String errorIfInvalid() 
	{
		final TimeInForce timeInForce = getValue();
		final TimeInForceToken tifToken = timeInForce != null ? timeInForce.token() : null;
        final List tifOrderTypes = timeInForce != null ? timeInForce.supportedOrderTypes() : null;        
        final OrderTypeToken orderType = m_holder.orderTypeToken();
				
		// There is no error when the value has no token or the order type accepts it. Otherwise
		// the message names the TIF and the order type, each by display name and key or short
		// name.
		if (tifToken == null || acceptsByOrderType(tifOrderTypes, orderType)) {
			return null;
		}

		return L.getString(R.string.TIF_IS_NOT_PERMITTED_FOR_ORDER_TYPE_ERROR,
					tifToken.displayName(), tifToken.key(), 
					orderType.displayName(), orderType.displayShortName());
	}
	
	public static boolean acceptsByOrderType(final List tifOrderTypes, final OrderTypeToken orderType) 
	{
		// A supported-types list that S.isNull reports as missing places no restriction, so every
		// order type passes.
		return S.isNull(tifOrderTypes) || tifOrderTypes.contains(orderType);
	}

	public void applyDefaultValueRestriction() 
	{
		// Only new orders get a forced TIF, and existing orders keep their current value.
		if (!m_holder.isNewOrder()) {
			return;
		}
		final TimeInForce newTif = getForceSelectedTif(
												orderRules(),
												data(),
												m_holder.isNewOrder(),
												m_holder.orderTypeToken());
		if (newTif != null) {
			final TimeInForce oldValue = getValue();
			setValue(newTif);
			resetSpinnerEditor();
			// The user-changed flag is read before onSelected and written back after it, so this
			// forced selection leaves the flag as it was.
			final boolean changedByUser = changedByUser();

			onSelected(oldValue, getValue());
			changedByUser(changedByUser);
		}	
	}

	public static TimeInForce getForceSelectedTif(final OrderRulesResponse orderRules, final List tifs, boolean isNewOrder, final OrderTypeToken orderType) 
	{
		// Applies only to new MARKET orders whose presets name a market TIF; every other case
		// returns null and the caller changes nothing.
		if (isNewOrder && OrderTypeToken.MARKET == orderType) {

			final OrderPresets orderPresets = orderRules != null ? orderRules.orderPresets() : null;
			final String mktTifString = orderPresets != null ? orderPresets.mktTif() : null;
			if (BaseUtils.isNotNull(mktTifString)) {
				S.log("MainOrderTif.getForceSelectedTif:" + mktTifString);
				final TimeInForce tif = (TimeInForce) OrderUtils.findTif(tifs, mktTifString).paramValue();
				// If the preset key gives an invalid TIF from the given list, the order rules'
				// full TIF list is searched with the same key. For example, a key missing from the
				// filtered drop-down list can still be found among the rules' TIFs.
				return TimeInForce.isInvalid(tif) ? (TimeInForce) OrderUtils.findTif((orderRules != null ? orderRules.tifs() : null), mktTifString).paramValue() : tif; 
			}
		}
		return null;
	}
	
	@Override
	public boolean resetSelectedValueIfOutOfRange() { return false; }
}
