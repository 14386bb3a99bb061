package com.ib.ibkey.model;

import android.content.res.Resources;

import com.ib.factory.IbKeyModuleBridge;
import com.ib.ibkey.IIbKeyFieldValidator;
import com.ib.ibkey.IbKeyReportingBroadcastReceiver;
import com.ib.ibkey.model.challenge.IbKeyChallengeModel;

/**
 * Main presentation model. Caches all other models.
 */
public abstract class IbKeyMainModel {

    public IbKeyEnableUserModel m_enableUserModel;
    public IbKeyNormalRecoveryModel m_recoveryModel;
    public IbKeyUuidRecoveryModel m_uuiRecoveryModel;
    public IbKeyChallengeModel m_challengeModel;
    public IbKeyCustomerVerificationModel m_customerVerificationModel;
    public IbKeyNewPasswordModel m_newPasswordModel;
    public IbKeyChangePinModel m_changePinModel;
    public IbKeyDebugModel m_debugModel;
    public WelcomeModel m_welcomeModel;

    public final IIbKeyFieldValidator m_validator;

    public IbKeyMainModel(Resources resources) {
        this.m_validator = createKeyFieldValidator(resources);
    }

    /**
     * Get or create(if not in cash) model designed to handle enable user activity.
     */
    public IbKeyEnableUserModel getEnableUserModel(String transactionId) {
        // A cached model is reused only when its transaction id matches; otherwise it may be
        // destroyed by checkIdAndDestroyIfNeeded and a new one is built and cached.
        IbKeyEnableUserModel model = (IbKeyEnableUserModel) getValidModelOrDestroy(m_enableUserModel, transactionId);
        if (model != null) {
            return model;
        }

        // Enable-user, recovery and UUID recovery models come from abstract factory methods so
        // subclasses supply concrete types; the other models are created directly.
        m_enableUserModel = createIbKeyEnableUserModel(this, transactionId);
        return m_enableUserModel;
    }

    /**
     * Get or create(if not in cash) model designed to handle recovery activity.
     */
    public IbKeyNormalRecoveryModel geRecoveryModel(String transactionId) {
        IbKeyNormalRecoveryModel model = (IbKeyNormalRecoveryModel) getValidModelOrDestroy(m_recoveryModel, transactionId);
        if (model != null) {
            return model;
        }

        m_recoveryModel = createIbKeyNormalRecoveryModel(this, transactionId);
        return m_recoveryModel;
    }

    /**
     * Get or create(if not in cash) model designed to handle recovery activity.
     */
    public IbKeyUuidRecoveryModel getUuidRecoveryModel(String transactionId) {
        IbKeyUuidRecoveryModel model = (IbKeyUuidRecoveryModel) getValidModelOrDestroy(m_uuiRecoveryModel, transactionId);
        if (model != null) {
            return model;
        }

        m_uuiRecoveryModel = createIbKeyUuidRecoveryModel(this, transactionId);
        return m_uuiRecoveryModel;
    }

    /**
     * Get or create(if not in cash) model designed to handle request challenge activity.
     */
    public IbKeyChallengeModel getChallengeModel(String transactionId) {
        IbKeyChallengeModel model = (IbKeyChallengeModel) getValidModelOrDestroy(m_challengeModel, transactionId);
        if (model != null) {
            return model;
        }

        m_challengeModel = new IbKeyChallengeModel(this, transactionId);
        return m_challengeModel;
    }

    /**
     * Get or create(if not in cash) model designed to handle customer verification activity.
     */
    public IbKeyCustomerVerificationModel getCustomerVerificationModel(String transactionId) {
        IbKeyCustomerVerificationModel model = (IbKeyCustomerVerificationModel) getValidModelOrDestroy(m_customerVerificationModel, transactionId);
        if (model != null) {
            return model;
        }

        m_customerVerificationModel = new IbKeyCustomerVerificationModel(this, transactionId);
        return m_customerVerificationModel;
    }

    /**
     * Get or create(if not in cash) model designed to handle new password activity.
     */
    public IbKeyNewPasswordModel getNewPasswordModel(String transactionId) {
        IbKeyNewPasswordModel model = (IbKeyNewPasswordModel) getValidModelOrDestroy(m_newPasswordModel, transactionId);
        if (model != null) {
            return model;
        }

        m_newPasswordModel = new IbKeyNewPasswordModel(this, transactionId);
        return m_newPasswordModel;
    }

    /**
     * Get or create(if not in cash) model designed to handle change PIN activity.
     */
    public IbKeyChangePinModel getChangePinModel(String transactionId) {
        IbKeyChangePinModel model = (IbKeyChangePinModel) getValidModelOrDestroy(m_changePinModel, transactionId);
        if (model != null) {
            return model;
        }

        m_changePinModel = new IbKeyChangePinModel(this, transactionId);
        return m_changePinModel;
    }

    /**
     * Get or create(if not in cash) model designed to handle debug logic.
     */
    public IbKeyDebugModel getDebugModel(String transactionId) {
        IbKeyDebugModel model = (IbKeyDebugModel) getValidModelOrDestroy(m_debugModel, transactionId);
        if (model != null) {
            return model;
        }

        m_debugModel = new IbKeyDebugModel(this, transactionId);
        return m_debugModel;
    }

    /**
     * Get or create(if not in cash) model designed to handle welcome screen  logic.
     */
    public WelcomeModel getWelcomeModel(String transactionId) {
        WelcomeModel model = (WelcomeModel) getValidModelOrDestroy(m_welcomeModel, transactionId);
        if (model != null) {
            return model;
        }

        m_welcomeModel = new WelcomeModel(this, transactionId);
        return m_welcomeModel;
    }

    /**
     * Return the cached model if it is still valid for the transaction id, otherwise null.
     */
    private IbKeyBaseTransactionModel getValidModelOrDestroy(IbKeyBaseTransactionModel model,
                                                             String transactionId) {
        if (model != null && model.checkIdAndDestroyIfNeeded(transactionId)) {
            return model;
        }
        return null;
    }

    /**
     * Reset IBKey activation and stored key data, then broadcast the change.
     */
    public static void resetIbKey() {
        // Order matters: activation data is reset on a new IBKey instance, then stored key data
        // and recovery migration state, and only then is the change broadcast so receivers see the
        // cleared state.
        IbKeyBaseTransactionModel.createIBKeyInstance().resetActivationData(true);
        IbKeyModuleBridge.keyConfigImpl().resetIbKeyData();
        IbKeyRecoveryMigrateManager.reset();
        IbKeyReportingBroadcastReceiver.sendBroadcast(IbKeyModuleBridge.factoryImpl().app());
    }

    /**
     * Extended logging flag taken from key configuration, passed into IBKey calls.
     */
    public static boolean moreLogs() {
        return IbKeyModuleBridge.keyConfigImpl().extendedLog();
    }

    public abstract IIbKeyFieldValidator createKeyFieldValidator(Resources resources);

    public abstract IbKeyUuidRecoveryModel createIbKeyUuidRecoveryModel(IbKeyMainModel mainModel, String transactionId);

    public abstract IbKeyNormalRecoveryModel createIbKeyNormalRecoveryModel(IbKeyMainModel mainModel, String transactionId);

    public abstract IbKeyEnableUserModel createIbKeyEnableUserModel(IbKeyMainModel mainModel, String transactionId);

    public IIbKeyFieldValidator validator() {
        return m_validator;
    }
}
