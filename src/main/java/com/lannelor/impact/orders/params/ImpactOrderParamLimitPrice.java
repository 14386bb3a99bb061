/*
 * Represents the limit price field of the order entry form. update reads the limit price from the
 * order data: a Double goes straight through the current rules' price rule, and anything else is
 * treated as text and parsed by getObject. Whether the field is required or supported is taken
 * from the edit action provider. The UI is a price holder with the LIMIT_PRICE editor type.
 */
package com.lannelor.impact.orders.params;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.BaseOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.OrderParamValueHolder;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;
import com.connection.util.BaseUtils;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;
import orders.OrderRulesResponse;

public class ImpactOrderParamLimitPrice extends ImpactBaseOrderParamPrice {

	public ImpactOrderParamLimitPrice(
		final IOe2OrderEditActionProvider oeProvider,
		final OrderParamUiResParams uiResParams)
	{
		super(oeProvider, uiResParams);
	}
	
	@Override
	public OrderParamUiHolder createOrderParamUiHolder(
		final OrderParamUiResParams uiResParams)
	{
		return new ImpactPriceUiHolder(Oe2EditorType.LIMIT_PRICE, this, uiResParams);
	}
	
	@Override
	public OrderParamItemDescription getFieldDescription() {
		return BaseOrderEntryDataHolder.FIELD_LIMIT_PRICE;
	}
	
	@Override
	public void update(final AbstractOrderData orderParamsContainer) {
		// The limit price may arrive as a Double or as another object, so its type decides which
		// path builds the holder.
		final Object lmtPrice = orderParamsContainer.getLmtPrice();
		// Any non-Double value is read through toString, and null is passed as an empty string, so
		// every non-Double input is handled like text typed into the field.
		setValue(
			lmtPrice instanceof Double
				? new OrderParamValueHolder(orderRules().getPriceRule().getPrice((Double)lmtPrice))
				: getObject(lmtPrice != null ? lmtPrice.toString() : ""));
	}

	/** Parses the price text; an empty value maps to {@link Double#MAX_VALUE}. */
	@Override
	public OrderParamValueHolder getObject(final String paramStringValue) {
		final OrderRulesResponse rules = orderRules();
		// Text that passes BaseUtils.isNotNull is parsed against the current order rules;
		// otherwise a sentinel price is used. In both cases the number goes through the price
		// rule's getPrice before being wrapped, just as a Double does in update.
		final Double price = BaseUtils.isNotNull(paramStringValue) ?
			parseStringPrice(BaseUtils.notNull(paramStringValue),
				orderRules()).doubleValue()
			: Double.MAX_VALUE;
		return new OrderParamValueHolder(
			rules.getPriceRule().getPrice(price));
	}
	
	@Override
	public boolean isPriceRequired() {
		return oeProvider().isLimitPriceRequired();
	}
	
	@Override
	public boolean isPriceSupported() {
		return oeProvider().isLimitPriceSupported();
	}
	
	@Override
	public int hiddenFocusRequesterId() {
		return R.id.hidden_focus_requester_lmt_price;
	}
	
}
