/*
 * Shows or hides two attach-order notices in an order-parameter section, based on view mode, cash
 * quantity and switch states. The available notice appears only when the section is visible, the
 * attach button is clicked, no switch is checked, the view is not simplified and the quantity is
 * not cash. The not-available notice appears only for cash quantity outside simplified mode. Each
 * setter stores its flag and then recomputes both visibilities.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class DescriptionController extends AttachController {

  public final TextView m_attachOrderNotAvailable;
  public final TextView m_attachOrderAvailable;
  public final AttachOrdersButtonController m_attachOrdersBtnCtrl;
  public final AttachOrderSwitchController[] m_attachOrderSwitchCtrls;
  public boolean m_isSimplified;
  public boolean m_isCashQuantity;
  public String m_tradingCurrency;

  public DescriptionController(View containerView, Activity activity, OrderParamItemDropDown parentControl,
                        AttachOrdersButtonController attachOrdersBtnCtrl,
                        AttachOrderSwitchController... attachOrderSwitchCtrls) {
    super(containerView, activity, parentControl);
    m_attachOrdersBtnCtrl = attachOrdersBtnCtrl;
    m_attachOrderSwitchCtrls = attachOrderSwitchCtrls;
    m_attachOrderNotAvailable = (TextView) containerView.findViewById(R.id.attachOrderNotAvailable);
    m_attachOrderAvailable = (TextView) containerView.findViewById(R.id.attachOrderAvailable);
  }

  public void setCashQuantity(boolean isCashQuantity, String currency){
    m_isCashQuantity = isCashQuantity;
    m_tradingCurrency = currency;
    // The not-available text is formatted with the trading currency.
    m_attachOrderNotAvailable.setText(L.getString(R.string.ATTACH_ORDER_NOT_AVAILABLE, currency));
    checkVisibility();
  }

  public void setSimplifiedView(boolean isSimplifiedView) {
    m_isSimplified = isSimplifiedView;
    checkVisibility();
  }

  @Override
  public boolean isSupported(int orderTypeId) {
    // Order type ids of 2 and above are supported; 0 and 1 are not.
    return orderTypeId > 1;
  }

  @Override
  public void checkVisibility(){
    super.checkVisibility();
    boolean showAttachToOrder = (isVisible() && m_attachOrdersBtnCtrl.isClicked());
    // Any checked switch hides the available notice. With no switches passed, the loop leaves the
    // value unchanged.
    for (AttachOrderSwitchController attachOrderSwitchCtrl: m_attachOrderSwitchCtrls) {
      showAttachToOrder = showAttachToOrder && !attachOrderSwitchCtrl.isChecked();
    }
    m_attachOrderAvailable.setVisibility(!m_isSimplified && !m_isCashQuantity && showAttachToOrder ? View.VISIBLE : View.GONE);
    m_attachOrderNotAvailable.setVisibility(m_isCashQuantity && !m_isSimplified ? View.VISIBLE : View.GONE);
  }

}
