/*
 * Queues asynchronous prompt messages and keeps at most one of them on screen, always the newest
 * queued one, as the managed dialog with id 145. Messages arrive through asyncPromptNotify and are
 * stored in m_msgList with a checkbox state and a saved-state Bundle keyed by message id;
 * asyncPromptsChanged then hands updateShownPrompt to the login subscription's UI runner. Before a
 * dialog is replaced or closed, clearShownPrompt saves its checkbox and instance state so that
 * showing it again can restore them. Choosing an option queues a reply PromptMessage on AWorker
 * and removes the message, which lets the next queued prompt appear. Options with additional
 * fields first reveal a manual time picker and reply only when its next button is pressed.
 */
package com.lannelor.shared.app;

import account.Account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.melrelia.CAPOrderTimeItem;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.BaseConfirmationDialogData;
import com.lannelor.shared.activity.orders.IManualOrderTimeAvailabilityProvider;
import com.lannelor.shared.msg.ButtonMessage;
import com.lannelor.shared.msg.Suppressible;
import com.lannelor.shared.notification.IAsyncPromptHandler;
import com.connection.util.BaseUtils;

import contract.PromptMessage;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import messages.tags.FixTags;

import utils.S;

public class AsyncPromptHandler implements IAsyncPromptHandler
{
   /**
    * Passed as the second argument of every S.log call in this class.
    */
   private static boolean              DEBUG            = true;

   /**
    * Supplies the UI runner and the current activity that asyncPromptsChanged uses.
    */
   private final ILoginSubscription    m_loginSubscription;
   // Used asynch. So don't forget synchronized block to access members
   private final List                  m_msgList        = new ArrayList();
   // The current dialog its status, to be used asynch. So don't forget synchronized block to access members
   private final Map                   m_suppressCheckState = new HashMap();
   // The current dialog its savedInstance bundles, to be used asynch. So don't forget synchronized block to access members
   private final Map                   m_dialogBundle       = new HashMap();
   /**
    * Dialog currently on screen, or null; processMsg compares against it to drop a message whose
    * id is already being shown.
    */
   private ButtonMessage               m_shownDialog        = null;

   public AsyncPromptHandler(ILoginSubscription loginSubscription)
   {
      m_loginSubscription = loginSubscription;
   }

   @Override
   public void clear()
   {
      // The monitor of m_msgList guards all three collections, so they are cleared together.
      synchronized (m_msgList)
      {
         m_msgList.clear();
         m_suppressCheckState.clear();
         m_dialogBundle.clear();
      }
      // With the list empty, the refresh makes updateShownPrompt close any dialog still open.
      asyncPromptsChanged();
   }

   /**
    * Removes only the first queued message with this id; the map entries are keyed by id, so they
    * go with it. A null id does nothing.
    */
   private void removeMessageById(String messageId)
   {
      if (messageId == null)
         return;
      synchronized (m_msgList)
      {
         for (Iterator iterator = m_msgList.iterator(); iterator.hasNext();)
         {
            PromptMessage msg = (PromptMessage) iterator.next();
            if (BaseUtils.equals(msg.messageId(), messageId))
            {
               m_suppressCheckState.remove(messageId);
               m_dialogBundle.remove(messageId);
               iterator.remove();
               return;
            }
         }
      }
   }

   @Override
   public void clearShownPrompt(Activity activity)
   {
      // Removes the managed dialog that showDialog created with the same id 145.
      activity.removeDialog(145);
      synchronized (m_msgList)
      {
         if (m_shownDialog != null)
         {
            // State is stored under the shown message's id so re-showing that message restores it;
            // clearUpDialog calls this before removeMessageById, which then deletes these entries.
            m_suppressCheckState.put(m_shownDialog.messageId(), m_shownDialog.isChecked());
            m_dialogBundle.put(m_shownDialog.messageId(), m_shownDialog.onSaveInstanceState());
         }
      }
      m_shownDialog = null;
   }

   @Override
   public void updateShownPrompt(Activity activity)
   {
      // Activities that are not ISharedBaseActivity, or that refuse async dialog recreation, leave
      // the current dialog and queue untouched.
      if (!(activity instanceof ISharedBaseActivity))
         return;
      if (!((ISharedBaseActivity) activity).allowAsyncDialogRecreate())
         return;
      final PromptMessage msg;
      final Boolean suppressState;
      synchronized (m_msgList)
      {
         final int size = m_msgList.size();
         if (size > 0)
         {
            // The last element is the newest message; with queue [A, B], B is shown, and once B is
            // answered and removed, A is shown next.
            msg = (PromptMessage) m_msgList.get(size - 1);
            suppressState = msg != null ? (Boolean) m_suppressCheckState.get(msg.messageId()) : null;
         }
         else
         {
            msg = null;
            suppressState = null;
         }
      }
      if (msg != null)
      {
         // check if another active dialog is being show with the same message id
         if (!sameMessageId(m_shownDialog, msg))
         {
            clearShownPrompt(activity);
            showDialog(activity, msg, suppressState != null && suppressState.booleanValue());
         }
      }
      else if (m_shownDialog != null)
      {
         clearShownPrompt(activity);
      }
   }

   @Override
   public void asyncPromptNotify(PromptMessage msg)
   {      
      String messageId = msg.messageId();
      S.log("Async prompt received, id=" + messageId, DEBUG);
      boolean isNewMessage = false;
      synchronized (m_msgList)
      {
         // A rejected message is dropped entirely and never queued.
         if (processMsg(msg))
         {
            m_msgList.add(msg);
            // A new message starts with an unchecked box and an empty Bundle, replacing any state
            // left under the same id.
            m_suppressCheckState.put(msg.messageId(), false);
            m_dialogBundle.put(msg.messageId(), new Bundle());
            isNewMessage = true;
         }
      }
      if (isNewMessage)
      {
         asyncPromptsChanged();
         S.log("Async prompt shown, id=" + messageId, DEBUG);
      }
      else
      {
         S.log("Async prompt not shown, id=" + messageId, DEBUG);
      }
   }

   /**
    * Rejects a message when it is suppressible and its id has been hidden through Suppressible, or
    * when its id matches the dialog on screen; ids that are queued but not shown are not checked
    * here.
    */
   private boolean processMsg(PromptMessage msg)
   {
      String messageId = msg.messageId();
      if (msg.hasSuppress() && Suppressible.getMessageHidden(messageId))
         return false;
      if (sameMessageId(m_shownDialog, msg))
         return false;
      return true;
   }

   private void showDialog(Activity activity, final PromptMessage msg, boolean checkState)
   {
      // Messages without option fields get the plain dialog; otherwise the variant with extra
      // fields is built from the Bundle saved for this id.
      final AsyncPromptDialogData data = BaseUtils.isNull(msg.optionFields()) ? createDialogData(activity, msg)
            : createOptionFieldDialogData(activity, msg);
      m_shownDialog = data.createDialog(activity, 145, checkState);
      m_shownDialog.showDialog();
   }

   private AsyncPromptDialogData createDialogData(Activity activity, final PromptMessage msg)
   {
      return new AsyncPromptDialogData(activity, msg);
   }

   private AdditionalFieldAsyncPromptDialogData createOptionFieldDialogData(Activity activity,
         final PromptMessage msg)
   {
      // Locked because m_dialogBundle is read.
      synchronized (m_msgList)
      {
         return new AdditionalFieldAsyncPromptDialogData(activity, msg, (Bundle) m_dialogBundle.get(msg.messageId()));
      }
   }

   /**
    * True only when both the dialog and the message exist, both ids pass BaseUtils.isNotNull, and
    * the ids are equal, so a null dialog never matches.
    */
   private static boolean sameMessageId(ButtonMessage dialog, PromptMessage msg)
   {
      String activeMsgId = dialog != null ? dialog.messageId() : null;
      String currentMsgId = msg != null ? msg.messageId() : null;
      return BaseUtils.isNotNull(activeMsgId) && BaseUtils.isNotNull(currentMsgId)
            && BaseUtils.equals(activeMsgId, currentMsgId);
   }

   private void asyncPromptsChanged()
   {
      // The refresh runs only when there is a current activity and async message checks are
      // allowed; otherwise the queue stays as it is until a later refresh.
      m_loginSubscription.tryToRunInUI(() ->
      {
         if (m_loginSubscription.activity() != null
               && Control.instance().notificationManager().isCheckAsyncMessagesAllowed())
         {
            updateShownPrompt(m_loginSubscription.activity());
         }
      });
   }
   
   /**
    * Dialog data that turns the button the user picks into a reply message and closes the prompt.
    */
   private class AsyncPromptDialogData extends BaseConfirmationDialogData
   {
      protected final Activity      m_activity;
      protected final PromptMessage m_message;

      public AsyncPromptDialogData(Activity activity, final PromptMessage msg)
      {
         super(msg);
         m_activity = activity;
         m_message = msg;
      }

      @Override
      public ButtonMessage.ISelectionListener createSelectionListener(final ButtonMessage dialog)
      {
         return new ButtonMessage.ISelectionListener()
         {
            @Override
            public void optionSelected(final String selection)
            {
               onOptionSelected(dialog, selection);
            }
         };
      }
      
      /**
       * The reply carries the original request id, subtype and order id plus the chosen option and
       * display status. Without an AWorker instance no reply is queued, but the dialog is still
       * cleared.
       */
      protected void onOptionSelected(final ButtonMessage dialog, final String selection)
      {
         AWorker worker = AWorker.instance();
         if (worker != null)
         {
            worker.addTask(new Runnable()
            {
               @Override
               public void run()
               {
                  Control.instance().sendMessage(new PromptMessage(requestId(), m_message.subType(), m_message.orderID(),
                        selection, calculateDisplayStatus(dialog)), null);
               }
            });
         }
         // Cleared at once, without waiting for the queued send to run.
         clearUpDialog(dialog);
      }

      /**
       * Order matters: close and save state, remove the message (dropping that state), then
       * refresh so the next queued prompt is shown.
       */
      protected void clearUpDialog(ButtonMessage dialog)
      {
         clearShownPrompt(m_activity);
         removeMessageById(dialog.messageId());
         
         S.log("Async prompt closed, id=" + dialog.messageId(), DEBUG);
         asyncPromptsChanged();
      }
   }

   /**
    * Variant for messages with option fields, where some options need a manual time value before
    * the reply is sent.
    */
   private class AdditionalFieldAsyncPromptDialogData extends AsyncPromptDialogData
   {
      /**
       * Option whose extra fields are open; restored from the saved Bundle after recreation.
       */
      private String m_selectedOption;
      private CAPOrderTimeItem m_manualOrderTimeControl;
      private String m_manualOrderTime;

      /**
       * Passed to CAPOrderTimeItem, reporting a new order with manual order time supported.
       */
      final IManualOrderTimeAvailabilityProvider MANUAL_ORDER_TIME_PROVIDER = new IManualOrderTimeAvailabilityProvider()
            {
               @Override
               public boolean isNewOrder()
               {
                  return true;
               }
               
               @Override
               public boolean isManualOrderTimeSupported()
               {
                  return true;
               }
            };
      
      public AdditionalFieldAsyncPromptDialogData(Activity activity, final PromptMessage msg, Bundle dialogBundle)
      {
         super(activity, msg);
         // The Bundle is null when no entry exists for this message id.
         if (!BaseUtils.isNull(dialogBundle))
         {
            m_selectedOption = dialogBundle.getString("SELECTED_OPTION");
            m_manualOrderTime = dialogBundle.getString("MANUAL_ORDER_TIME");
         }
      }

      @Override
      public ButtonMessage createDialog(Activity activity, int dialogId, boolean checkState)
      {
         ButtonMessage dialog = super.createDialog(activity, dialogId, checkState, true);
         dialog.allowDismiss(false);
         
         dialog.saveInstanceListener(new ButtonMessage.OnSaveInstanceListener()
         {
            @Override
            public void onSaveInstance(Bundle outBundle)
            {
               // Writes only once the picker exists, that is after showAdditionalFields; before
               // that the Bundle stays empty and the dialog reopens with plain buttons.
               if (m_manualOrderTimeControl != null)
               {
                  outBundle.putString("SELECTED_OPTION", m_selectedOption);
                  outBundle.putString("MANUAL_ORDER_TIME", m_manualOrderTimeControl.getStringValue());
               }
            }
         });
         // A restored selection reopens the extra fields at once, so a recreated dialog looks as
         // it did before.
         if (BaseUtils.isNotNull(m_selectedOption))
         {
            showAdditionalFields(dialog, m_selectedOption);
         }
         return dialog;
      }
      
      @Override
      protected void onOptionSelected(final ButtonMessage dialog, final String selection)
      {
         // Options with additional fields do not reply here; picking the option already open does
         // nothing, and picking a different one shows the fields for that option.
         if (m_message.showAdditionalFields(selection))
         {
            if (!BaseUtils.equals(m_selectedOption, selection))
            {
               showAdditionalFields(dialog, selection);
            }
         }
         else
         {
            super.onOptionSelected(dialog, selection);
         }
      }
      
      private void showAdditionalFields(final ButtonMessage dialog, String selectedOption)
      {
         // The picker is built only once per dialog data, so switching options keeps the time
         // already entered.
         m_selectedOption = selectedOption;
         dialog.findViewById(R.id.option_field_container).setVisibility(View.VISIBLE);
         dialog.findViewById(R.id.option_field_next).setVisibility(View.VISIBLE);
         TextView labelView = (TextView) dialog.findViewById(R.id.option_field_label);

         View pickerView = dialog.findViewById(R.id.manual_order_time_container);
         if (m_manualOrderTimeControl == null)
         {
            m_manualOrderTimeControl = new CAPOrderTimeItem(MANUAL_ORDER_TIME_PROVIDER, m_activity, pickerView, AOrderParamItem.OrderChangeCallback.DUMMY_CALLBACK);
            // First showing takes its default from the account's manual order time for the
            // message's account id; otherwise the saved string is restored.
            if (m_manualOrderTime == null)
            {
               m_manualOrderTimeControl.generateLabelValue(Account.getManualOrderTimeAccount(m_message.accountId()));
            }
            else
            {
               m_manualOrderTimeControl.restoreField(m_manualOrderTime);
            }
         }
         
         // An unknown fix tag id only logs an error and leaves the label unchanged.
         final int optionFieldFixtagId = getOptionFieldFixTagId();
         if (FixTags.MANUAL_ORDER_TIME.fixId() == optionFieldFixtagId)
         {
            labelView.setText(R.string.MANUAL_ORDER_TIME);
         }
         else if (FixTags.MANUAL_ORDER_CANCEL_TIME.fixId() == optionFieldFixtagId)
         {
            labelView.setText(R.string.MANUAL_CANCEL_TIME);
         }
         else
         {
            S.err("Unknown fixtagId at additional option field data: " + optionFieldFixtagId);
         }
         
         (dialog.findViewById(R.id.option_field_next)).setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               sendMessage(dialog);
            }
         });
         ViewGroup buttonArea = dialog.buttons();
         // Dims the selected option's button; with buttons "Yes" and "No" and "Yes" selected,
         // "Yes" gets alpha 0.6 and "No" 1.0. Every child of the button area is cast to Button.
         for (int i = 0, size = buttonArea.getChildCount(); i < size; i++)
         {
            final Button button = (Button) buttonArea.getChildAt(i);
            float alpha = m_selectedOption.equals(button.getText().toString()) ? 0.6f : 1.0f;
            button.setAlpha(alpha);
         }
      }
      
      private void sendMessage(ButtonMessage dialog)
      {
         // Same reply as the base class, plus the picked time under the tag chosen by the field's
         // fix tag id and HAS_MANUAL_ORDER_TIME_UI set to true.
         final PromptMessage retMsg = new PromptMessage(requestId(), m_message.subType(), m_message.orderID(),
               m_selectedOption, calculateDisplayStatus(dialog));
         Long manualOrderTime = m_manualOrderTimeControl.getValuesInMilliSeconds();
         final int fixtagId = getOptionFieldFixTagId();
         if (FixTags.MANUAL_ORDER_TIME.fixId() == fixtagId)
         {
            retMsg.add(FixTags.MANUAL_ORDER_TIME.mkTag(manualOrderTime));
         }
         else if (FixTags.MANUAL_ORDER_CANCEL_TIME.fixId() == fixtagId)
         {
            retMsg.add(FixTags.MANUAL_ORDER_CANCEL_TIME.mkTag(manualOrderTime));
         }
         else
         {
            // An unknown id still sends the reply, just without a time tag.
            S.err("Unknown fixtagId at additional option field data: " + fixtagId);
         }
         retMsg.add(FixTags.HAS_MANUAL_ORDER_TIME_UI.mkTag(true));
         AWorker worker = AWorker.instance();
         if (worker != null)
         {
            worker.addTask(new Runnable()
            {
               @Override
               public void run()
               {
                  Control.instance().sendMessage(retMsg, null);
               }
            });
         }
         clearUpDialog(dialog);
      }

      /**
       * Parses the first comma-separated entry of the selected option's additional fields; for
       * "123,x" it returns 123. An unparsable entry is logged and 0 is returned, which matches
       * neither tag branch in the callers.
       */
      private int getOptionFieldFixTagId()
      {
         String[] split = m_message.getAdditionalFieldsForOption(m_selectedOption).split(",", -1);
         int fixtagId = 0;
         try
         {
            fixtagId = Integer.parseInt(split[0]);
         }
         catch (NumberFormatException e)
         {
            S.err("Additional option field fixtag failed to parse: " + split[0], e);
         }
         return fixtagId;
      }
   }
   
   /**
    * Dialog currently on screen, or null when none is shown.
    */
   @Override
   public ButtonMessage shownDialog()
   {
      return m_shownDialog;
   }
}
