/*
 * Links the recovery host to IbKeyRecoveryController. The bundle layout comes from the base
 * recovery controller, so the arguments it writes are the ones the controller later reads.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.ib.ibkey.model.IbKeyNormalRecoveryModel;

public class IbKeyRecoveryHostFragment extends IbKeyHostFragment<IbKeyRecoveryController, IbKeyNormalRecoveryModel> {

    public static Bundle createBundle(boolean streamline) {
        return IbKeyBaseRecoveryController.createBundle(streamline);
    }

    @Override
    public IbKeyRecoveryController createController(Bundle savedInstanceState, int mainModelId) {
        return new IbKeyRecoveryController(savedInstanceState, IbKeyRecoveryHostFragment.this, mainModelId, getArguments());
    }
}
