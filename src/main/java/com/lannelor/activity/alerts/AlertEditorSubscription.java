/*
 * Provides the base subscription for editing an alert. Each alert-specific method forwards to one
 * AlertEditorSubscriptionLogic obtained from logic(), and onSubscribe and onUnsubscribe start and
 * stop that logic's subscription. The subscription is not kept while the user is logged out.
 */
package com.lannelor.activity.alerts;

import alerts.AlertInfo;

import com.lannelor.shared.activity.alerts.AlertEditorSubscriptionLogic;
import com.lannelor.shared.activity.alerts.AlertEntryDataHolder;
import com.lannelor.shared.activity.alerts.IAlertEditorSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;

import java.util.List;

public abstract class AlertEditorSubscription extends BaseAlertsSubscription implements
    IAlertEditorSubscription {
  /**
   * Java runs this initializer after the superclass constructor returns, so m_logic is still null
   * during that constructor. The cast requires logic() to return an AlertEditorSubscriptionLogic,
   * or construction throws ClassCastException.
   */
  public AlertEditorSubscriptionLogic m_logic = (AlertEditorSubscriptionLogic) logic();

  @Override
  public AlertInfo savedInstance() {
    return m_logic.savedInstance();
  }

  @Override
  public boolean[] alertChangedFlags() {
    return m_logic.alertChangedFlags();
  }

  @Override
  public List conditionChangedFlags() {
    return m_logic.conditionChangedFlags();
  }

  public void alertId(final Long alertId) {
    m_logic.alertId(alertId);
  }

  @Override
  public AlertInfo lastInfo() {
    return m_logic.lastInfo();
  }

  public AlertEditorSubscription(final BaseSubscription.SubscriptionKey key) {
    // Defaults to an active subscription.
    this(key, true);
  }

  public AlertEditorSubscription(final BaseSubscription.SubscriptionKey key, boolean active) {
    super(key, active);
  }

  @Override
  public void clearSavedData() {
    m_logic.clearSavedData();
  }

  @Override
  public void saveData(AlertEntryDataHolder holder) {
    m_logic.saveData(holder);
  }

  @Override
  public boolean subscribeWhenNotLoggedin() {
    // Returning false means this subscription is not subscribed while the user is logged out.
    return false;
  }

  @Override
  public void onSubscribe() {
    m_logic.subscribe();
  }

  @Override
  public void onUnsubscribe() {
    m_logic.unsubscribe();
  }

  public void createActivateAlert(final boolean error_toast_box, 
      final AlertInfo info_to_save, final boolean activate, final Boolean new_alert, 
      final Runnable after_save) {
    // All five arguments are passed to the logic unchanged, including a null new_alert.
    m_logic.createActivateAlert(error_toast_box, info_to_save, activate, new_alert, after_save);
  }

  public void selectCondition(String conditionId) {
    m_logic.selectCondition(conditionId);
  }
}
