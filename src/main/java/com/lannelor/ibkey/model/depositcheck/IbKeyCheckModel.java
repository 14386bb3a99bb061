/*
 * Deposits a check's front and back images and then polls for the outcome, keeping each result
 * until a listener takes it. depositCheck starts a deposit action whose callback stores its
 * ActionResult in m_depositCheckResult and calls notifyDepositCheckResult. getDepositResult starts
 * a polling loop: the handler receives message 1 and runs getDepositResultInternal, which starts a
 * get-result action, and notifyGetCheckDetailsResult then either schedules the next poll or
 * delivers the result and ends the loop. Results wait in the atomic references until
 * setCheckCallback registers a listener. The account list and the disclaimer flag are loaded
 * lazily from a local IBKey call.
 */
package com.lannelor.ibkey.model.depositcheck;

import AlvoVik.CheckScanAccount;
import AlvoVik.DirectDebitsAccount;
import AlvoVik.IBKey;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Nullable;

import com.lannelor.ibkey.model.directdebit.IbKeyDdAccount;
import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseLog;
import com.ib.factory.EncryptedStringParam;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyMainModel;

import java.util.concurrent.atomic.AtomicReference;

public class IbKeyCheckModel extends IbKeyBaseTransactionModel
{
    /**
     * The registered type string also serves as this model's log prefix.
     */
    public static final String TYPE = registerType( "CHECK" );

    /**
     * Holds the deposit result until a callback is registered; getAndSet(null) hands it over at
     * most once.
     */
    public final AtomicReference< ActionResult > m_depositCheckResult = new AtomicReference<>();
    /**
     * Holds the polled deposit details the same way, so a result that arrives before the screen
     * attaches is not lost.
     */
    public final AtomicReference< IbKeyCheckGetResultAction.DepositResult > m_detailsResult =
        new AtomicReference<>();
    /**
     * Drives the polling loop through message 1; the no-argument Handler constructor binds it to
     * the Looper of the thread that creates the model.
     */
    public final Handler m_handler = new DepositResultHandler();
    /**
     * Stops a second polling loop from starting; it is set by getDepositResult and cleared when a
     * result is delivered or a poll cannot start.
     */
    public boolean m_getCheckResultRunning;
    /**
     * Remaining number of polls that use the one-second delay before polling falls back to three
     * seconds.
     */
    public int m_fastPollingCounter;
    public IIbKeyCheckCallback m_checkCallback;
    public IbKeyDdAccount[] m_accounts;
    public byte[] m_checkFront;
    public byte[] m_checkBack;
    /**
     * True only if every loaded account reports its disclaimer as reviewed; initAccounts
     * recomputes it.
     */
    public boolean m_disclaimerReviewed = true;

    /**
     * After {@link IbKeyCheckDepositAction}, {@link IbKeyCheckGetResultAction.DepositResult} will be reported this way.
     */
    public interface IIbKeyCheckCallback
    {
        void onDepositCheckResult( @Nullable ActionResult result );
        void onGetCheckDetailsResult( @Nullable IbKeyCheckGetResultAction.DepositResult result );
    }

    public IbKeyCheckModel( IbKeyMainModel ibKeyMainModel, String tagName ) { super( ibKeyMainModel, tagName ); }
    
    /**
     * Returns the local IBKey disclaimer call's answer and leaves m_disclaimerReviewed and
     * m_accounts as they are, so isDisclaimerReviewed keeps answering from the cached account
     * list.
     */
    public boolean setDisclaimerReviewed() {

        return IBKey.checkScanDisclaimerReviewedLocal( platformAccessor() );
    }

    @Override
    public void destroy()
    {
        // Cancels a pending poll so the handler does not start an action on a destroyed model.
        m_handler.removeMessages( 1 );
        m_checkFront = null;
        m_checkBack = null;
        super.destroy();
    }

    /**
     * Registering a callback immediately delivers any results that arrived while no callback was
     * set; passing null only detaches the current one.
     */
    public void setCheckCallback( final IIbKeyCheckCallback checkCallback )
    {
        m_checkCallback = checkCallback;
        if ( checkCallback != null )
        {
            notifyDepositCheckResult();
            checkCallback.onGetCheckDetailsResult( m_detailsResult.getAndSet( null ) );
        }
    }

    /**
     * The disclaimer flag is the AND over all accounts: with flags true and false it becomes
     * false. An empty array gives an empty list and true. A null answer leaves m_accounts null, so
     * the next getAccounts or isDisclaimerReviewed call tries again.
     */
    public final void initAccounts()
    {
        final CheckScanAccount[] data = IBKey.getCheckScanAccountsLocal( BaseLog.extLogEnabled(), platformAccessor() );

        if ( data != null )
        {
            m_accounts = new IbKeyDdAccount[ data.length ];
            m_disclaimerReviewed = true;

            for ( int i = 0; i < m_accounts.length; i++ )
            {
                final CheckScanAccount ac = data[ i ];
                m_disclaimerReviewed &= ac.is_disclaimer_reviewed;
                // Only the IB account id, the disclaimer flag and the limit HTML are carried over;
                // null directDebits and checks give the wrapper null requests and checks.
                final IbKeyDdAccount acc = new IbKeyDdAccount(
                    new DirectDebitsAccount(
                        /*acct_id*/ null,
                        ac.ib_acct_id,
                        /*routing_num*/ null,
                        /*directDebitsEnrolled*/ false,
                        /*depositCheckEligible*/ false,
                        ac.is_disclaimer_reviewed,
                        ac.acct_limit_html, Integer.MAX_VALUE,
                        /*directDebits*/ null,
                        /*checks*/ null ) );

                m_accounts[ i ] = acc;
            }
        }
        else // no accounts returned
        {
            m_accounts = null;
            m_disclaimerReviewed = true;
        }
    }

    public IbKeyDdAccount[] getAccounts()
    {
        if ( m_accounts == null )
            initAccounts();

        return m_accounts;
    }

    public String getDisclaimer()
    {
        final String ib = IBKey.getDisclaimerHtmlLocal(
            moreLogs(),
            platformAccessor()
        );

        // Falls back to the bundled disclaimer text when IBKey returns no HTML.
        return ib == null ? L.getString( R.string.IBKEY_DEPOSITCHECK_DISCLAIMER ) : ib;
    }

    public boolean isDisclaimerReviewed()
    {
        if ( m_accounts == null )
            initAccounts();

        return m_disclaimerReviewed;
    }

    /**
     * With no listener, the result stays stored for setCheckCallback and the skip is logged.
     */
    public final void notifyDepositCheckResult()
    {
        final IIbKeyCheckCallback cb = m_checkCallback;

        if ( cb != null )
            cb.onDepositCheckResult( m_depositCheckResult.getAndSet( null ) );
        else if ( m_depositCheckResult.get() != null )
            LOG.log( "notifyDepositCheckResult skipped due to missing listener" + transactionId());
    }

    /**
     * start() runs before the action is queued; the return value is whether startAction accepted
     * the action. The result is stored before notifyResult is invoked, so the listener reads it
     * from m_depositCheckResult.
     */
    public boolean depositCheck(
        final EncryptedStringParam pin,
        final String accountId,
        final double amount,
        final byte[] checkFrontJpeg,
        final byte[] checkBackJpeg
    )
    {
        start();
        return startAction( new IbKeyCheckDepositAction(
            ibKey(),
            pin,
            accountId,
            amount,
            checkFrontJpeg,
            checkBackJpeg,
            this,
            new IbKeyCheckDepositAction.ICallback()
            {
                public String getLogPrefix()
                {
                    return logPrefix();
                }

                public void setResult( final ActionResult result )
                {
                    m_depositCheckResult.set( result );
                }

                public void notifyResult()
                {
                    notifyDepositCheckResult();
                }

                public void reportToServer( final String note )
                {
                    reportToServerOnModelDestroy( note, false );
                }
            } ) );
    }

    public final void setGetCheckDetailsResult( IbKeyCheckGetResultAction.DepositResult result )
    {
        // A non-null previous value means an earlier undelivered result is overwritten; this is
        // only logged.
        if (m_detailsResult.getAndSet (result) != null)
        {
            LOG.err( "IbKeyCheckGetResultAction called setResult(...) while " +
                     "result was not null in the model. It should not happen. " +
                     "Maybe getDepositResult() has been called multiple times. " +
                     "Please investigate.");
        }
    }

    /**
     * Runs after each get-result action. With the counter at 8, the post-decrement checks 8
     * through 1 and gives eight one-second delays, then 0 gives three seconds for every later
     * poll. A finished result with no callback stays stored, but the loop still ends.
     */
    public final void notifyGetCheckDetailsResult()
    {
        if ( m_detailsResult.get() == null ) // check is in progress
        {
            final int delay;
            if ( m_fastPollingCounter-- > 0 )
                delay = 1000;
            else
                delay = 3000;

            m_handler.sendEmptyMessageDelayed( 1, delay );
        }
        else // check is done
        {
            final IIbKeyCheckCallback cb = m_checkCallback;

            if (cb != null)
            {
                cb.onGetCheckDetailsResult( m_detailsResult.getAndSet( null ) );
            }

            m_getCheckResultRunning = false;
        }
    }

    /**
     * Runs on the handler for message 1. If the model is inactive or the action is refused, the
     * running flag is cleared so that getDepositResult can start a new loop.
     */
    public final void getDepositResultInternal()
    {
        if (active())
        {
            if (startAction( new IbKeyCheckGetResultAction (ibKey(), this,
                new IbKeyCheckGetResultAction.ICallback()
                {
                    @Override
                    public String getLogPrefix() { return logPrefix(); }

                    @Override
                    public void setResult (IbKeyCheckGetResultAction.DepositResult result)
                    {
                        IbKeyCheckModel.this.setGetCheckDetailsResult (result);
                    }

                    @Override
                    public void notifyResult ()
                    {
                        notifyGetCheckDetailsResult();
                    }
                } )
            ))
                return;
            else
                LOG.err( "IbKeyCheckModel.getDepositResultInternal() is not stared, so another Action is running in the Model, but is impossible.  Something is not ok.");
        }
        else
            LOG.warning( "IbKeyCheckModel.getDepositResultInternal() is called, but Model is already deactivated.");

        m_getCheckResultRunning = false;
    }

    /**
     * Requires a started model and allows only one loop at a time; the first poll runs one second
     * later.
     */
    public void getDepositResult()
    {
        if ( !started() )
            LOG.err("getDepositResult() is called on a not started model.");
        else if ( !m_getCheckResultRunning )
        {
            m_getCheckResultRunning = true;
            m_fastPollingCounter = 8;
            m_handler.sendEmptyMessageDelayed( 1, 1000L );
        }
        else
            LOG.err("getDepositResult() is already running.");
    }

    public byte[] getCheckBack()
    {
        return m_checkBack;
    }

    public byte[] getCheckFront()
    {
        return m_checkFront;
    }

    public void setCheckBack( final byte[] bytes )
    {
        m_checkBack = bytes;
    }

    public void setCheckFront( final byte[] bytes )
    {
        m_checkFront = bytes;
    }

    @Override
    public String logPrefix()
    {
        return TYPE;
    }

    /**
     * The handler is a non-static inner class and keeps the model reachable while messages are
     * pending; destroy removes those messages.
     */
    @SuppressLint( "HandlerLeak" )
    public class DepositResultHandler extends Handler
    {
        @Override
        public void handleMessage( Message msg )
        {
            if ( 1 == msg.what )
                IbKeyCheckModel.this.getDepositResultInternal();
            else {
                IbKeyCheckModel.this.LOG.err("Unknown Message.what ( == " + msg.what + ") arrived to the handler in IbKeyCheckModel.");
            }
        }
    }
}
