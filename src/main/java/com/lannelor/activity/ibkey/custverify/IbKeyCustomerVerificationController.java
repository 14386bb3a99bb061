/*
 * Drives customer verification. A PIN prompt is requested when the controller is first created,
 * and the entered PIN goes to the model's custVerify call together with three values read from the
 * arguments. The model reports back through onCustomerVerification, which it can reach only while
 * bindToModel has registered this controller as its listener. An error goes to handleError.
 * Success shows an alert with request code 7, and that alert's positive button closes the activity
 * and removes it from the recents list.
 */
package com.lannelor.activity.ibkey.custverify;

import android.os.BaseBundle;
import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyActivity;
import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyCustomerVerificationModel;

public class IbKeyCustomerVerificationController
        extends IbKeyFragmentController
        implements IbKeyCustomerVerificationModel.IIbKeyCustomerVerificationCallback {

    @Override public String transactionIdPrefix() {
        return IbKeyCustomerVerificationModel.TYPE;
    }
    @Override public IbKeyCustomerVerificationModel getValidModel() {
        return getMainModel().getCustomerVerificationModel( transactionId() );
    }
    @Override public void bindToModel() {
        ((IbKeyCustomerVerificationModel) getModel()).setCustomerVerificationListener( this );
    }
    @Override public void unbindFromModel() {
        ((IbKeyCustomerVerificationModel) getModel()).setCustomerVerificationListener( null );
    }

    public IbKeyCustomerVerificationController( Bundle savedInstanceState, IbKeyHostFragment hostFragment, int containerId, Bundle params) {
        super( savedInstanceState, hostFragment, containerId, params );

        // A restored controller skips this step, so a recreated screen does not ask for the PIN
        // again.
        if( savedInstanceState == null ) {
            requestPin( 4, true, 0, R.string.IBKEY_CUSTVER_PIN_TITLE, R.string.IBKEY_CUSTVER_VERIFY );
        }
    }

    /* IbKeyFragmentController */
    @Override public void onRequestPinResult( int requestCode, int resultCode, String pinString ) {
        // If showProgress returns false, a progress indicator is already showing, so a second PIN
        // result is dropped instead of sending a duplicate verification.
        if( showProgress() ) {
            BaseBundle args = getArguments();
            LOG.debug( "onRequestPinResult() bundle keys=" + args.keySet());
            // A key missing from the arguments yields null, and that null is passed to the model
            // unchanged.
            final String custVerifyCode = args.getString("custVerifyCode");
            final String timestampForHash = args.getString("timestampForHash");
            final String userId = args.getString("userId");
            // the verification code itself is not logged
            LOG.debug( " custVerifyCode=" + (custVerifyCode == null ? null : "***") + "; timestampForHash=" +
                       timestampForHash + "; userId=" + userId);
            ((IbKeyCustomerVerificationModel) getModel()).custVerify(pinString, custVerifyCode, timestampForHash, userId );
        }
        else {
            LOG.warning( "IbKeyCustomerVerificationController.onRequestPinResult() ignored - progressFragment exist. fast clicks?" );
        }
    }

    @Override public void onCustomerVerification( IbKeyBaseTransactionModel.ActionResult result ) {
        // A null result returns early and leaves the progress indicator showing.
        if( result == null )
            return;
        dismissProgress();
        if( result.isError() ) {
            handleError( result.error() );
            return;
        }
        onCustomerVerificationOK();
    }

    public final void onCustomerVerificationOK() {
        // Request code 7 links this alert to onPositiveButtonClicked.
        navigateToAlertFragment( 7, L.getString( R.string.YOUR_IDENTITY_HAS_BEEN_VERIFIED ),
                L.getString( R.string.CUSTOMER_VERIFIED_DETAILS),
                IbKeyAlertFragment.successImage( getHostFragment().requireContext() ),
                R.string.DONE, 0 );
    }

    @Override public void onPositiveButtonClicked( int requestCode ) {
        // Any other request code gets the base controller's handling.
        if( requestCode == 7 )
            IbKeyActivity.finishAndRemoveFromRecentsList( getHostFragment().requireActivity() );
        else
            super.onPositiveButtonClicked( requestCode );
    }
}
