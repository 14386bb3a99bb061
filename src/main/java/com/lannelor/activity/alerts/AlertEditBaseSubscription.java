/*
 * Holds the alert edit screen's state across activity instances. It plugs in
 * AlertEditBaseSubscriptionLogic and adds one mutable navigate-away callback that the activity
 * reads and writes.
 */
package com.lannelor.activity.alerts;

import com.lannelor.shared.activity.alerts.AlertEditBaseSubscriptionLogic;
import com.lannelor.shared.activity.alerts.BaseAlertsSubscriptionLogic;
import com.lannelor.shared.activity.alerts.IAlertEditBaseSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;

public class AlertEditBaseSubscription extends AlertEditorSubscription implements
    IAlertEditBaseSubscription {

  public AlertEditBaseSubscription(BaseSubscription.SubscriptionKey key) {
    super(key);
  }
  
  /**
   * Null means no navigation is pending. The activity's navigateAway sets it; a back key, a
   * cancelled prompt or a validation message clears it.
   */
  public Runnable m_navigateAwayCallback;

  @Override
  public BaseAlertsSubscriptionLogic createLogic(StatefullSubscription subscription) {
    return new AlertEditBaseSubscriptionLogic(subscription);
  }
  
  public Runnable navigateAwayCallback(){
    return m_navigateAwayCallback;
  }
  
  public void navigateAwayCallback(final Runnable callback){
    m_navigateAwayCallback = callback;
  }
  
}
