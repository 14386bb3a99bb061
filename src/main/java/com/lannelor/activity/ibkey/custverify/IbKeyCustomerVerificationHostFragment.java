/*
 * Builds the customer verification controller from this fragment's arguments, which the activity
 * sets from its intent, and from the saved state, which decides whether the PIN prompt is
 * requested.
 */
package com.lannelor.activity.ibkey.custverify;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.ib.ibkey.model.IbKeyCustomerVerificationModel;

import utils.S;

public class IbKeyCustomerVerificationHostFragment extends IbKeyHostFragment<IbKeyCustomerVerificationController, IbKeyCustomerVerificationModel> {

    @Override
    public IbKeyCustomerVerificationController createController( Bundle savedInstanceState, int containerId ) {
        S.debug( "IbKeyCustomerVerificationHostFragment.initController()" );
        return new IbKeyCustomerVerificationController( savedInstanceState, this, containerId, getArguments() );
    }
}
