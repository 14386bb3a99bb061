/*
 * Drives the market hours choice of the order entry screen. The list of choices is built from the
 * MarketHours constants that pass an OrderEntryMarketHoursFilter built from the data holder. The
 * list is rebuilt when new order rules arrive and in syncRangeAndUpdateDecoration. update derives
 * the selected constant from the provider's overnight flag and the order data's outside-RTH flag,
 * and syncWithRange swaps that value for the matching entry of the list before it is stored.
 * Validity, visibility and the error text depend on the current order type's allowsOutsideRTH and
 * on the overnight rules.
 */
package com.lannelor.impact.orders.params;

import com.lannelor.handydsa.R;
import com.lannelor.impact.orders.ImpactOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.BaseOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.OrderEntryMarketHoursFilter;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.OrderParamValueHolder;
import com.lannelor.shared.activity.orders.oe2.MarketHours;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import utils.ArrayUtils;
import utils.S;

public class ImpactOrderParamMarketHours
extends ImpactBaseOrderParamItem
{
	/** Filters the market hours values allowed for the current order. */
	public final OrderEntryMarketHoursFilter m_allowedOrderTypeCriteria;
	
	/**
	 * The three Object overloads cast to OrderParamValueHolder and forward to the typed versions
	 * below, so any other argument type fails with ClassCastException.
	 */
	@Override
	public String getString(final Object /*override with more specific*/ value) {
		return getString((OrderParamValueHolder)value);
	}
	
	@Override
	public boolean isValidValue(final Object /*override with more specific*/ value) {
		return isValidValue((OrderParamValueHolder)value);
	}
	
	@Override
	public void setEditorValue(final Object /*override with more specific*/ value) {
		setEditorValue((OrderParamValueHolder)value);
	}

	@Override
	public OrderParamItemDescription getFieldDescription() {
		return BaseOrderEntryDataHolder.FIELD_MARKET_HOURS;
	}

	public ImpactOrderParamMarketHours(
		final ImpactOrderEntryDataHolder oeDataHolder,
		final OrderParamUiResParams uiResParams)
	{
		super(oeDataHolder, uiResParams);
		// The filter is created once, for the lifetime of the item, and allowedValues consults it
		// on every call, so each rebuilt list reflects the holder's state at that moment.
		m_allowedOrderTypeCriteria = new OrderEntryMarketHoursFilter(oeDataHolder);
	}

	@Override
	public void checkVisibility() {
		final OrderType orderType = oeProvider().orderType();
		// A missing order type counts as not allowing extended hours for visibility.
		final boolean orderTypeAllowsExtendedHours =
			orderType!=null && orderType.allowsOutsideRTH();
		// && binds tighter than ||. In label mode the row shows when overnight is both eligible
		// and switched on, or when the order type allows outside RTH. In edit mode overnight
		// eligibility alone is enough.
		if (isLabel()) {
			setContainerVisible(
				orderRules().overnightEligible() && oeProvider().isOvernight() || orderTypeAllowsExtendedHours);
		}
		else {
			setContainerVisible(
				orderRules().overnightEligible() || orderTypeAllowsExtendedHours);
		}
	}

	@Override
	public OrderParamUiHolder createOrderParamUiHolder(
		final OrderParamUiResParams uiResParams)
	{
		return new ImpactListUiHolder(Oe2EditorType.MARKET_HOURS, this, uiResParams);
 	}

	public boolean isOutsideRTH() {
		final OrderParamValueHolder value = (OrderParamValueHolder)getValue();
		// Only EXTENDED counts as outside RTH, so OVERNIGHT, REGULAR and a null value all give
		// false.
		return (value!=null ? (MarketHours)value.paramValue() : null) == MarketHours.EXTENDED;
	}
	
	public String getString(final OrderParamValueHolder value) {
		// Expects a non-null holder whose value is a MarketHours constant.
		return ((MarketHours)value.paramValue()).getDisplayName();
	}
	
	public void setEditorValue(final OrderParamValueHolder value) {
		// The editor is given the list's own entry when one matches, so the value and the list
		// stay in step; if nothing matches, the given holder is kept.
		final OrderParamValueHolder enumItem = syncWithRange(value, getData());
		super.setEditorValue(enumItem);
		final MarketHours marketHours = enumItem!=null ? (MarketHours)enumItem.paramValue() : null;
		
		final ImpactOrderParamUiHolder uiHolder = uiHolder();
		if (uiHolder!=null) {
			if (marketHours!=null) {
				uiHolder.updateEditor(marketHours.getDisplayName());
			}
			else {
				// A null value clears the editor text instead of leaving the previous choice
				// shown.
				uiHolder.updateEditor("");
			}
		}
	}

	@Override
	public void orderRules(final OrderRulesResponse theValue) {
		// New rules can change which values the filter lets through, so the list is rebuilt right
		// after super stores them.
		super.orderRules(theValue);
		setData(createRange());
	}
	
	@Override
	public void setData(final List data) {
		super.setData(data);
		S.log("ImpactOrderParamMarketHours.setData:" + data);
	}

	public final List createRange() {
		final List<OrderParamValueHolder> data = new ArrayList<OrderParamValueHolder>();
		for (final MarketHours marketHoursEnumValue : (List<MarketHours>)allowedValues()) {
			data.add(new OrderParamValueHolder(marketHoursEnumValue));
		}
		return data;
	}
	
	/** @return the {@link MarketHours} values passing {@link #m_allowedOrderTypeCriteria} */
	@Override
	public List allowedValues() {
		// Every MarketHours constant is passed through the filter in enum declaration order, so
		// the list follows that order.
		final List<MarketHours> initialValues = Arrays.asList(MarketHours.values());
		return S.isNull(initialValues)
			? Collections.<MarketHours>emptyList()
			: ArrayUtils.filter(initialValues, m_allowedOrderTypeCriteria);
	}
	
	@Override
	public void update(final AbstractOrderData orderParamsContainer) {
		// The list is built here only when none is present yet, for example before any rules have
		// arrived, and a result that S.isNull rejects is not stored.
		if (S.isNull(getData())) {
			final List<OrderParamValueHolder> data = createRange();
			if (!S.isNull(data)) {
				setData(data);
			}
		}
		
		final Object o = orderParamsContainer.getOutsideRTH();
		// A non-Boolean flag is read from its text, where Boolean.parseBoolean yields true only
		// for "true" in any letter case.
		final boolean isOutsideRTH = o instanceof Boolean
			? (Boolean)o
			: Boolean.parseBoolean(BaseUtils.notNull(o));
		
		// The provider's overnight flag wins over the order data. Overnight on with outsideRTH
		// true gives OVERNIGHT; overnight off with "TRUE" gives EXTENDED; overnight off with false
		// gives REGULAR.
		final MarketHours marketHours = oeProvider().isOvernight()
			? MarketHours.OVERNIGHT
			: isOutsideRTH ? MarketHours.EXTENDED : MarketHours.REGULAR;
			
		setValue(syncWithRange(new OrderParamValueHolder(marketHours), getData()));
	}
	
	/** Returns the matching item of <code>range</code>, otherwise a new holder for the
	 * matching allowed value, otherwise the given holder itself. */
	public final OrderParamValueHolder syncWithRange(
		final OrderParamValueHolder enumeratedOderParamValueHolder,
		final List range)
	{
		final OrderParamValueHolder result;
		
		if (enumeratedOderParamValueHolder==null) {
			result = null;
		}
		else {
			// The lookup relies on the holder's equals to match a freshly built holder against the
			// list entries.
			final int targetValueRangeIndex = !S.isNull(range)
				? range.indexOf(enumeratedOderParamValueHolder)
				: -1;
			if (targetValueRangeIndex>=0) {
				result = (OrderParamValueHolder)range.get(targetValueRangeIndex);
			}
			else {
				// When the list has no match, the allowed values are searched by the raw constant
				// and a new holder for it is returned. If the value is not allowed either, the
				// input itself comes back, so callers can receive a value outside the range and
				// isValidValue decides.
				final List<MarketHours> allowedRange = allowedValues();
				final int allowedRangeIndex =
					S.isNotNull(allowedRange)
						? allowedRange.indexOf(enumeratedOderParamValueHolder.paramValue())
						: -1;
				
				result = allowedRangeIndex >= 0
					? new OrderParamValueHolder(allowedRange.get(allowedRangeIndex))
					: enumeratedOderParamValueHolder;
			}
		}
		return result;
	}
	
	public boolean isValidValue(final OrderParamValueHolder value) {
		return isAllowedMarketHours(value!=null ? (MarketHours)value.paramValue() : null);
	}

	/** EXTENDED needs an order type allowing outside RTH, OVERNIGHT needs overnight
	 * eligibility and the overnight switch (or label mode); REGULAR is always allowed. */
	public final boolean isAllowedMarketHours(final MarketHours marketHours) {
		final boolean isAllowedMarketHours;
		
		if (marketHours==null) {
			isAllowedMarketHours = false;
		}
		else if (marketHours==MarketHours.EXTENDED) {
			// A missing order type permits EXTENDED here, while checkVisibility treats it as not
			// allowing extended hours.
			final OrderType orderType = oeProvider().orderType();
			isAllowedMarketHours = orderType==null || orderType.allowsOutsideRTH();
		}
		else if (marketHours==MarketHours.OVERNIGHT) {
			// Label mode allows OVERNIGHT outright. Otherwise overnight eligibility is needed
			// together with the provider's overnight trading switch setting.
			isAllowedMarketHours = isLabel()
				|| orderRules().overnightEligible() && oeProvider().allowOvernightTradingSwitch();
		}
		else {
			isAllowedMarketHours = true;
		}
		return isAllowedMarketHours;
	}
	
	@Override
	public String errorIfInvalid() {
		// This expects a holder to be set already; a null value throws before any check.
		final MarketHours marketHours = (MarketHours)((OrderParamValueHolder)getValue()).paramValue();
		final OrderType orderType = oeProvider().orderType();
		final OrderTypeToken orderTypeToken = orderType!=null ? orderType.token() : null;
		
		final String r;
		
		// The error appears only when the order type is known and forbids outside RTH, and the
		// message uses the type token's full and short display names.
		if (marketHours==MarketHours.EXTENDED
			&& orderType!=null
			&& !orderType.allowsOutsideRTH())
		{
			r = L.getString(
				R.string.EXTENDED_MARKET_HOURS_NOT_PERMITTED_FOR_ORDER_TYPE_ERROR,
				orderTypeToken.displayName(),
				orderTypeToken.displayShortName());
		}
		else {
			r = null;
		}
		return r;
	}
	
	public void syncRangeAndUpdateDecoration() {
		setData(createRange());
		// The list is rebuilt first so that the row label's invalid decoration is refreshed
		// against the new range.
		applyRowLabelInvalidDecoration();
	}

	@Override
	public int hiddenFocusRequesterId() {
		return R.id.hidden_focus_requester_market_hours;
	}
}
