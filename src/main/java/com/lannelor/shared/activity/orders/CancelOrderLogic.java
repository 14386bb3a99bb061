/*
 * Starts an order cancel for a provider, first asking for a manual cancel time when the account
 * requires one. startToCancel either shows ManualCancelTimeDialog, whose positive action calls
 * cancelOrderInt with the chosen milliseconds, or cancels at once with no time. cancelOrderInt
 * checks the provider's permission, calls cancelStarted, and sends a CancelOrderMessage whose
 * result goes to the provider's processor.
 */
package com.lannelor.shared.activity.orders;

import account.Account;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import control.Control;

import orders.CancelOrderMessage;
import orders.ICancelOrderProcessor;

import utils.S;

public class CancelOrderLogic
{
  public interface ICancelOrderDataProvider
  {
    boolean cancelIsAllowed();

    void cancelStarted();

    ICancelOrderProcessor cancelOrderProcessor();

    Long orderId();

    Runnable negativeCalBack();

    DialogInterface.OnDismissListener dialogDismissListener();

    FragmentActivity activity();
  }

  public final ICancelOrderDataProvider m_provider;

  public CancelOrderLogic(ICancelOrderDataProvider provider)
  {
    m_provider = provider;
  }

  public void startToCancel(Account account)
  {
    if (Account.isManualOrderCancelTimeRequired(account))
      showManualCancelTimeDialog(account);
    else
      cancelOrderInt(null);
  }

  public final void cancelOrderInt(Long manualCancelTime)
  {
    if (m_provider.cancelIsAllowed())
    {
      // cancelStarted runs before the request is sent, so the provider's state is set before any
      // reply can arrive.
      m_provider.cancelStarted();
      CancelOrderMessage coMsg = CancelOrderMessage.createRequest(null, m_provider.orderId(), null, manualCancelTime);
      Control.instance().requestCancelOrder(coMsg, m_provider.cancelOrderProcessor());
    }
    else
    {
      // A refused cancel only logs a warning; the provider gets no callback.
      S.warning("order cancel is not allowed");
    }
  }

/////////////////////////////////////// manual cancel time dialog ///////////////////////////////////////////

  public final void showManualCancelTimeDialog(Account account)
  {
    ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
    // The listener is attached before the arguments are set and the dialog is shown.
    setCancelTimeDialogListener(dialog, manualCancelTimeRunnable(dialog), m_provider.negativeCalBack());
    dialog.setInitialArguments();
    dialog.show(m_provider.activity().getSupportFragmentManager(), "manualCancelTimeTag");
  }

  /**
   * Attaches to an existing dialog the same positive and negative actions that
   * showManualCancelTimeDialog uses.
   */
  public void setCancelTimeDialogListener(ManualCancelTimeDialog dialog)
  {
    setCancelTimeDialogListener(dialog, manualCancelTimeRunnable(dialog), m_provider.negativeCalBack());
  }

  public final void setCancelTimeDialogListener(ManualCancelTimeDialog dialog, Runnable positiveRunnable,
                                           Runnable negativeRunnable)
  {
    dialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(positiveRunnable,
      negativeRunnable, m_provider.dialogDismissListener()));
  }

  public final Runnable manualCancelTimeRunnable(final ManualCancelTimeDialog dialog)
  {
    return new Runnable()
    {
      @Override
      public void run()
      {
        // The dialog values are read when the user confirms, not when the runnable is created.
        cancelOrderInt(dialog.getValuesInMilliSeconds());
      }
    };
  }
}
