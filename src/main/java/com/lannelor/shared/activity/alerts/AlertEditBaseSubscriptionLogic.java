/*
 * Subscription logic for the alert editor that forwards alert info and submission results to the
 * current activity as an IAlertEditProvider, and supplies one reused AlertDetails request plus the
 * failure dialog id and title.
 */
package com.lannelor.shared.activity.alerts;

import alerts.AlertDetails;
import alerts.AlertInfo;

import android.app.Activity;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription;

public class AlertEditBaseSubscriptionLogic extends AlertEditorSubscriptionLogic {

  public AlertEditBaseSubscriptionLogic(StatefullSubscription subscription) {
    super(subscription);
  }
  
  @Override
  public void updateFromAlertInfo(AlertInfo info) {
    Activity act = activity();
    // Info is dropped when there is no activity or it is not an alert editor.
    if (act != null && act instanceof IAlertEditProvider) {
      ((IAlertEditProvider) act).updateFromAlertInfo(info);
    }
  }

  @Override
  public void onAlertSubmitted() {
    ((IAlertEditProvider) activity()).alertSubmitted();
  }
  
  @Override
  public AlertDetails alertDetRequest() {
    return m_alertDetailsRequest;
  }

  /**
   * Created once per logic object and returned by every alertDetRequest call.
   */
  public final AlertDetails m_alertDetailsRequest = new AlertDetails();

  @Override
  public int failedAlertDlgId() {
    return 59;
  }

  @Override
  public int failedAlertTitleRes() {
    return R.string.FAILED_TO_SAVE_ALERT;
  } 
}
