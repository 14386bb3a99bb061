/*
 * Keeps only the latest wizard message, so a new one replaces an older one not yet shown, and
 * shows it on the activity when the login subscription's UI refresh runs and the activity allows
 * async wizards.
 */
package com.lannelor.shared.app;

import android.app.Activity;

import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.shared.notification.IAsyncWizardHandler;

import control.Control;

import notify.AsyncWizardMessage;

public class AsyncWizardHandler implements IAsyncWizardHandler
{
   private final ILoginSubscription m_loginSubscription;

   /**
    * Volatile so updateShownWizard can read it without the lock; writes happen under this object's
    * lock.
    */
   private volatile AsyncWizardMessage m_msg;

   public AsyncWizardHandler(ILoginSubscription loginSubscription)
   {
      m_loginSubscription = loginSubscription;
   }

   @Override
   public void asyncWizardNotify(AsyncWizardMessage msg)
   {
      synchronized (this)
      {
         m_msg = msg;
      }
      asyncWizardChanged();
   }

   @Override
   public void updateShownWizard(Activity activity)
   {
      // When the activity cannot show wizards, the message is kept for a later refresh.
      if (!(activity instanceof ISharedBaseActivity))
         return;
      if (!((ISharedBaseActivity) activity).allowAsyncWizard())
         return;
      // Local copy so the check below clears only this message and not one that replaced it.
      final AsyncWizardMessage msg = m_msg;
      if (msg != null)
      {
         ((ISharedBaseActivity) activity).showAsyncWizard(msg);
         // The message is cleared after showing, so it is shown once and a later refresh does not
         // show it again. A newer message that arrived meanwhile is kept.
         synchronized (this)
         {
            if (m_msg == msg)
               m_msg = null;
         }
      }
   }

   private void asyncWizardChanged()
   {
      m_loginSubscription.tryToRunInUI(() ->
      {
         if (m_loginSubscription.activity() != null
               && Control.instance().notificationManager().isCheckAsyncMessagesAllowed())
         {
            updateShownWizard(m_loginSubscription.activity());
         }
      });
   }
}
