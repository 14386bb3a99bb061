/*
 * UUID-based recovery model whose finish-recovery action, on success, asks the allowed-features
 * holder in the global Control to notify its update, so that feature availability is re-evaluated
 * once recovery completes.
 */
package com.lannelor.ibkey.model.enableuser;

import AlvoVik.IBKey;

import com.ib.ibkey.model.IbKeyMainModel;
import com.ib.ibkey.model.IbKeyRecoveryModel;
import com.ib.ibkey.model.IbKeyUuidRecoveryModel;

import control.Control;

public class TwsIbKeyUuidRecoveryModel extends IbKeyUuidRecoveryModel {

    public TwsIbKeyUuidRecoveryModel(IbKeyMainModel mainModel, String modelType) {
        super(mainModel, modelType);
    }

    @Override
    public IbKeyRecoveryModel.FinishRecoveryAction createFinishRecoveryAction(IBKey ibKey, String checksum, String pin) {
        return new IbKeyRecoveryModel.FinishRecoveryAction(ibKey, checksum, pin) {
            @Override
            public void onSuccess() {
                // Same refresh that the normal recovery model performs.
                Control.instance().allowedFeatures().notifyUpdate();
            }
        };
    }
}
