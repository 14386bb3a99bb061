/*
 * Hosts the landing controller and creates it from the saved state and controller ID only, since
 * the controller builds its own arguments.
 */
package com.lannelor.activity.ibkey.landing;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

public class IbKeyLandingHostFragment extends IbKeyHostFragment<IbKeyLandingController, IbKeyBaseTransactionModel> {
    @Override
    public IbKeyLandingController createController(Bundle savedInstanceState, int controllerId) {
        return new IbKeyLandingController(savedInstanceState, this, controllerId);
    }
}
