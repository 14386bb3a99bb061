/*
 * Binds the shared recovery flow to IBKey.startRecovery. Finishing, result storage and listener
 * notification come from IbKeyRecoveryModel. Registers "RC" as its type tag, which also serves as
 * its log prefix.
 */
package com.ib.ibkey.model;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.IBKey;

public abstract class IbKeyNormalRecoveryModel extends IbKeyRecoveryModel {
    public static String TYPE = registerType("RC");

    public IbKeyNormalRecoveryModel(IbKeyMainModel mainModel, String transactionId) {
        super(mainModel, transactionId);
    }

    @Override
    public StartRecoveryAction createStartRecoveryAction(String userName, String password) {
        // The worker is the only part that differs from the UUID variant; moreLogs() is read when
        // the action runs, not when it is built.
        final StartRecoveryWorker worker = new StartRecoveryWorker() {
            @Override public void startRecovery(IBKey ibKey, String userName, String password, BasicBinaryCallback cb) {
                ibKey.startRecovery(moreLogs(), userName, password, cb);
            }
        };
        return new StartRecoveryAction(ibKey(), worker, userName, password);
    }

    @Override public String logPrefix() {
        return TYPE;
    }
}
