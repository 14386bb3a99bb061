/*
 * Runs the screen for creating or editing one alert. The activity hands nearly every lifecycle
 * event, key press, dialog and activity result to an inner PhoneAlertEditActLogic, which builds a
 * PhoneAlertEntryDataHolder for the form fields. State that must outlive the activity (the alert
 * id and a pending navigate-away callback) lives in an AlertEditBaseSubscription that
 * getSubscription finds or creates lazily. navigateAway stores a callback there; a later save or
 * discard runs it, while a back key, a cancel or a validation message clears it. The overflow menu
 * offers five actions, and onPrepareDialog enables them from the last loaded alert info.
 */
package com.lannelor.activity.alerts;

import alerts.AlertInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.main.IAwayNavigationActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.alerts.AlertEditActLogic;
import com.lannelor.shared.activity.alerts.AlertEntryDataHolder;
import com.lannelor.shared.activity.alerts.AlertNewConditionParamItem;
import com.lannelor.shared.activity.alerts.AlertParamItemEditText;
import com.lannelor.shared.activity.alerts.AlertParamsParcelable;
import com.lannelor.shared.activity.alerts.IAlertEditBaseSubscription;
import com.lannelor.shared.activity.alerts.IAlertEditProvider;
import com.lannelor.shared.activity.alerts.IAlertEditorSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigDialog;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import utils.TwsPrivacyModeSnackbar;

public class AlertEditActivity extends BaseActivity<AlertEditBaseSubscription> implements IAlertEditProvider,
    IPageConfigurable, IAwayNavigationActivity {
  /**
   * Resolves the container view through the provider before calling the base constructor, so
   * subclasses pass only layout ids and supply their own update(Object).
   */
  public abstract static class PhoneAlertParamItemEditText extends AlertParamItemEditText {
    public PhoneAlertParamItemEditText(IAlertEditProvider pageProvider, int containerId, int valueId, int maxLength,
        final AOrderParamItem.OrderChangeCallback callback) {
      super(pageProvider.getActivity(), pageProvider.findViewById(containerId), valueId, maxLength, callback);
    }

    /**
     * The cast needs the container to be a TextInputLayout in the layout, or it throws
     * ClassCastException; restore calls this only after the first layout pass.
     */
    public void setAnimationOn() {
      ((TextInputLayout) container()).setHintAnimationEnabled(true);
    }
  }

  private AlertEditBaseSubscription m_subscription;
  private PhoneAlertEditActLogic m_logic;

  @Override
  public BaseSubscription.SubscriptionKey createSubscriptionKey() {
    return SubscriptionMgr.ALERT_EDIT;
  }

  @Override
  public void onCreateGuarded(final Bundle savedInstanceState) {
    // Keeps the soft keyboard hidden when the window first appears, even though the form contains
    // text fields.
    getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
    setContentView(R.layout.alert_entry);

    // Must follow setContentView, because the logic's constructor looks up the button panels with
    // findViewById; with the order reversed those lookups find no views and the constructor fails.
    m_logic = new PhoneAlertEditActLogic(this);
    m_logic.init(savedInstanceState);

    // The toolbar's navigation icon goes through the logic's back-key path instead of finishing
    // directly, so the pending navigate-away callback is cleared and the logic's back handling
    // applies.
    getTwsToolbar().getNavigationView().setOnClickListener(view -> m_logic.onKeyDown(KeyEvent.KEYCODE_BACK, null));
    new TwsPrivacyModeSnackbar().showIfNeeded(this, findViewById(R.id.button_holder));
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    m_logic.onResumeGuarded();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Guards the case where m_logic was never assigned, so destroy is only called on a created
    // logic.
    if (m_logic != null) {
      m_logic.destroy();
    }
  }

  @Override
  public void onActivityResultGuarded(final int requestCode, final int resultCode, final Intent data) {
    // The logic handles the result before the base class sees it.
    m_logic.onActivityResult(requestCode, resultCode, data);
    super.onActivityResultGuarded(requestCode, resultCode, data);
  }

  @Override
  public void checkButtons() {
    m_logic.checkButtons();
  }

  @Override
  public void onSaveInstanceStateGuarded(final Bundle outState) {
    super.onSaveInstanceStateGuarded(outState);
    m_logic.onSaveInstanceStateGuarded(outState);
  }

  @Override
  public void orderRequestFailed(final String reason) {
  }

  @Override
  public AlertEditBaseSubscription getSubscription() {
    // Reuses an existing subscription for this key when one is found, and creates a fresh one only
    // when none exists. In that case m_logic must already be set, because its alert id is copied
    // into the new subscription; a null id leaves the subscription's id unset, which marks a new
    // alert.
    if (m_subscription == null) {
      m_subscription = locateSubscription();
    }
    if (m_subscription == null) {
      m_subscription = new AlertEditBaseSubscription(createSubscriptionKey());
      if (m_logic.alertId() != null) {
        m_subscription.alertId(m_logic.alertId());
      }
    }
    return m_subscription;
  }

  @Override
  public boolean supportsTheming() {
    return true;
  }

  @Override
  public Dialog onCreateDialog(int id) {
    final Dialog rv = m_logic.onCreateDialog(id);
    // The logic gets the first chance to build the dialog; a null result means the id is not its
    // own and falls back to the base activity.
    return rv == null ? super.onCreateDialog(id) : rv;
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    final boolean rv = m_logic.onKeyDown(keyCode, event);
    // When the logic consumes the key it returns true and the base handling is skipped.
    return !rv ? super.onKeyDown(keyCode, event) : rv;
  }

  @Override
  public IAlertEditBaseSubscription getTheSubscription() {
    return getSubscription();
  }

  @Override
  public void showConditionSelect(final String conditionId) {
    m_logic.showConditionSelect(conditionId);
  }

  @Override
  public void updateFromAlertInfo(final AlertInfo info) {
    m_logic.updateFromAlertInfo(info);
  }

  @Override
  public void alertSubmitted() {
    m_logic.alertSubmitted();
  }

  @Override
  public void navigateAway(final Runnable runnable) {
    m_logic.navigateAway(runnable);
  }

  @Override
  public void updateMainOrderFromOrderData() {
  }

  /**
   * Binds the shared alert-editing logic to this activity's button panels and routes saves and
   * discards through the subscription's navigate-away callback.
   */
  public class PhoneAlertEditActLogic extends AlertEditActLogic {

    public final Button m_saveBtn;
    public final View m_buttonPanel;
    public final View m_createButtonPanel;

    /**
     * Save calls saveAlert(true, null) for an existing alert, Create calls saveAlert(true, TRUE)
     * for a new one, and Cancel discards changes.
     */
    public PhoneAlertEditActLogic(IAlertEditProvider provider) {
      super(provider);
      m_createButtonPanel = provider.findViewById(R.id.button_panel_create);
      m_buttonPanel = provider.findViewById(R.id.button_panel);
      m_saveBtn = (Button) m_buttonPanel.findViewById(R.id.button_save);
      BaseUIUtil.accessabilityDescription(m_saveBtn, null, "SAVE_BTN");
      m_saveBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          saveAlert(true, null);
        }
      });
      Button btn = (Button) m_createButtonPanel.findViewById(R.id.button_create);
      BaseUIUtil.accessabilityDescription(btn, null, "CREATE_BTN");
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          saveAlert(true, Boolean.TRUE);
        }
      });
      btn = (Button) m_createButtonPanel.findViewById(R.id.button_cancel);
      BaseUIUtil.accessabilityDescription(btn, null, "CANCEL_BTN");
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          discardChanges();
        }
      });
    }

    @Override
    public AlertEntryDataHolder createAlertEntryDataHolder() {
      return new PhoneAlertEntryDataHolder(m_provider);
    }

    @Override
    public void checkButtons() {
      // Save is enabled only after a user change. Exactly one panel is visible: the create/cancel
      // panel while alertId() is null (a new alert), the save panel once an id exists.
      m_saveBtn.setEnabled(isAlertChangedByUser());
      BaseUIUtil.visibleOrGone(m_createButtonPanel, alertId() == null);
      BaseUIUtil.visibleOrGone(m_buttonPanel, alertId() != null);
    }

    @Override
    public void saveAlert(boolean dismissDialog, Boolean activate, final Runnable afterSave) {
      // With a pending navigate-away callback, the save runs without dismissing the dialog, and
      // after it completes runs the caller's afterSave followed by the pending callback. For
      // example, after navigateAway(null) stores m_exit, a successful save finishes the activity.
      // Without a pending callback the base save runs unchanged.
      final Runnable cb_temp = AlertEditActivity.this.getSubscription().navigateAwayCallback();
      if (cb_temp != null) {
        super.saveAlert(false, activate, new Runnable() {
          @Override
          public void run() {
            if (afterSave != null) {
              afterSave.run();
            }
            cb_temp.run();
          }
        });
      } else {
        super.saveAlert(dismissDialog, activate, afterSave);

      }

    }

    /**
     * A null callback falls back to m_exit, which finishes the activity. The callback is stored
     * before onBackPressed so that a save or discard reached from the back handling can find and
     * run it.
     */
    public void navigateAway(final Runnable theCallback) {
      final Runnable cb = theCallback == null ? m_exit : theCallback;
      AlertEditActivity.this.getSubscription().navigateAwayCallback(cb);
      onBackPressed();
    }

    @Override
    public void showValidationMessage(String message) {
      // A failed validation clears the pending callback, so a later manual save after correcting
      // the form does not navigate away unexpectedly.
      resetNavigateAwayCallback();
      super.showValidationMessage(message);
    }

    @Override
    public void discardChanges() {
      // A pending navigate-away callback replaces the base discard entirely; the base discard runs
      // only when no callback is stored.
      final Runnable cb = AlertEditActivity.this.getSubscription().navigateAwayCallback();
      if (cb != null) {
        cb.run();
      } else {
        super.discardChanges();
      }
    }

    @Override
    public void cancelled() {
      // Cancelling the prompt abandons the navigation, so the stored callback is dropped.
      resetNavigateAwayCallback();
    }

    /**
     * The default navigate-away action, which just finishes the activity.
     */
    public final Runnable m_exit = new Runnable() {
      @Override
      public void run() {
        m_provider.finish();
      }

    };

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
      // A back key clears any callback left from an earlier navigateAway before the base handling
      // runs.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        resetNavigateAwayCallback();
      }
      return super.onKeyDown(keyCode, event);
    }

    public final void resetNavigateAwayCallback() {
      AlertEditActivity.this.getSubscription().navigateAwayCallback(null);
    }

  }

  /**
   * Supplies the phone layout's form fields (name, email, message) and section headers to the
   * shared alert entry holder.
   */
  public static class PhoneAlertEntryDataHolder extends AlertEntryDataHolder {

    public PhoneAlertEntryDataHolder(final IAlertEditProvider provider) {
      super(provider);
    }

    /**
     * These fields stay null until createParamItems and createNameItem assign them; setMessage,
     * getMessage, getEmail and restore rely on that having happened.
     */
    public PhoneAlertParamItemEditText m_message;
    public PhoneAlertParamItemEditText m_email;
    public PhoneAlertParamItemEditText m_name;

    /**
     * Assigned in postInit; the header accessors throw a NullPointerException if called before it.
     */
    public SectionWrapper m_conditionSection;
    public SectionWrapper m_settingsSection;

    @Override
    public TextView conditionSectionHeader() {
      return m_conditionSection.header();
    }

    @Override
    public TextView settingsSectionHeader() {
      return m_settingsSection.header();
    }

    @Override
    public void createParamItems(final IAlertEditProvider provider, final Activity activity) {
      super.createParamItems(provider, activity);
      // Integer.MAX_VALUE as the maximum length leaves the email and message fields effectively
      // unlimited.
      m_email = new PhoneAlertParamItemEditText(provider, R.id.email_holder, R.id.email, Integer.MAX_VALUE,
          m_callback) {
        @Override
        public void update(Object o) {
          // email
          setValue(((AlertInfo) o).email());
        }
      };
      m_message = new PhoneAlertParamItemEditText(provider, R.id.message_holder, R.id.message, Integer.MAX_VALUE,
          m_callback) {
        @Override
        public void update(Object o) {
          // message, unless it is the placeholder mark
          final String msg = ((AlertInfo) o).message();
          if (!BaseUtils.equals("$MESSAGE$", msg)) {
            setValue(msg);
          }
        }
      };
    }

    @Override
    public AlertNewConditionParamItem newCondition(IAlertEditProvider provider) {
      // The new-condition item starts with an empty, mutable list.
      return new AlertNewConditionParamItem(provider, new ArrayList<>(),
          provider.findViewById(R.id.new_condition_holder), Integer.MAX_VALUE);
    }

    @Override
    public AlertParamItemEditText createNameItem(IAlertEditProvider provider) {
      // Assigns m_name as well as returning it, so restore can turn on its hint animation later.
      return m_name = new PhoneAlertParamItemEditText(provider, R.id.name_holder, R.id.name, Integer.MAX_VALUE,
          m_callback) {
        @Override
        public void update(Object o) {
          // name
          setValue(((AlertInfo) o).name());
        }
      };
    }

    @Override
    public void postInit() {
      super.postInit();
      m_conditionSection = new SectionWrapper(m_provider, R.id.condition_section);
      m_settingsSection = new SectionWrapper(m_provider, R.id.settings_section);
    }

    @Override
    public void addParamItems() {
      // Email and message are added after the base items, so they follow them in the holder's
      // list.
      super.addParamItems();
      add(m_email);
      add(m_message);
    }

    @Override
    public void setMessage(String message, String email, boolean callFromUi) {
      // A programmatic update mutes change tracking so that filling the fields does not count as a
      // user edit and enable Save; tracking is unmuted again afterwards. Updates from the UI are
      // tracked normally.
      if (!callFromUi) {
        muteChangedByUser(true);
      }
      m_message.setValue(message);
      m_email.setValue(email);
      if (!callFromUi) {
        muteChangedByUser(false);
      }
    }

    @Override
    public void restore(final IAlertEditorSubscription subscription) {
      super.restore(subscription);
      // One-shot: the listener removes itself on the first layout pass, then waits 1000 ms before
      // turning on hint animation for the three text fields. The handler check skips this when the
      // root view is no longer attached.
      root().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
          root().getViewTreeObserver().removeOnGlobalLayoutListener(this);
          root().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (root().getHandler() != null) {
                m_name.setAnimationOn();
                m_email.setAnimationOn();
                m_message.setAnimationOn();
              }
            }
          }, 1000);
        }
      });
    }

    /**
     * Finds the section view by id, then its R.id.title child, which serves as the header.
     */
    public static class SectionWrapper {
      public final TextView m_header;

      public SectionWrapper(final IAlertEditProvider pageProvider, int sectionId) {
        m_header = (TextView) pageProvider.findViewById(sectionId).findViewById(R.id.title);
      }

      public TextView header() {
        return m_header;
      }
    }

    @Override
    public void restoreFromParcelable(AlertParamsParcelable entity) {
      super.restoreFromParcelable(entity);
      // Only the message is set here from the parcelable on top of what the base restore does.
      m_message.setValue(entity.message());
    }

    @Override
    public String getMessage() {
      return m_message.getValue();
    }

    @Override
    public String getEmail() {
      return m_email.getValue();
    }
  }

  /**
   * Create and Save share one action: for a new alert (no id) it calls saveAlert(true, TRUE), for
   * an existing one saveAlert(false, null). Activate and Deactivate share activateDeactivateAlert,
   * which toggles the state.
   */
  @Override
  public List<PageConfigContext> configItemsList() {
    List<PageConfigContext> list = new ArrayList<PageConfigContext>();
    Runnable saveR = new Runnable() {
      @Override
      public void run() {
        boolean isNew = m_logic.alertId() == null;
        m_logic.saveAlert(isNew, isNew ? Boolean.TRUE : null);
      }

    };
    list.add(new PageConfigContext(L.getString(R.string.CREATE_ALERT), PageConfigContext.PageConfigType.ACTION, saveR,
        null, "Create" + "Alert"));
    list.add(new PageConfigContext(L.getString(R.string.SAVE_CHANGES), PageConfigContext.PageConfigType.ACTION, saveR,
        null, "SaveChanges"));
    list.add(new PageConfigContext(L.getString(R.string.DEACTIVATE), PageConfigContext.PageConfigType.ACTION,
        m_logic::activateDeactivateAlert, null, "Deactivate"));
    list.add(new PageConfigContext(L.getString(R.string.ACTIVATE), PageConfigContext.PageConfigType.ACTION,
        m_logic::activateDeactivateAlert, null, "Activate"));
    list.add(new PageConfigContext(L.getString(R.string.DELETE), PageConfigContext.PageConfigType.ACTION,
        m_logic::deleteAlert, null, "Delete"));
    return list;
  }

  @Override
  public void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Only for dialog id 82, and only when it implements IPageConfigDialog, are the menu entries
    // enabled from the current state.
    if (id == 82) {
      if (dialog instanceof IPageConfigDialog) {
        // lastInfo may be null; then _active is false.
        AlertInfo alertInfo = m_subscription.lastInfo();
        // Example: an existing, active, not-done alert with no user edits enables only Deactivate
        // and Delete. A new alert enables only Create, and only while it is not done.
        boolean _notDone = !AlertEditActLogic.alertIdDone(alertInfo);
        boolean _active = alertInfo != null && alertInfo.active();
        boolean _new = m_logic.alertId() == null;
        IPageConfigDialog dlg = (IPageConfigDialog) dialog;
        List<Pair<String, Boolean>> commands = new ArrayList<Pair<String, Boolean>>();
        commands.add(new Pair(L.getString(R.string.CREATE_ALERT), _notDone && _new));
        commands.add(
            new Pair(L.getString(R.string.SAVE_CHANGES), 
                  _notDone && !_new && m_logic.isAlertChangedByUser()));
        commands.add(new Pair(L.getString(R.string.ACTIVATE), _notDone && !_new && !_active));
        commands.add(new Pair(L.getString(R.string.DEACTIVATE), _notDone && !_new && _active));
        commands.add(new Pair(L.getString(R.string.DELETE), !_new));
        dlg.showConfigItems(commands);
      }
    }
  }
  @Override
  public View findViewById(int id) {
    // Public so the logic and parameter items can resolve views through the IAlertEditProvider
    // interface.
    return super.findViewById(id);
  }


  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_default_back_3dot;
  }
}
