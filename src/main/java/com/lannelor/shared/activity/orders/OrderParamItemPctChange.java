/*
 * Edits the percentage change for group allocations by reusing the price row editor with a fixed
 * template order rule. The row is shown only when a group allocation is selected with the
 * PctChange method, and its value comes from the order data's allocationPctChange. Its price rule
 * accepts both zero and negative values.
 */
package com.lannelor.shared.activity.orders;

import account.AllocationMethods;

import com.lannelor.shared.R;

import control.PriceRule;

import orders.AbstractOrderData;
import orders.OrderRulesResponse;

public class OrderParamItemPctChange extends OrderParamItemPrice {

   public final OrderEntryDataHolder m_dataHolder;
   /**
    * A template rule created per item and handed to super once in the constructor. orderRules
    * ignores later rules, so this template stays in effect.
    */
   public final OrderRulesResponse m_rule = OrderRulesResponse.createTemplate();
   /**
    * Built lazily by priceRule on the first call and reused afterward.
    */
   public PriceRule m_priceRule;
   
   public OrderParamItemPctChange(IOrderEditProvider iOrderEditProvider, OrderChangeCallback callback, OrderEntryDataHolder m_dataHolder) {
      super(m_dataHolder, iOrderEditProvider, null, 
            iOrderEditProvider.findViewById(R.id.order_entry_allocation_pct_change_holder), 
            R.id.EditAllocationPctChange, 
            R.id.TextViewAllocationPctChangeValue, 
            callback, 
            R.id.AllocationPctChangeDropDown, 
            R.id.AllocationPctChangeEditor, 
            R.id.AllocationPctChangeMinus, 
            R.id.AllocationPctChangePlus    
            );
      this.m_dataHolder = m_dataHolder;
      
      // Calls super directly, because this class's own orderRules override does nothing.
      super.orderRules(m_rule);
   }
   
   @Override
   public void update(Object data) {
      AbstractOrderData orderData = (AbstractOrderData) data;
      setPriceValue(orderData.allocationPctChange());  
   }
   
   @Override
   public void checkVisibility() {
      setContainerVisible(m_dataHolder.isGroupAllocationSelected() && m_dataHolder.allocationMethod() == AllocationMethods.PctChange);
   }
   
   @Override
   public PriceRule priceRule() {
      // Built once from super's rule, or from a default when it is null, and then opened to zero
      // and negative values. Later calls return the cached rule unchanged.
      if(m_priceRule == null) {
         PriceRule priceRule = super.priceRule();
         m_priceRule = priceRule != null ? PriceRule.createCopy(priceRule) : PriceRule.createDefault();
         m_priceRule.allowNegativePrice(true);
         m_priceRule.allowZeroPrice(true);
      }
      return m_priceRule;
   }

   @Override
   public void orderRules(OrderRulesResponse rule){
      //do nothing here, the template rule is set in the constructor
   }

   @Override
   public String toString() {
      return "OrderParamItemPctChange[double]";
   }
}
