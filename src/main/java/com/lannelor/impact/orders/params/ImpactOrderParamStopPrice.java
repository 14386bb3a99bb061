/*
 * Drives the stop price field of the order entry screen. Stored values, whether loaded from order
 * data or typed as text, pass through the order rules' PriceRule, and blank or unparseable text
 * becomes the rule's empty value. Whether the field is required or supported is decided by the
 * provider.
 */
package com.lannelor.impact.orders.params;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.BaseOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.OrderParamValueHolder;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;
import com.connection.util.BaseUtils;

import control.PriceRule;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;

public class ImpactOrderParamStopPrice extends ImpactBaseOrderParamPrice {

  public ImpactOrderParamStopPrice(IOe2OrderEditActionProvider oeProvider,
                                   OrderParamUiResParams t_uiResParams) {
    super(oeProvider, t_uiResParams);
  }

  @Override
  public OrderParamItemDescription getFieldDescription() {
    return BaseOrderEntryDataHolder.FIELD_STOP_PRICE;
  }

  @Override
  public OrderParamUiHolder createOrderParamUiHolder(OrderParamUiResParams uiResParams) {
    return new ImpactPriceUiHolder(Oe2EditorType.STOP_PRICE, this, uiResParams);
  }

  @Override
  public void update(AbstractOrderData data) {
    setPriceValue(data.getStopPrice());
  }

  private void setPriceValue(Object value) {
    // Doubles go straight through the price rule; other objects are parsed from their text, with
    // null treated as empty. The order rules must be set.
    setValue(value instanceof Double ? new OrderParamValueHolder(orderRules().getPriceRule().getPrice((Double)value))
                                     : getObject(value != null ? value.toString() : ""));
  }

  @Override
  public OrderParamValueHolder getObject(String s) {
    s = AOrderParamItem.safeNotNullTrim(s);
    final PriceRule priceRule = orderRules().getPriceRule();
    // Blank text and a NumberFormatException both yield the price rule's empty value, so no
    // exception escapes.
    if (BaseUtils.isNull(s)) {
      return new OrderParamValueHolder(priceRule.getPrice(PriceRule.EMPTY_VALUE));
    }
    try {
      return new OrderParamValueHolder(priceRule.getPrice(parseStringPrice(BaseUtils.notNull(s), orderRules())));
    } catch (NumberFormatException e) {
      return new OrderParamValueHolder(priceRule.getPrice(PriceRule.EMPTY_VALUE));
    }
  }

  @Override
  public boolean isPriceRequired() {
    return oeProvider().isStopPriceRequired();
  }

  @Override
  public boolean isPriceSupported() {
    return oeProvider().isStopPriceSupported();
  }

  @Override
  public int hiddenFocusRequesterId() {
    return R.id.hidden_focus_requester_stp_price;
  }
}
