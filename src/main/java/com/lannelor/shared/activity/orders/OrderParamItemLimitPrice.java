/*
 * Drives the limit price row of an order entry screen on top of the shared price item: it loads
 * the price from order data, validates and applies edits, and can switch into an algo-market mode
 * where the row shows the market text instead of a number. Algo-market mode needs both this item
 * to be the limit price field and the data holder's order type drop-down mode to report algo
 * market. setEditorValue and applyEditorAndLabelVisibility both re-run applyAlgoForMarketRules, so
 * the inline editor, plus/minus buttons and helper label follow that mode after every value or
 * visibility change. For crypto records, the trading currency from the order rules is shown in an
 * extra label.
 */
package com.lannelor.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Price;

import java.util.ArrayList;

import messages.tags.FixTags;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import utils.S;

public class OrderParamItemLimitPrice extends OrderParamItemPrice {
   /**
    * Resolved once when the class loads and written into the row label by setName.
    */
   public static final String LIMIT_PRICE = L.getString(R.string.LIMIT_PRICE);
   
   /**
    * Non-null only when this item is the limit price field and the record's security type is
    * crypto; orderRules fills it with the trading currency.
    */
   public final TextView m_lmtPriceExtraLabel;
   public final LmtPriceUiHolder m_uiHolder;

   /**
    * UI holder that adds an optional helper label, preset to the market text, which is shown only
    * while the row is editable and in algo-market mode.
    */
   public class LmtPriceUiHolder extends WheelOrderParamUiHolder {
      public final TextView m_priceHelperLabel;

      public LmtPriceUiHolder(OrderParamItemWheelEditor observer, OrderParamUiResParams params) {
         super(observer, params);
         // The helper label is looked up inside this row's container and may be absent from the
         // layout, so each use of it is null-checked.
         m_priceHelperLabel = (TextView) container().findViewById(R.id.LimitPriceHelperLabel);
         if (m_priceHelperLabel != null) {
            m_priceHelperLabel.setText(L.getString(R.string.MARKET));
         }
      }

      public void checkVisibility(boolean enableAlgoMarketGuiOrdersEnabled) {
         if (m_priceHelperLabel != null) {
            BaseUIUtil.visibleOrGone(m_priceHelperLabel, enableAlgoMarketGuiOrdersEnabled);
         }
      }
   };
   
   /**
    * Convenience constructor that binds the standard limit price row views from the provider's
    * layout, with no parent list.
    */
   public OrderParamItemLimitPrice(IOrderEditProvider iOrderEditProvider, OrderChangeCallback callback, OrderEntryDataHolder dataHolder) {
      this(dataHolder, iOrderEditProvider, null,
            iOrderEditProvider.findViewById(R.id.LinearLayoutLimitHolder), 
            R.id.EditLimit, 
            R.id.TextViewLimitValue, 
            callback,
            R.id.LmtPriceDropDown,
            R.id.LmtPriceEditor,
            R.id.LmtPriceMinus,
            R.id.LmtPricePlus
            );
   }
   
   public OrderParamItemLimitPrice(OrderEntryDataHolder dataHolder, 
                                   IOrderEditProvider iOrderEditProvider, 
                                   ArrayList<AOrderParamItem> parent, 
                                   View rowView, 
                                   int fieldIsLoadedMask, 
                                   int fieldIsEditedMask,
                                   OrderChangeCallback callback, 
                                   int dropDownId,
                                   int editorId,
                                   int minusId,
                                   int plusId
                                   ){
      super(dataHolder, iOrderEditProvider, parent, rowView, fieldIsLoadedMask, fieldIsEditedMask, callback,
            dropDownId, editorId, minusId, plusId);
      inlineTextEditor().setHintTextColor(BaseUIUtil.getColorFromTheme(iOrderEditProvider.getActivity(), R.attr.primary_text));
      setName();
      // The cast works only if uiHolder() returns a LmtPriceUiHolder, which is the type
      // createOrderParamUiHolder builds.
      m_uiHolder = (LmtPriceUiHolder) uiHolder();
      // The security type comes from the provider's record, so the extra currency label is decided
      // once, at construction.
      boolean isCrypto = SecType.isCrypto(SecType.get(iOrderEditProvider.getRecord().secType()));
      m_lmtPriceExtraLabel = isLimitPriceParameter() && isCrypto ?
          (TextView) iOrderEditProvider.findViewById(R.id.LmtPriceExtraLabel) : null; 
   }
   
   @Override
   public OrderParamUiHolder createOrderParamUiHolder(OrderParamUiResParams params){
      return new LmtPriceUiHolder(this, params);
   }
   
   @Override
   public String getDisplayString(Double price) {
      // In algo-market mode the market text is shown whatever the price is, including null.
      if (isAlgoMarketMode()) {
         return L.getString(R.string.MARKET);
      }
      return super.getDisplayString(price);
   }
   
   @Override
   public boolean isValidValue(Double value) {
      // Any value, including null, passes validation in algo-market mode, because no limit price
      // is entered there.
      if (isAlgoMarketMode()) {
         return true;
      }
      return super.isValidValue(value);
   }

   @Override
   public void orderRules(OrderRulesResponse rule){
      super.orderRules(rule);
      
      // After the base rule handling, the label takes the trading currency text and is hidden when
      // BaseUtils.isNotNull reports that no currency was sent.
      if (m_lmtPriceExtraLabel != null) {
         String tradingCurrency = rule.tradingCurrency();
         m_lmtPriceExtraLabel.setText(BaseUtils.notNull(tradingCurrency));
         BaseUIUtil.visibleOrGone(BaseUtils.isNotNull(tradingCurrency), new View[]{m_lmtPriceExtraLabel});
      }
   }
   
   public boolean isAlgoMarketMode() {
      if (!isLimitPriceParameter()) return false;
      return  dataHolder().orderTypeDropDownMode().isAlgoMarket();
   }

   /**
    * getFieldDescription in this class always returns FIELD_LIMIT_PRICE, so this check can be
    * false only in a subclass that overrides getFieldDescription.
    */
   public final boolean isLimitPriceParameter() {
      return getFieldDescription()==BaseOrderEntryDataHolder.FIELD_LIMIT_PRICE;
   }
   
  @Override
   public boolean displayMarketOrderTypeItem(){
      OrderEntryDataHolder dataHolder = dataHolder();
      if (dataHolder == null){
         return false;
      }
      if (!isLimitPriceParameter()) {
         return false;
      }
      if (dataHolder.isNewOrder()) {
         OrderRulesResponse rule = orderRules();
         return (rule != null) && (rule.getOrderTypes(true).gett(OrderTypeToken.MARKET) != null);
      }
      return OrderEntryDataHolder.createOrderTypeAcceptCriteriaForWorkingOrders(dataHolder.workingOrderOrderType(), 
            SecType.get(dataHolder.provider().getRecord().secType())).accept(new OrderType(OrderTypeToken.MARKET.key())); 
   }
   
   @Override
   public void applyValue(String value) {
      // In algo-market mode, text equal to the market label (ignoring case) is dropped, so the
      // display text never reaches super.applyValue as a price. Any other text is applied as
      // usual.
      if (isAlgoMarketMode()) {
         if (!S.equalsIgnoreCase(L.getString(R.string.MARKET), value)) { 
            super.applyValue(value);
         }
      } else {
         super.applyValue(value);
      }
   }
   
   @Override
   public OrderParamItemDescription getFieldDescription() {
      return BaseOrderEntryDataHolder.FIELD_LIMIT_PRICE;
   }

   /**
    * Sets the price value from the order data; a text value that is not a number is shown as label text.
    */
   @Override
   public void update(Object data) {
      AbstractOrderData orderData = (AbstractOrderData) data;
      // Subclasses can supply a different source field through getPriceFromAbstractOrderData.
      Object price = getPriceFromAbstractOrderData(orderData);
      setPriceValue(price);
      
      // setPriceValue has already run for every price type. A String value is then parsed, and if
      // it is not a number it is shown as label text.
      if (price instanceof String){
         try {
            parsePriceValue((String)price);
         } catch(NumberFormatException e){
            setLabelValueStr((String)price);
         }
      }
   }
   
   /**
    * Returns price value from orderData; subclasses may override.
    */
   public Object getPriceFromAbstractOrderData(AbstractOrderData orderData){
      return orderData.getLmtPrice();
   }

   public void setName() {
      rowLabel().setText(LIMIT_PRICE);
   }

   @Override
   public void checkVisibility() {
      // The row is shown only when the data holder reports that limit prices are supported.
      setContainerVisible(dataHolder().isLimitSupported());
   }
   
   @Override
   public boolean isEmptyAllowed(){
      // Empty input is allowed only for trailing stop limit orders, which is exactly when
      // isPriceRequired returns false.
      return dataHolder().isTrailingStopLimit();
   }
   
   @Override
   public boolean isMidPriceWidgetAllowedToDisplay() {
      final OrderEntryDataHolder dataHolder = dataHolder();
      // The mid-price widget needs all four conditions: the full (non-simplified) view, MIDPRICE
      // among the supported order types, a limit order, and a new order.
      return !dataHolder.isSimplifiedOrderEntryView() &&
             dataHolder.supportedOrderTypes().contains(new OrderType(OrderTypeToken.MIDPRICE.key())) &&
             dataHolder.isLimit() &&
             dataHolder.isNewOrder();
   }

   @Override
   public boolean isPriceRequired() {
      return !dataHolder().isTrailingStopLimit();
   }

   @Override
   public int fixId() {
      return FixTags.LIMIT_PRICE.fixId();
   }
   
   @Override
   public int simplifiedViewVerticalGap() {
      return L.getDimensionPixels(R.dimen.order_entry_row_extra_gap_simplified_view_order_type_tab);
   }
   
   @Override
   public Double getInitValue() {
      Double stopPrice = dataHolder().getStopPrice();
      Double limitOffset = dataHolder().getLimitOffset();
      // When either the stop price or the limit offset is missing per S.isNull, the base initial
      // value is used. Otherwise the limit price is derived from the side, the stop price and the
      // offset.
      return S.isNull(stopPrice) || S.isNull(limitOffset) ? super.getInitValue() : Price.calcLmtPrice(dataHolder().side(), stopPrice, limitOffset);
   }
   
   public void syncLabelAndEditor(){
      syncLabelAndEditor(getValue());
   }
   
   @Override
   public void setEditorValue(Double price) {
      super.setEditorValue(price);
      applyAlgoForMarketRules();
   }
   
   @Override
   public void applyEditorAndLabelVisibility(boolean label) {
      super.applyEditorAndLabelVisibility(label);
      
      applyAlgoForMarketRules();
   }

   /**
    * When the item is not editable, the editor, buttons and helper label are all hidden. When it
    * is editable, market mode shows only the helper label, and non-market mode shows the editor
    * and plus/minus buttons. For example, editable=true and market=true hides the editor and
    * buttons and shows the helper.
    */
   public final void applyAlgoForMarketRules() {
      dataHolder();
      if (!isLimitPriceParameter()) return;
      
      final boolean marketMode = isAlgoMarketMode();
      final boolean editable = isEditable();
      
      BaseUIUtil.visibleOrGone(inlineTextEditor(), editable && !marketMode);
      showUpDownButtons(!marketMode && editable);
      m_uiHolder.checkVisibility(editable && marketMode);
      
   }

   @Override
   public boolean decorateWithBidAsk() {
      // Bid/ask decoration is always requested for this row.
      return true;
   }


   @Override
   public int hiddenFocusRequesterId() {
      return R.id.hidden_focus_requester_lmt_price;
   }

}
