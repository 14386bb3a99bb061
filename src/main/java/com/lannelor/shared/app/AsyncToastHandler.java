/*
 * Buffers toast messages and hands all of them to the activity as snackbars on the next refresh.
 * asyncToastNotify and clear change the list under its lock, then pass updateShownToast to the
 * login subscription's UI runner, which runs it only when an activity exists and async message
 * checks are allowed.
 */
package com.lannelor.shared.app;

import android.app.Activity;

import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.shared.notification.IAsyncToastHandler;

import control.Control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import notify.AsyncToastMessage;

public class AsyncToastHandler implements IAsyncToastHandler
{
   private final ILoginSubscription m_loginSubscription;
   private final List m_msgList = new ArrayList();

   public AsyncToastHandler(ILoginSubscription loginSubscription)
   {
      m_loginSubscription = loginSubscription;
   }

   @Override
   public void asyncToastNotify(AsyncToastMessage msg)
   {
      synchronized (m_msgList)
      {
         m_msgList.add(msg);
      }
      asyncToastChanged();
   }

   @Override
   public void updateShownToast(Activity activity)
   {
      // When the activity does not allow async toasts, the buffer is kept for a later refresh.
      if (!(activity instanceof ISharedBaseActivity) || !((ISharedBaseActivity) activity).allowAsyncToast())
         return;
      synchronized (m_msgList)
      {
         // Shows every buffered toast in arrival order, then empties the list, so each toast is
         // shown once.
         for (Iterator iter = m_msgList.iterator(); iter.hasNext();)
         {
            ((ISharedBaseActivity) activity).showAsyncToastSnackbar((AsyncToastMessage) iter.next());
         }
         m_msgList.clear();
      }
   }

   @Override
   public void clear()
   {
      synchronized (m_msgList)
      {
         m_msgList.clear();
      }
      // The refresh after clearing finds nothing to show.
      asyncToastChanged();
   }

   private void asyncToastChanged()
   {
      m_loginSubscription.tryToRunInUI(() ->
      {
         if (m_loginSubscription.activity() != null 
               && Control.instance().notificationManager().isCheckAsyncMessagesAllowed())
         {
            updateShownToast(m_loginSubscription.activity());
         }
      });
   }
}
