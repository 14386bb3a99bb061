/*
 * Binds the shared recovery flow to IBKey.startUUIDRecovery instead of startRecovery. Finishing,
 * result storage and notification come from IbKeyRecoveryModel, and "URC" is registered as its
 * type tag and log prefix.
 */
package com.ib.ibkey.model;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.IBKey;

public abstract class IbKeyUuidRecoveryModel extends IbKeyRecoveryModel {
    public static String TYPE = registerType("URC");

    public IbKeyUuidRecoveryModel(IbKeyMainModel mainModel, String transactionId) {
        super(mainModel, transactionId);
    }

    @Override
    public StartRecoveryAction createStartRecoveryAction(String userName, String password) {
        // The worker alone differs from the normal variant; moreLogs() is read when the action
        // runs.
        final StartRecoveryWorker worker = new StartRecoveryWorker() {
            @Override public void startRecovery(IBKey ibKey, String userName, String password, BasicBinaryCallback cb) {
                ibKey.startUUIDRecovery(moreLogs(), userName, password, cb);
            }
        };
        return new StartRecoveryAction(ibKey(), worker, userName, password);
    }

    @Override public String logPrefix() {
        return TYPE;
    }
}
