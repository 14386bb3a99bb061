/*
 * Normal recovery model whose finish-recovery action, on success, asks the allowed-features holder
 * in the global Control to notify its update, so that features tied to the key are re-evaluated
 * once recovery completes.
 */
package com.lannelor.ibkey.model.enableuser;

import AlvoVik.IBKey;

import com.ib.ibkey.model.IbKeyMainModel;
import com.ib.ibkey.model.IbKeyNormalRecoveryModel;
import com.ib.ibkey.model.IbKeyRecoveryModel;

import control.Control;

public class TwsIbKeyNormalRecoveryModel extends IbKeyNormalRecoveryModel {
    public TwsIbKeyNormalRecoveryModel(IbKeyMainModel mainModel, String type) {
        super(mainModel, type);
    }

    @Override
    public IbKeyRecoveryModel.FinishRecoveryAction createFinishRecoveryAction(IBKey ibKey, String checksum, String pin) {
        return new IbKeyRecoveryModel.FinishRecoveryAction(ibKey, checksum, pin) {
            @Override
            public void onSuccess() {
                // Same refresh that the enable-user model performs after a successful activation.
                Control.instance().allowedFeatures().notifyUpdate();
            }
        };
    }
}
