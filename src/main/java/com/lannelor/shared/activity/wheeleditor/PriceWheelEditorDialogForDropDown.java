/*
 * Shows a price drop-down on top of the integer wheel, where each wheel position is one price
 * increment. createIntent turns the current and maximum prices into wheel units. The click
 * listener converts the chosen position back through convertIntSelectionToDoublePrice and the
 * price rule before passing it to orderParam.applyValue. The constructor assigns its fields after
 * the superclass has been built, then creates and initializes the controller and shows the dialog
 * shortly after. When the controller listens for market data, the wheel gets less height to leave
 * room for the ask, mid and bid rows.
 */
package com.lannelor.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.IOrderEntryHolder;
import com.lannelor.shared.activity.orders.OrderParamItemWheelEditor;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.BaseWheelEditorController;
import com.lannelor.shared.ui.component.PriceWheelConrollerForDropDown;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;
import com.lannelor.shared.util.IDestroyable;

import control.Price;
import control.PriceRule;
import control.Record;

public class PriceWheelEditorDialogForDropDown extends IntegerWheelEditorDialogForDropDown
    implements IDestroyable {
  public final Record m_record;
  public final IOrderEntryHolder m_oeHolder;
  public final Price m_incVal;
  public final boolean m_isNoneItemAllowed;
  public final PriceRule m_priceRule;
  public final OrderParamItemWheelEditor m_orderParam;
  public final boolean m_highlightSelected;
  public boolean m_extraItem;

  public PriceWheelEditorDialogForDropDown(final Activity owner, final PriceRule priceRule,
                                           final Price currentPrice, final Price incVal,
                                           final Price maxPrice, final OrderParamItemWheelEditor orderParam, final Record record, ViewGroup rootView,
                                           View anchorView, boolean isNoneItemAllowed, IOrderEntryHolder orderEntryHolder, boolean highlightSelected) {
    super(owner, createIntent(currentPrice, incVal, maxPrice),
        new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, Double value) {
            dialog.dismiss();

            // The listener receives a wheel position in increment units, or a sentinel, and it is
            // converted to a price before being applied.
            orderParam.applyValue(convertIntSelectionToDoublePrice(value, incVal.value(), priceRule));
          }
        }, rootView, anchorView);

    m_record = record;
    m_oeHolder = orderEntryHolder;
    m_orderParam = orderParam;
    m_priceRule = priceRule;
    m_incVal = incVal;
    m_isNoneItemAllowed = isNoneItemAllowed;
    m_highlightSelected = highlightSelected;

    // Adds the mid-price row height in getAskMidBidContainerHeight; it is set before
    // initController, which reads it through wheelHeight.
    m_extraItem = m_isNoneItemAllowed || m_orderParam.isMidPriceWidgetAllowedToDisplay();

    // Called once the fields are assigned: any call made during the superclass constructor sees
    // m_priceRule as null and creates no controller.
    createController();

    Intent args = wheelIntent();

    initController(args);

    // show the dialog after a short delay
    owner.getWindow().getDecorView().postDelayed(() -> {
      // Posting to the owner's decor view runs show on the UI thread about 110 ms after the
      // constructor returns.
      this.show();
    }, 110);
  }

  @Override
  public ViewGroup createContent(Context context) {
    return (ViewGroup) LayoutInflater.from(context).inflate(R.layout.wheel_for_price_drop_down_new, null);
  }

  @Override
  public int wheelHeight(Intent args) {
    int height = super.wheelHeight(args);
    // Reached from initController only after its null check on the controller.
    if (((PriceWheelConrollerForDropDown) controller()).isListeningForMD()) {
      // leave room for the ask/mid/bid items
      return height - getAskMidBidContainerHeight();
    }
    return height;
  }

  public static Intent createIntent(Price currentPrice, Price incVal, Price maxPrice) {
    double incrementValue = incVal.value();
    double value = currentPrice.value();

    // An empty current price maps to Double.MAX_VALUE, which convertIntSelectionToDoublePrice
    // turns back into PriceRule.EMPTY_VALUE; otherwise a price of 101.25 with a 0.25 increment
    // gives position 405, and a maximum of 150 gives 600.
    WheelAdapterLogicHolder adapterLogicHolder = new WheelAdapterLogicHolder(
        PriceRule.isEmptyValue(value) ? Double.MAX_VALUE :
            value / incrementValue,1.0);
    if (maxPrice != null) {
      adapterLogicHolder.max(maxPrice.value() / incrementValue);
    }

    Intent intent = new Intent();
    intent.putExtra("com.lannelor.activity.wheeleditor.init_info",
        adapterLogicHolder);
    return intent;
  }

  @Override
  public void createController(ViewGroup rootView) {
    if (m_priceRule != null) {
      controller(
          instantiateController(rootView, m_incVal.value(), m_priceRule, m_record, m_isNoneItemAllowed, m_oeHolder, m_orderParam, m_highlightSelected));
    }
  }

  public PriceWheelConrollerForDropDown instantiateController(ViewGroup rootView, double incVal, PriceRule priceRule, Record record,
                                                                 boolean isNoneItemAllowed, IOrderEntryHolder orderEntryHolder, OrderParamItemWheelEditor orderParam,
                                                                 boolean highlightSelected) {
    return new PriceWheelConrollerForDropDown(rootView, incVal, priceRule, record, isNoneItemAllowed, orderEntryHolder, orderParam,
        highlightSelected);
  }

  /**
   * Return height of container, which keeps ask mid bid items
   * @return height in pixels
   */
  public final int getAskMidBidContainerHeight() {
    // Three ask, mid and bid rows plus the mid-price row when m_extraItem is set; 48 px rows and a
    // 56 px mid-price row give 144 + 56 = 200 px.
    int askHeight = L.getDimensionPixels(R.dimen.order_entry_drop_down_ask_mid_bid_item_height);

    return askHeight * 3 + (m_extraItem? L.getDimensionPixels(R.dimen.order_entry_drop_down_midprice_item_height) : 0);
  }






  public static Double convertIntSelectionToDoublePrice(Double value,
                                                        Double incVal, PriceRule priceRule) {
    // value is unboxed for these comparisons, so it must not be null; Double.MIN_VALUE marks the
    // None choice.
    if (value == Double.MIN_VALUE) {
      return PriceRule.NONE_VALUE;
    }

    // Position 405 with a 0.25 increment becomes 101.25, which the rule then turns into a Price; a
    // missing rule or a null Price yields null.
    value = value == Double.MAX_VALUE ? PriceRule.EMPTY_VALUE : value * incVal;

    Price price = priceRule != null ? priceRule.getPrice(value) : null;

    return  price != null ? price.value() : null;
  }

  @Override
  public void destroy() {
    BaseWheelEditorController c =  controller();
    // Only controllers that implement IDestroyable are released; others are left as they are.
    if (c instanceof IDestroyable) {
      IDestroyable d =(IDestroyable)c;
      d.destroy();
    }
  }

  @Override
  public int itemsTopBottomGapResId() {
    return R.dimen.order_entry_drop_down_item_top_bottom_gap;
  }
}
