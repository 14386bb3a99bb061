/*
 * Drives an alert-editing screen, using an IAlertEditProvider for the intent, views, dialogs and
 * finishing, and an IAlertEditBaseSubscription for alert state, server requests and messages. init
 * must run first: it resolves the alert id and existing names from the intent or saved bundle,
 * wires the activate and delete buttons, and fills an AlertEntryDataHolder built by the subclass.
 * Later callbacks (resume, activity results, back key, save) read and update that holder and the
 * shared m_alertId, which is null for a new alert. Saving validates the holder's AlertInfo before
 * handing it to the subscription.
 */
package com.lannelor.shared.activity.alerts;

import account.Account;
import account.AllocationDataHolder;

import alerts.AlertInfo;
import alerts.AlertStatus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.util.AbstractCollection;
import java.util.ArrayList;

import utils.S;

public abstract class AlertEditActLogic {

  public IAlertEditBaseSubscription m_subscription;
  public AlertEntryDataHolder m_dataHolder;
  public Button m_activate, m_delete;
  /**
   * Names of existing alerts, used to reject a duplicate name on a new alert; init replaces a
   * missing extra with an empty list.
   */
  public ArrayList m_alertNames;
  /**
   * Null means a new alert; a zero id from the intent or bundle is turned into null by init.
   */
  public Long m_alertId;
  public final IAlertEditProvider m_provider;

  public AlertEditActLogic(IAlertEditProvider provider) {
    m_provider = provider;
  }
  
  public final Intent getIntent() {
    return m_provider.getIntent();
  }
  
  public View findViewById(int id) {
    return m_provider.findViewById(id);
  }   

  public Long alertId() {
    return m_alertId;
  }

  public void init(Bundle bundle) {
    Intent intent = getIntent();
    m_alertNames = intent.getStringArrayListExtra("com.lannelor.activity.alerts.AlertNames");
    if (m_alertNames == null) {
      m_alertNames = new ArrayList();
    }

    // A missing extra yields 0, and only then is the id saved by onSaveInstanceStateGuarded
    // consulted.
    m_alertId = intent.getLongExtra("com.lannelor.act.order.orderId", 0);
    if (bundle != null && m_alertId == 0) {
      m_alertId = bundle.getLong("ALERT_ID");
    }
    // Mapping 0 to null lets every later check test m_alertId == null for the new-alert case.
    if (m_alertId == 0) {
      m_alertId = null;
    }
    m_activate = (Button) findViewById(R.id.button_activate_deactivate);
    m_delete = (Button) findViewById(R.id.button_delete);
    m_activate.setOnClickListener(m_onClickListener);
    m_delete.setOnClickListener(m_onClickListener);

    m_dataHolder = createAlertEntryDataHolder();
    // An existing alert puts the holder in edit mode; a new alert on first creation (no bundle)
    // gets the stored settings email prefilled when one is set.
    if (m_alertId != null) {
      m_dataHolder.setAlertEditMode();
    }
    else if (bundle == null) {
      String email = Config.INSTANCE.email();
      if (BaseUtils.isNotNull(email)) {
        m_dataHolder.setMessage("", email, false);
      }
    }
    
    m_subscription = m_provider.getTheSubscription();
    AlertParamsParcelable alertParams = intent.getParcelableExtra("com.lannelor.activity.alerts.AlertData");
    // On first creation with parcelled params, the holder is seeded from them, plus the account
    // found by allocation id unless it is the select hint; otherwise it restores from the
    // subscription, which holds what onSaveInstanceStateGuarded saved.
    if (bundle == null && alertParams != null) {
      String allocId = intent.getStringExtra("com.lannelor.act.order.account");
      Account account = AllocationDataHolder.findAccountByAllocId(allocId);
      if (account != null && !Account.isSelectHint(account)) {
        m_dataHolder.setAccount(account);
      }
      m_dataHolder.restoreFromParcelable(alertParams);
    }
    else {
      m_dataHolder.restore(m_subscription);
    }

    // Kept hidden until onResumeGuarded decides visibility.
    m_dataHolder.setVisible(false);
    checkButtons(true);
  }

  public abstract AlertEntryDataHolder createAlertEntryDataHolder();
  
  /**
   * Subclass hook for button states, run each time checkButtons(boolean) refreshes the activate
   * label.
   */
  public abstract void checkButtons();

  public void onResumeGuarded() {
    AlertInfo indo = m_subscription.lastInfo();
    updateFromAlertInfo(indo);
    // An existing alert stays hidden until the subscription has its info; a new alert is always
    // shown.
    boolean visible = m_alertId == null || m_subscription.lastInfo() != null;
    m_dataHolder.setVisible(visible);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // An add result appends the returned condition with its logic bind; an edit result applies the
    // bind to the condition, then replaces the one at the returned index, which is -1 when the
    // extra is absent.
    if (resultCode == Activity.RESULT_OK && data != null) {
      Bundle b = data.getExtras();
      if (requestCode == ActivityRequestCodes.ADD_CONDITION_REQUEST) {
        ConditionInfoParcelableWrapper cond = b.getParcelable("com.lannelor.activity.alerts.Condition");
        String bind = b.getString("com.lannelor.activity.alerts.ConditionBind");
        m_dataHolder.addCondition(cond, bind);
      }
      else if (requestCode == ActivityRequestCodes.EDIT_CONDITION_REQUEST) {
        ConditionInfoParcelableWrapper cond = b.getParcelable("com.lannelor.activity.alerts.Condition");
        int index = b.getInt("com.lannelor.activity.alerts.ConditionIndex", -1);
        String bind = b.getString("com.lannelor.activity.alerts.ConditionBind");
        if (cond != null) {
          cond.conditionInfo().logicBind(bind);
        }
        m_dataHolder.changeCondition(index, cond);
      }
    }
  }

  public void destroy() {
    if (m_dataHolder != null) {
      m_dataHolder.destroy();
    }
  }

  public void checkButtons(boolean isActive) {
    checkButtons();
    // While active the button offers DEACTIVATE, otherwise ACTIVATE.
    m_activate.setText(L.getString(isActive ? R.string.DEACTIVATE : R.string.ACTIVATE));
  }

  public void onSaveInstanceStateGuarded(Bundle outState) {
    // The holder is destroyed before its data is handed to the subscription; the id is stored so
    // init can recover it when the intent lacks one.
    m_dataHolder.destroy();
    m_subscription.saveData(m_dataHolder);
    if (m_alertId != null) {
      outState.putLong("ALERT_ID", m_alertId);
    }
  }

  public void saveAlert(boolean force, Boolean activate) {
    saveAlert(force, activate, null);
  }
  
  /**
   * Builds the AlertInfo from the holder and stamps the current id; a validation message stops the
   * save. Otherwise, if settings have no email yet, the alert's email is stored there, and the
   * subscription creates or updates the alert depending on whether the id is null.
   */
  public void saveAlert(boolean force, Boolean activate, Runnable continuation) {
    AlertInfo alert = m_dataHolder.getAlertInfo();
    alert.id(m_alertId);
    String message = validateAlertInfo(alert);
    if (BaseUtils.isNotNull(message)) {
      showValidationMessage(message);
    }
    else {
      if (BaseUtils.isNull(Config.INSTANCE.email())) {
        String email = alert.email();
        if (BaseUtils.isNotNull(email)) {
          Config.INSTANCE.email(email);
          S.log("Settings email updated", true);
        }
      }
      boolean newAlert = m_alertId == null ? true : false;
      m_subscription.createActivateAlert(newAlert, alert, force, activate, continuation);
    }
  }

  public Runnable SAVE_CHANGES = new Runnable() {
    @Override
    public void run() {
      // Exit-dialog save: forced, and a new alert is sent with activate TRUE while an existing one
      // gets null.
      saveAlert(true, m_alertId == null ? Boolean.TRUE : null);
    }
  };

  public Runnable CANCEL_CHANGES = new Runnable() {
    @Override
    public void run() {
      cancelled();
    }
  };

  public Runnable DISCARD_CHANGES = new Runnable() {
    @Override
    public void run() {
      discardChanges();
    }
  };

  public void showValidationMessage(String message) {
    m_subscription.showMessage(message);
  }

  public void discardChanges() {
    m_provider.finish();
  }

  public boolean isAlertChangedByUser() {
    return m_dataHolder.isChangedByUser();
  }

  /**
   * Returns the first problem found, or null, checking in order: no conditions, no name, email,
   * then duplicate name for a new alert only; an existing alert whose name is in m_alertNames
   * passes.
   */
  public final String validateAlertInfo(AlertInfo alert) {
    String email = alert.email();
    String message = null;
    AbstractCollection conditions = alert.conditions();
    if (conditions == null || conditions.isEmpty()) {
      message = L.getString(R.string.ALERT_HAS_NO_CONDITIONS);
    }
    else if (BaseUtils.isNull(alert.name())) {
      message = L.getString(R.string.ALERT_HAS_NO_NAME);
    }
    else {
      message = verifyEmail(email);
      if (message == null && m_alertId == null && m_alertNames.contains(alert.name())) {
        message = L.getString(R.string.ALERT_NAME_ALREADY_EXISTS);
      }
    }
    return message;
  }
  
  /**
   * Returns null for a present, valid email; the message resource ids come from overridable
   * methods at the end of the class.
   */
  public final String verifyEmail(String email) {
    String message = null;
    if (BaseUtils.isNull(email)) {
      String txt = L.getString(alertMissingMailMsg());
      message = txt;
    }
    else if (!AlertsUtility.isEmailValid(email)) {
      String txt = L.getString(alertNotValidMailMsg());
      message = txt;
    }
    return message;
  }


  public void updateFromAlertInfo(AlertInfo info) {
    m_dataHolder.updateFormAlertInfo(info);
    // Null info, or an inactive one, makes the button offer ACTIVATE.
    checkButtons(info != null && info.active().booleanValue() ? true : false);

    m_dataHolder.checkStates();
    if (info != null) {
      checkAlertIsDone(info);
    }
  }

  public void alertSubmitted() {
    // Clearing the changed flag first means the back key no longer prompts after a successful
    // submit.
    m_dataHolder.resetChangedByUser();
    updateFromAlertInfo(m_subscription.lastInfo());
  }
  
  public void showConditionSelect(String logicBind) {
    m_subscription.selectCondition(logicBind);
  }

  public final void checkAlertIsDone(AlertInfo info) {
    // A done alert hides the activate button; only a canceled one also hides delete.
    if (alertIdDone(info)) {
      m_dataHolder.setAlertDone(m_subscription.lastInfo());
      m_activate.setVisibility(View.GONE);
    }
    if (alertCanceled(info)) {
      m_delete.setVisibility(View.GONE);
    }
  }

  // Done once a non-repeatable alert has triggered, or when the alert was canceled.
  public static boolean alertIdDone(AlertInfo info) {
    // && binds tighter than ||, so a canceled status alone is enough, while a triggered alert
    // counts only when not repeatable; e.g. triggered and repeatable, not canceled, gives false.
    return info != null
        && ((info.isTriggered() || BaseUtils.equals(info.status(),
          "Triggered")) && !info.repeatable() || AlertStatus.isCanceled(info.status()));
  }

  public static boolean alertCanceled(AlertInfo info) {
    return info != null && AlertStatus.isCanceled(info.status());
  }

  public View.OnClickListener m_onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Dispatch is by view identity against the two buttons wired in init.
      if (v == m_activate) {
        activateDeactivateAlert();
      }
      else if (v == m_delete) {
        deleteAlert();
      }
    }
  };

  public void deleteAlert() {
    // A new alert (null id) has nothing to delete, so the click is ignored.
    if (m_alertId != null) {
      m_subscription.confirmDeleteState().confirmDelete(m_alertId, true);
    }
  }

  public void activateDeactivateAlert() {
    if (m_alertId != null) {
      AlertInfo info = m_subscription.lastInfo();
      if (info != null) {
        // With unsaved edits the toggle goes through saveAlert, unforced, with the flipped active
        // flag, so edits and state are sent together; otherwise only the toggle request is sent.
        if (m_dataHolder.isChangedByUser()) {
          saveAlert(false, Boolean.valueOf(!info.active().booleanValue()));
        }
        else {
          m_subscription.activateDeactivateAlert(m_alertId, !info.active(), false);
        }
      }
      else {
        m_subscription.showMessage("Unable to activate/deactivate alert, data missing");
      }
    }
  }

  public abstract void cancelled();

  public Activity getActivity() {
    return m_provider.getActivity();
  }
  
  /**
   * Dialog id passed to the provider's showDialog and matched in onCreateDialog.
   */
  static final private int EXIT_DIALOG = 4;

  public Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    // Any other id yields null.
    if (id == EXIT_DIALOG) {
      dialog = createExitDialog();
    }
    return dialog;
  }

  public final Dialog createExitDialog() {
    // Save, Discard and Cancel buttons map to SAVE_CHANGES, DISCARD_CHANGES and CANCEL_CHANGES in
    // that order.
    return BaseUIUtil.createOKCancelDiscardDialog(getActivity(),
      L.getString(R.string.ALERT_EDIT_EXIT_MESSAGE), R.string.SAVE, R.string.DISCARD,
      R.string.CANCEL, SAVE_CHANGES, DISCARD_CHANGES, CANCEL_CHANGES);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    // The back key is always consumed here; other keys are left unhandled.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onBackPressed();
      handled = true;
    }
    return handled;
  }

  public void onBackPressed() {
    // Prompts only when the user changed something; otherwise the screen just finishes.
    if (isAlertChangedByUser()) {
      m_provider.showDialog(EXIT_DIALOG);
    }
    else {
      DISCARD_CHANGES.run();
    }
  }

  /**
   * Overridable so a subclass can supply different email messages to verifyEmail.
   */
  public int alertNotValidMailMsg() {
    return R.string.ALERT_NOT_VALID_EMAIL_MSG;
  }

  public int alertMissingMailMsg() {
    return R.string.ALERT_MISSING_EMAIL_MSG;
  }
}
