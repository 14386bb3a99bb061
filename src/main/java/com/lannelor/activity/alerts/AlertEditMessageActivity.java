/*
 * Shows a transparent screen for editing an alert's text message. AlertEditMessageActLogic, built
 * after the layout is inflated, handles dialogs, keys and the toolbar back button, and the
 * activity only forwards to it and opens dialogs on its behalf through showTheDialog.
 */
package com.lannelor.activity.alerts;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alerts.AlertEditMessageActLogic;
import com.lannelor.shared.activity.alerts.IAlertEditMessageProvider;

public class AlertEditMessageActivity extends BaseActivity implements IAlertEditMessageProvider {
  private AlertEditMessageActLogic m_logic;

  @Override
  public void onCreateGuarded(final Bundle savedInstanceState) {
    setContentView(R.layout.alert_text_message_editor_all);
    // Created after setContentView so that init can find the layout's views.
    m_logic = new AlertEditMessageActLogic(this);
    m_logic.init();
    getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Routed as a back key with a null event, so the logic decides how to leave the screen.
        m_logic.onKeyDown(KeyEvent.KEYCODE_BACK, null);
      }
    });
  }

  @Override
  public Dialog onCreateDialog(int id) {
    final Dialog rv = m_logic.onCreateDialog(id);
    return rv == null ? super.onCreateDialog(id) : rv;
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    final boolean rv = m_logic.onKeyDown(keyCode, event);
    // Base key handling runs only when the logic does not consume the key.
    return !rv ? super.onKeyDown(keyCode, event) : rv;
  }

  @Override
  public boolean isTransparent() {
    return true;
  }

  @Override
  public void showTheDialog(int id) {
    // Lets the logic open a dialog by id; the activity then builds it through onCreateDialog,
    // which asks the logic first.
    showDialog(id);
  }
  @Override
  public View findViewById(int id) {
    return super.findViewById(id);
  }


  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_default_back;
  }

}
