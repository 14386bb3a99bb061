/*
 * Drives the limit offset row used by trailing stop limit orders. The row is visible, and its
 * value required, only for that order type. Its value comes from the order data's limit price
 * offset, and its price rule accepts negative values. When both the stop and limit prices are set,
 * the initial offset is derived from them and the side; otherwise it starts at 0.0.
 */
package com.lannelor.shared.activity.orders;

import com.lannelor.shared.R;

import control.Price;
import control.PriceRule;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;

import utils.S;

public class OrderParamItemLmtPriceOffset extends OrderParamItemPrice {

   /**
    * Holds the same data holder that is passed to super; checkVisibility reads it directly.
    */
   public final OrderEntryDataHolder m_dataHolder;
   
   public OrderParamItemLmtPriceOffset(IOrderEditProvider iOrderEditProvider, OrderChangeCallback callback, OrderEntryDataHolder m_dataHolder) {
      super(m_dataHolder, iOrderEditProvider, null, 
            iOrderEditProvider.findViewById(R.id.LinearLayoutLimitOffsetHolder), 
            R.id.EditLimitPriceOffset, 
            R.id.TextViewLimitPriceOffsetValue, 
            callback, 
            R.id.LimitOffsetDropDown, 
            R.id.LimitOffsetEditor,
            R.id.LimitOffsetMinus, 
            R.id.LimitOffsetPlus    
            );
      this.m_dataHolder = m_dataHolder;
   }
   
   @Override
   public void update(Object data) {
      AbstractOrderData orderData = (AbstractOrderData) data;
      // The offset is taken straight from the order data, with no string parsing step.
      setPriceValue(orderData.getLimitPriceOffset());
   }
   
   @Override
   public boolean isEmptyAllowed(){
      // Empty input is allowed only for trailing stop limit, the same case in which
      // isPriceRequired returns false.
      return dataHolder().isTrailingStopLimit();
   }

   @Override
   public boolean isPriceRequired() {
      return !dataHolder().isTrailingStopLimit();
   }
   
   @Override
   public void checkVisibility() {
      setContainerVisible(m_dataHolder.isTrailingStopLimit());
   }
   
   @Override
   public PriceRule priceRule() {
      PriceRule priceRule = super.priceRule();
      // A new rule is built on every call, from super's rule when one exists or from a default,
      // and then opened to negative values so an offset below zero is accepted.
      priceRule = priceRule != null ? PriceRule.createCopy(priceRule) : PriceRule.createDefault();
      priceRule.allowNegativePrice(true);
      return priceRule;
   }
   
   @Override
   public OrderParamItemDescription getFieldDescription() {
      return BaseOrderEntryDataHolder.FIELD_LIMIT_PRICE_OFFSET;
   }

   @Override
   public Double getInitValue() {
      Double stopPrice = dataHolder().getStopPrice();
      Double limitPrice = dataHolder().getLimitPrice();
      // Unlike the limit price row, a missing stop or limit price gives 0.0 rather than the base
      // initial value.
      return S.isNull(stopPrice) || S.isNull(limitPrice) ? 0.0 : Price.calcLmtPriceOffset(dataHolder().side(), stopPrice, limitPrice);
   }
   
   @Override
   public String toString() {
      return "limitPriceOffset[OrderParamItemPrice]";
   }
   
   @Override
   public int hiddenFocusRequesterId() {
      return R.id.hidden_focus_requester_lmt_offset;
   }
}
