/*
 * Drives the data side of the strategies screen: it queries strategies from the shared PDF manager
 * with the current configuration, routes their updates and errors, and holds UI state for the
 * activity. Strategy updates clear the error flag and make the activity rebuild its rows;
 * performance updates and errors go first to the child PdfExpandedRowSubscription that serves the
 * expanded row. State objects show the reset confirmation, a long toast for strategy errors and
 * other user messages. It also keeps the expanded row and the last subscribe key, so a resume with
 * unchanged settings does not query again.
 */
package com.lannelor.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.IExpandedRowSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.SuppressibleDialogEx;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;

import messages.MessageProxy;

import pdf.PdfPerformanceScannerType;

import utils.HtmlToText;
import utils.S;

public class PdfStrategiesSubscription extends ParentSubscription
{
// relations
    @SuppressWarnings("hiding")
    public static final String[] DATA_KEYS = new String[]
    {
        PdfDataListener.STRATEGIES, PdfDataListener.PERFORMANCE,
    };

// attributes
    public final UserMessageState m_userMessageState = new UserMessageState();
    public final ConfirmResetState m_confirmResetState = new ConfirmResetState();
    public final LongToastState m_toastState = new LongToastState();
    /**
     * Only the two keys of DATA_KEYS are handled in onUpdate; any other key is ignored.
     */
    public final PdfDataListener m_listener = new PdfDataListener(DATA_KEYS)
    {
        @Override
        public void onUpdate(final String _key)
        {
            final PdfStrategiesActivity activity = (PdfStrategiesActivity) activity();

            // A strategies update clears an earlier error before the UI is notified; a performance
            // update only refreshes the child subscription through updateIfValid.
            if (BaseUtils.equals(_key, PdfDataListener.STRATEGIES))
            {
                m_strategiesError = false;
                notifyUI();

                // activity() can be null; the rows are then built when onResumeGuarded runs init.
                if (activity != null)
                {
                    activity.onStrategiesLoaded();
                }
            }
            else if (BaseUtils.equals(_key, PdfDataListener.PERFORMANCE))
            {
                ((PdfExpandedRowSubscription) childSubscription()).updateIfValid();
            }
        }

        @Override
        public void onError(
            final String _key, final String _message, final Integer _errType,
            final boolean _blocking, final MessageProxy _msgProxy)
        {
            if (BaseUtils.equals(_key, PdfDataListener.STRATEGIES))
            {
                // A strategies error becomes a long toast with HTML tags stripped and sets the
                // error flag, then returns so no user message is added.
                final String msg = HtmlToText.removeTags(_message);
                m_toastState.showToast(msg, 11);
                m_strategiesError = true;
                return;
            }
            else if (BaseUtils.equals(_key, PdfDataListener.PERFORMANCE))
            {
                // The expanded-row subscription may consume a performance error; if it does not,
                // that error, like errors for any other key, falls through to a user message.
                if (((PdfExpandedRowSubscription) childSubscription()).processError(
                    _message, _errType, _blocking, _msgProxy))
                {
                    return;
                }
            }
            m_userMessageState.showUserMessage(_message);
        }
    };

    public String m_lastSubscribeKey;

    public PdfStrategiesTableRow m_expandedRow;
    public boolean m_allowedToShow = true;
    public boolean m_strategiesError;

// init
    public PdfStrategiesSubscription(
        final Activity _activity)
    {
        super(_activity);
        SubscriptionMgr.setSubscription(this);
    }

// overrides
    @Override
    public ChildSubscription createChildSubscription()
    {
        return new PdfExpandedRowSubscription(this);
    }

    public IExpandedRowSubscription expandedRowSubscription()
    {
        return (IExpandedRowSubscription) childSubscription();
    }

    @Override
    public void onUnsubscribe()
    {
    }

    public void onPause()
    {
        clearStateSync(m_toastState);
    }

    @Override
    public void resubscribe()
    {
        // No query is repeated here: the screen is marked not allowed to show, the UI is notified
        // and the activity, if present, is finished.
        m_allowedToShow = false;
        notifyUI();

        final Activity activity = activity();
        if (activity != null)
        {
            activity.finish();
        }
    }

// operations
    @Override
    public void onSubscribe()
    {
        final boolean deltaNeutral = Config.INSTANCE.pdfDeltaNeutral();
        // pdfMaxLegs is stored as text; a value that is not an integer makes parseInt throw
        // NumberFormatException.
        final int numberOfLegs = Integer.parseInt(Config.INSTANCE.pdfMaxLegs());
        final boolean includeStockLeg = Config.INSTANCE.pdfIncludeStockLeg();

        S.log("PdfStrategiesSubscription subscribe() deltaNeutral=" + deltaNeutral
            + "; numberOfLegs=" + numberOfLegs + ", includeStockLeg=" + includeStockLeg, true);

        // Example: delta neutral, 4 legs and no stock leg give the key "true;4;false"; the same
        // key as last time means the current results still match the settings, so nothing is
        // queried.
        final String cfgStr = buildCfgStr(deltaNeutral, numberOfLegs, includeStockLeg);
        if (!BaseUtils.equals(cfgStr, m_lastSubscribeKey))
        {
            S.log(" subscribe key changed - subscribing: queryStrategies(" + cfgStr + ")...", true);

            // The key is stored before querying, and rows are collapsed because any expanded row
            // belongs to the previous results.
            m_lastSubscribeKey = cfgStr;
            ((PdfStrategiesActivity) activity()).collapseAllRows();

            // The query uses this listener and the PNL scanner type; the base onSubscribe runs
            // only after it.
            APdfManager.instance().queryStrategies(m_listener, deltaNeutral,
                numberOfLegs, includeStockLeg, PdfPerformanceScannerType.PNL);
            super.onSubscribe();

            S.log("PdfStrategiesSubscription subscribed ", true);
        }
        else
        {
            S.log(" subscribe key was not changed - do nothing", true);
        }
    }

    public void showConfirmResetDlg()
    {
        S.log("PdfStrategiesSubscription.showConfirmResetDlg()");
        m_confirmResetState.showConfirmMessage();
    }

    public static String buildCfgStr(
        final boolean deltaNeutral, final int numberOfLegs, final boolean includeStockLeg)
    {
        return deltaNeutral + ";" + numberOfLegs + ";" + includeStockLeg;
    }

// accessors
    public boolean allowedToShow()
    {
        return m_allowedToShow;
    }

    public PdfStrategiesTableRow expandedRow()
    {
        return m_expandedRow;
    }

    public void expandedRow(
        final PdfStrategiesTableRow _expandedRow)
    {
        m_expandedRow = _expandedRow;
    }

    public PdfDataListener pdfDataListener()
    {
        return m_listener;
    }

    public boolean strategiesError()
    {
        return m_strategiesError;
    }

// nested types
    public final class ConfirmResetState extends ConfirmationState
    {
        public ConfirmResetState()
        {
            // Yes and No serve as the button labels.
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        @Override
        public Dialog createOKCancelDiscardDialog(
            final Activity _activity,
            final String _msg,
            final int _btnOkId,
            final int _btnCancelId,
            final int _btnDiscardId,
            final Runnable _okRunnable,
            final Runnable _discardRunnable,
            final Runnable _retryRunnable)
        {
            // Builds a SuppressibleDialogEx with the ok and discard runnables and the message.
            return new SuppressibleDialogEx(_activity,
                79, _okRunnable, _discardRunnable, _msg);
        }

        @Override
        public void onCancel()
        {
        }

        @Override
        public void onOk()
        {
            S.log("PdfStrategiesSubscription.ConfirmBackState.onOk()");
            // Confirming runs the reset on the activity, which resets the chart and returns to
            // PdfContractActivity.
            final PdfStrategiesActivity activity = (PdfStrategiesActivity) activity();
            activity.resetConfirmed();
        }

        public void showConfirmMessage()
        {
            S.log("PdfStrategiesSubscription.ConfirmBackState.showConfirmMessage()");
            showMessage(L.getString(R.string.ALL_USR_ADJ_WILL_BE_LOST));
        }
    }

    /**
     * Keeps a toast on screen past its normal duration by showing it again on each one-second tick
     * of a CountDownTimer, and hides the activity's loading view when shown.
     */
    public class LongToastState extends ToastState
    {
        public CountDownTimer m_countDownTimer;
        public Toast m_toast;

        @Override
        public void showImpl(
            final Activity _activity)
        {
            showImpl((PdfStrategiesActivity) _activity);
        }

        public void showImpl(
            final PdfStrategiesActivity _activity)
        {
            super.showImpl(_activity);

            // The loading view is hidden because after a strategies error no rows will fill the
            // list.
            _activity.onError();

            // re-shows the toast every second to keep it visible longer than a single toast duration
            m_countDownTimer = new CountDownTimer(1000 * (this.m_toast.getDuration() - 2), 1000)
            {
                @Override
                public void onFinish()
                {
                    // At the end of the count the state clears itself; the field is nulled first
                    // so late ticks do not show the toast.
                    m_countDownTimer = null;
                    clearStateSync(LongToastState.this);
                }

                @Override
                public void onTick(
                    final long _millisUntilFinished)
                {
                    // hide nulls the timer field, so a tick that still arrives after cancel shows
                    // nothing.
                    if (m_countDownTimer != null)
                    {
                        m_toast.show();
                    }
                }
            };
            m_countDownTimer.start();
        }

        @Override
        public void changeState()
        {
        }

        @Override
        public Toast createToast()
        {
            // The created toast is kept so the timer can show it again and hide can cancel it;
            // showImpl relies on this field being set.
            m_toast = super.createToast();
            return m_toast;
        }

        @Override
        public void hide()
        {
            super.hide();

            // Timer and toast are cancelled before the state is cleared, so nothing is shown again
            // afterwards.
            if (m_countDownTimer != null)
            {
                m_countDownTimer.cancel();
            }
            m_countDownTimer = null;

            if (m_toast != null)
            {
                m_toast.cancel();
            }

            PdfStrategiesSubscription.this.clearStateSync(this);
        }
    }
}
