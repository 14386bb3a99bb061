/*
 * Approves or rejects one direct-debit request through IBKey using an encrypted PIN. The
 * constructor copies the request id and the ids of its aggregated requests. run calls the approve
 * method (with the aggregated ids) or the reject method (without them), depending on m_authorize.
 * Both the success and the failure paths build an AuthDenyRequestResult, store it through
 * finishWithResult and record an approved or denied analytics event with the outcome. The runnable
 * from notifyTask forwards to the callback's notifyResult.
 */
package com.lannelor.ibkey.model.directdebit;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.lannelor.shared.app.Analytics;
import com.connection.util.BaseLog;
import com.ib.factory.EncryptedStringParam;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.NamedRunnable;

import utils.NamedLogger;

public class IbKeyDdAuthorizeDenyRequestAction extends IbKeyBaseTransactionModel.BaseIbKeyAction2
{
    public interface ICallback extends IbKeyBaseTransactionModel.IReportToServerOnSuccessCallback
    {
        String getLogPrefix();
        void setResult( final AuthDenyRequestResult result );
        void notifyResult();
    }

    /**
     * The error constructor always reports that no CSR review is required.
     */
    public static class AuthDenyRequestResult extends IbKeyBaseTransactionModel.ActionResult
    {
        public final boolean m_isCsrReviewRequired;

        public AuthDenyRequestResult( final boolean isCsrReviewRequired )
        {
            m_isCsrReviewRequired = isCsrReviewRequired;
        }

        public AuthDenyRequestResult( final KeyCallbackError error )
        {
            super( error );
            m_isCsrReviewRequired = false;
        }

        /**
         * Returns whether review by a CSR is required.
         */
        public boolean isCsrReviewRequired()
        {
            return m_isCsrReviewRequired;
        }
    }

    public final ICallback m_callback;
    public final NamedLogger LOG;
    public final EncryptedStringParam m_pin;
    public final long m_requestId;
    public final long[] m_aggregatedIds;
    public final boolean m_authorize;

    public IbKeyDdAuthorizeDenyRequestAction( final IBKey ibKey,
        final boolean authorize,
        final IbKeyDdRequest request,
        final EncryptedStringParam pin,
        final IbKeyBaseTransactionModel model,
        final ICallback callback )
    {
        super( "IbKeyDdAuthorizeDenyRequestAction", ibKey, model );
        m_callback = callback;
        // The callback must be non-null here because the logger prefix is taken from it.
        LOG = new NamedLogger( callback.getLogPrefix() + " IBK:");
        m_authorize = authorize;
        m_requestId = request.getId();
        // The request's aggregated array must be non-null; ids are copied index by index, so their
        // order matches the array.
        final IbKeyDdRequest[] aggregatedRequests = request.getAggregatedRequests();
        m_aggregatedIds = new long[ aggregatedRequests.length ];

        for ( int i = aggregatedRequests.length - 1; i >= 0; i-- )
            m_aggregatedIds[i] = aggregatedRequests[i].getId();

        m_pin = pin;
    }

    @Override
    public NamedRunnable notifyTask()
    {
        return new NamedRunnable( "IbKeyDdAuthorizeDenyRequestAction notify" )
        {
            @Override
            public void run()
            {
                m_callback.notifyResult();
            }
        };
    }

    @Override
    public void run( final IBKey ibKey )
    {
        // One callback object serves both the approve and the reject calls.
        final BasicBinaryCallback o = new BasicBinaryCallback()
        {
            @Override
            public void success( boolean isCsrReviewRequired )
            {
                // The result is stored and the listener notified before logging, server reporting
                // and telemetry.
                finishWithResult( new AuthDenyRequestResult( isCsrReviewRequired ) );

                LOG.log("***IbKeyDdAuthorizeDenyRequestAction() success; authorize = " + m_authorize, true);
                m_callback.reportToServer( m_pin.get() );
                reportApproveDenyDdTelemetry( true );
            }

            @Override
            public void fail( KeyCallbackError error )
            {
                finishWithResult(new AuthDenyRequestResult( error ));

                LOG.err("***IbKeyDdAuthorizeDenyRequestAction() fail; authorize = " + m_authorize +
                        "; error=" + error.getCode() + ":" + error.getDescription());
                reportApproveDenyDdTelemetry( false );
            }

            public final void reportApproveDenyDdTelemetry(boolean wasSuccessful)
            {
                Analytics.logEvent(m_authorize ? Analytics.Event.DD_APPROVED : Analytics.Event.DD_DENIED, Boolean.toString(wasSuccessful));
            }
        };

        LOG.log("***IbKeyDdAuthorizeDenyRequestAction() started; authorize = " + m_authorize, true);

        // Only approval sends the aggregated ids; rejection names just the main request.
        if ( m_authorize )
            ibKey.directDebitsApproveTransaction(
            BaseLog.extLogEnabled(),
            m_pin.get(),
            m_requestId,
            m_aggregatedIds,
            o );
        else
            ibKey.directDebitsRejectTransaction(
            BaseLog.extLogEnabled(),
            m_pin.get(),
            m_requestId,
            o );
    }

    /**
     * The result is handed to the callback before notifyListener, so code reacting to the
     * notification can read it.
     */
    public final void finishWithResult( final AuthDenyRequestResult result )
    {
        m_callback.setResult( result );
        notifyListener();
    }
}
