/*
 * Supplies the time-in-force choice for the order entry screen. Its choice list is built from the
 * TIF values in the current order rules, filtered through an OrderEntryTifMainFilter, with each
 * value wrapped in an OrderParamValueHolder. New rules passed to orderRules rebuild that list.
 * update fills the list lazily if none is set yet, then maps the order's TIF onto one of its
 * entries, whether that TIF arrives as a TimeInForce or as text. Validity depends on the order
 * type the provider currently reports, so isValidValue and errorIfInvalid both check the TIF's
 * supported order types against that type.
 */
package com.lannelor.impact.orders.params;

import com.lannelor.handydsa.R;
import com.lannelor.impact.orders.ImpactOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.BaseOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.MainOrderTif;
import com.lannelor.shared.activity.orders.OrderEntryTifMainFilter;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.OrderParamValueHolder;
import com.lannelor.shared.activity.orders.OrderUtils;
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
import orders.TimeInForce;
import orders.TimeInForceToken;

import utils.ArrayUtils;
import utils.S;

public class ImpactOrderParamTimeInForce extends ImpactBaseOrderParamItem {

   /**
    * Arrays.asList gives a fixed-size view over TimeInForceToken.DEFAULT_TIFS, so adding to or
    * removing from this list throws.
    */
   public static List DEF_TIFS = Arrays.asList(TimeInForceToken.DEFAULT_TIFS);
   /**
    * Built once in the constructor from the data holder and applied by allowedValues to the rules'
    * TIF list each time the range is rebuilt.
    */
   public final OrderEntryTifMainFilter m_allowedOrderTypeCriteria;

   /**
    * The Object overloads cast to OrderParamValueHolder and delegate to the typed methods below,
    * so any other argument type throws ClassCastException.
    */
   @Override
   public String getString(Object value) {
      return getString((OrderParamValueHolder) value);
   }

   @Override
   public boolean isValidValue(Object value) {
      return isValidValue((OrderParamValueHolder) value);
   }

   @Override
   public void setEditorValue(Object value) {
      setEditorValue((OrderParamValueHolder) value);
   }

   @Override
   public OrderParamItemDescription getFieldDescription() {
      return BaseOrderEntryDataHolder.FIELD_TIF;
   }

   public ImpactOrderParamTimeInForce(ImpactOrderEntryDataHolder dataHolder, OrderParamUiResParams res) {
      super(dataHolder, res);
      m_allowedOrderTypeCriteria = new OrderEntryTifMainFilter(dataHolder);
   }

   @Override
   public void checkVisibility() {
      setContainerVisible(!oeProvider().isExerciseOrLapse());
   }

   @Override
   public OrderParamUiHolder createOrderParamUiHolder(OrderParamUiResParams res) {
      return new ImpactListUiHolder(Oe2EditorType.TIF, this, res);
   }

   /**
    * Assumes a non-null holder whose paramValue is a TimeInForce with a token.
    */
   public String getString(OrderParamValueHolder value) {
      return ((TimeInForce) value.paramValue()).token().displayName();
   }

   public void setEditorValue(OrderParamValueHolder value) {
      // Swaps the incoming holder for the matching entry already in the range, or for one built
      // from the rules' TIF, so the editor and the range refer to the same entry when a match
      // exists.
      value = syncWithRange(value, getData());
      super.setEditorValue(value);
      TimeInForce tif = null;
      if (value != null) {
         tif = (TimeInForce) value.paramValue();
      }
      ImpactOrderParamUiHolder ui = uiHolder();
      if (ui != null) {
         TimeInForceToken tifToken = tif != null ? tif.token() : null;
         // A null TIF clears the editor text, while the INVALID token shows the localized SELECT
         // prompt instead of a display name.
         if (tif != null)
            ui.updateEditor(BaseUtils.equals(tifToken, TimeInForceToken.INVALID) ? L.getString(R.string.SELECT) : tifToken.displayName());
         else
            ui.updateEditor("");
      }
   }

   @Override
   public void orderRules(OrderRulesResponse rules) {
      super.orderRules(rules);
      // The range is rebuilt here because allowedValues reads orderRules().tifs(), which changes
      // whenever new rules arrive.
      setData(createRange());
   }

   @SuppressWarnings("unchecked")
   @Override
   public void setData(List data) {
      super.setData(data);
      S.log("ImpactOrderParamTimeInForce.setData:" + data);
   }

   private List createRange() {
      List range = new ArrayList();

      List<TimeInForce> vals = allowedValues();
      for (TimeInForce tif : vals) {
        range.add(new OrderParamValueHolder(tif));
      }

      return range;
   }

   @SuppressWarnings("ConstantConditions")
   @Override
   public List allowedValues() {
      // When the rules carry no TIF list, an empty list comes back, so createRange yields an empty
      // range.
      List vals = orderRules().tifs();
      return !S.isNull(vals) ? ArrayUtils.filter(vals, m_allowedOrderTypeCriteria) : Collections.emptyList();
   }

   @Override
   public void update(AbstractOrderData data) {
      // The range is built here only when none has been set yet; after that, only orderRules and
      // syncRangeAndUpdateDecoration replace it.
      if (S.isNull(getData())) {
         List range = createRange();
         if (!S.isNull(range)) {
            setData(range);
         }
      }

      // The order's TIF is either a TimeInForce, matched by object, or something else, matched by
      // its text through BaseUtils.notNull. For a transmitted order, an unknown name is kept as a
      // new TimeInForce rather than dropped.
      Object tif = data.getTIF();
      if (tif instanceof TimeInForce) {
         setValue(syncWithRange(new OrderParamValueHolder((TimeInForce) tif), getData()));
      } else {
         setValue(syncWithRange(BaseUtils.notNull(tif), this.getData(), oeProvider().isTransmitted()));
      }
   }

   /**
    * Looks the value up first in the range, using the holders' equals, and then in the rules' raw
    * TIF list by paramValue. If neither matches, the value is returned as given. Example: if the
    * range holds DAY and GTC holders and a fresh GTC holder arrives, the range's GTC instance is
    * returned.
    */
   private OrderParamValueHolder syncWithRange(OrderParamValueHolder value, List data) {
      if (value == null)
         return null;

      int index = -1;
      if (!S.isNull(data)) {
         index = data.indexOf(value);
      }

      if (index >= 0) {
         value = (OrderParamValueHolder) data.get(index);
      } else {
         List vals = orderRules().tifs();
         if (S.isNotNull(vals))
            index = vals.indexOf(value.paramValue());
         if (index >= 0) {
            TimeInForce tif = (TimeInForce) vals.get(index);
            value = new OrderParamValueHolder(tif);
         }
      }

      return value;
   }

   @SuppressWarnings("ConstantConditions")
   public final OrderParamValueHolder syncWithRange(String original, List data, boolean addTifIfNotFound) {
      OrderParamValueHolder value = OrderUtils.findTifInRange(data, original);
      TimeInForce tif = (TimeInForce) value.paramValue();
      if ( TimeInForce.isInvalid(tif)) {
         value = OrderUtils.findTif(orderRules().tifs(), original);
         tif = (TimeInForce) value.paramValue();
      }
      if ( TimeInForce.isInvalid(tif) && addTifIfNotFound) {
         if (BaseUtils.isNotNull(BaseUtils.notNull(original.trim())))
            value = new OrderParamValueHolder(new TimeInForce(original, -1, true));
      }

      return value;
   }

   public boolean isValidValue(OrderParamValueHolder value) {
      return isAllowedTif(value != null ? (TimeInForce) value.paramValue() : null);
   }

   /**
    * A TIF that is null, has no token, or has the INVALID token is never allowed. Otherwise
    * acceptance is decided by its supported order types against the current order type's token,
    * which is null when no order type is set.
    */
   public final boolean isAllowedTif(TimeInForce tif) {
      TimeInForceToken tifToken = tif != null ? tif.token() : null;
      boolean allowed = tifToken != null && !BaseUtils.equals(tifToken, TimeInForceToken.INVALID);
      if (allowed) {
         OrderType orderType = oeProvider().orderType();
         allowed = MainOrderTif.acceptsByOrderType(tif.supportedOrderTypes(), orderType != null ? orderType.token() : null);
      }
      return allowed;
   }

   @SuppressWarnings("ConstantConditions")
   @Override
   public String errorIfInvalid() {
      // Assumes getValue() is not null. An error message is produced only when both the TIF token
      // and the order type token exist and the type is not accepted; a missing token on either
      // side returns null.
      OrderParamValueHolder value = (OrderParamValueHolder) getValue();
      TimeInForce tif = (TimeInForce) value.paramValue();
      TimeInForceToken tifToken = tif != null ? tif.token() : null;
      List supportedOrderTypes = tif != null ? tif.supportedOrderTypes() : null;
      OrderType orderType = oeProvider().orderType();
      OrderTypeToken orderTypeToken = orderType != null ? orderType.token() : null;
      if (tifToken != null && orderTypeToken != null && !MainOrderTif.acceptsByOrderType(supportedOrderTypes, orderTypeToken)) {
         return L.getString(R.string.TIF_IS_NOT_PERMITTED_FOR_ORDER_TYPE_ERROR,
                  tifToken.displayName(),
                  tifToken.key(),
                  orderTypeToken.displayName(),
                  orderTypeToken.displayShortName());
      }
      return null;
   }

   public void syncRangeAndUpdateDecoration() {
      // Rebuilds the range from the current rules and filter before reapplying the row label's
      // invalid decoration.
      setData(createRange());
      applyRowLabelInvalidDecoration();
   }

   @SuppressWarnings("ConstantConditions")
   public void applyDefaultValueRestriction() {
      // MainOrderTif decides from the rules, the current range's TIFs, the new-order flag and the
      // order type token. When it returns null, the current selection is left unchanged.
      TimeInForce tif = MainOrderTif.getForceSelectedTif(
               orderRules(),
               getTifData(),
               oeProvider().isNewOrder(),
               oeProvider().orderTypeToken());
      if (tif != null) {
         setValue(new OrderParamValueHolder(tif));
      }
   }

   @SuppressWarnings("unchecked")
   public final List getTifData() {
      List tifs = new ArrayList();
      List range = getData();
      if (S.isNotNull(range)) {
         for (Object next : range) {
            tifs.add(((OrderParamValueHolder) next).paramValue());
         }
      }
      return tifs;
   }

   @Override
   public int hiddenFocusRequesterId() {
      return R.id.hidden_focus_requester_tif;
   }
}
