/*
 * Holds the data of an unsupported order under a subscription key; subscribing and unsubscribing
 * do nothing, so the data stays until replaced.
 */
package com.lannelor.impact.transactionhistory;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;

/*
  class for handing unsupported order data in ordersandtradesview
 */
public final class UnsupportedOrderSubscription extends StatefullSubscription {

  /**
   * Readable either directly or through `getOrderData`.
   */
  public UnsupportedOrderData orderData;

  @Override
  public void onSubscribe() {

  }

  @Override
  public void onUnsubscribe() {

  }

  public UnsupportedOrderSubscription(BaseSubscription.SubscriptionKey a_subscrKey) {
    super(a_subscrKey);
  }

  public final UnsupportedOrderData getOrderData() {
    return orderData;
  }

  public final void setOrderData(UnsupportedOrderData orderData) {
    this.orderData = orderData;
  }
}
