/*
 * Keeps one process-wide main model that supplies app-specific validator, enable-user and recovery
 * models through the base model's factory hooks, and caches one transaction model per kind:
 * session-id enable, card, card push pre-auth, check and direct debit. Each getter reuses its
 * cached model only while getValidModelOrDestroy accepts it for the caller's authN; otherwise it
 * builds a new model for that authN and stores it in the field. Static helpers build and start
 * intents for the challenge-authenticate and landing activities, adding the current startup mode
 * name when one is set.
 */
package com.lannelor.ibkey.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.lannelor.ibkey.model.debitcard.IbKeyCardModel;
import com.lannelor.ibkey.model.debitcard.IbKeyCardPushModel;
import com.lannelor.ibkey.model.depositcheck.IbKeyCheckModel;
import com.lannelor.ibkey.model.directdebit.IbKeyDdModel;
import com.lannelor.ibkey.model.enableuser.TwsIbKeyEnableUserModel;
import com.lannelor.ibkey.model.enableuser.TwsIbKeyNormalRecoveryModel;
import com.lannelor.ibkey.model.enableuser.TwsIbKeyUuidRecoveryModel;
import com.lannelor.ibkey.model.enableuser.sessionid.IbKeySIdEnableUserModel;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.ib.ibkey.IIbKeyFieldValidator;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyEnableUserModel;
import com.ib.ibkey.model.IbKeyMainModel;
import com.ib.ibkey.model.IbKeyNormalRecoveryModel;
import com.ib.ibkey.model.IbKeyUuidRecoveryModel;

import utils.S;

public class TwsIbKeyMainModel extends IbKeyMainModel {

    /**
     * Cached transaction models, each filled lazily by its getter and overwritten whenever that
     * getter's validity check rejects the cached one.
     */
    public IbKeySIdEnableUserModel 	m_sIdEnableUserModel;
    public IbKeyCardModel 				m_cardModel;
    public IbKeyCardPushModel 			m_cardPushPreauthModel;
    public IbKeyCheckModel				m_checkModel;
    public IbKeyDdModel						m_directDebitModel;

    public static final Object s_instanceLock = new Object();
    /**
     * Volatile so the unlocked read in instance() sees an object that was fully constructed inside
     * the lock.
     */
    public static volatile TwsIbKeyMainModel s_instance;

    public TwsIbKeyMainModel(Resources res) {
        super(res);
    }

    /**
     * Double-checked lazy singleton: the fast path returns without locking, and the second null
     * check under s_instanceLock stops two racing first callers from building two models. Only the
     * call that creates the instance uses res; later calls ignore it.
     */
    public static TwsIbKeyMainModel instance(Resources res) {
        if (s_instance != null) {
            return s_instance;
        }
        synchronized (s_instanceLock) {
            if (s_instance == null) {
                s_instance = new TwsIbKeyMainModel(res);
            }
            return s_instance;
        }
    }

    @Override
    public IIbKeyFieldValidator createKeyFieldValidator(Resources res) {
        return new IbKeyFieldValidator(res);
    }

    @Override
    public IbKeyEnableUserModel createIbKeyEnableUserModel(IbKeyMainModel mainModel, String pass) {
        return new TwsIbKeyEnableUserModel(mainModel, pass);
    }

    @Override
    public IbKeyNormalRecoveryModel createIbKeyNormalRecoveryModel(IbKeyMainModel mainModel, String pass) {
        return new TwsIbKeyNormalRecoveryModel(this, pass);
    }

    @Override
    public IbKeyUuidRecoveryModel createIbKeyUuidRecoveryModel(IbKeyMainModel mainModel, String pass) {
        return new TwsIbKeyUuidRecoveryModel(mainModel, pass);
    }

    /**
     * When getValidModelOrDestroy returns null, a fresh model for authN is created and assigned to
     * the field inside the conditional expression, so the next call can reuse it; the other
     * getters below follow the same pattern.
     */
    public IbKeySIdEnableUserModel getSIdEnableUserModel(String authN) {
        IbKeySIdEnableUserModel ourModel = (IbKeySIdEnableUserModel) getValidModelOrDestroy(m_sIdEnableUserModel, authN);
        return ourModel != null ? ourModel : (m_sIdEnableUserModel = new IbKeySIdEnableUserModel(this, authN));
    }

    public IbKeyCardModel getCardModel(String authN) {
        IbKeyCardModel ourModel = (IbKeyCardModel) getValidModelOrDestroy(m_cardModel, authN);
        return ourModel != null ? ourModel : (m_cardModel = new IbKeyCardModel(this, authN));
    }

    public IbKeyCardPushModel getCardPushPreAuthModel(String authN) {
        IbKeyCardPushModel ourModel = (IbKeyCardPushModel) getValidModelOrDestroy(m_cardPushPreauthModel, authN);
        return ourModel != null ? ourModel : (m_cardPushPreauthModel = new IbKeyCardPushModel(this, authN));
    }

    public IbKeyDdModel getDirectDebitModel(String authN) {
        IbKeyDdModel ourModel = (IbKeyDdModel) getValidModelOrDestroy(m_directDebitModel, authN);
        return ourModel != null ? ourModel : (m_directDebitModel = new IbKeyDdModel(this, authN));
    }

    @SuppressWarnings("WeakerAccess")
    public void reInitDirectDebitModelIfNeeded() {
        // Read into a local so the checks and calls below all act on the old model while the field
        // is being reassigned.
        IbKeyDdModel ddm = m_directDebitModel;
        if (ddm != null && ddm.started()) {
            m_directDebitModel = new IbKeyDdModel(ddm.mainModel(), ddm.transactionId().id());
            m_directDebitModel.takeOverCallbacks(ddm);
            if (ddm.active()) {
                ddm.destroy();
            }
        }
    }

    public IbKeyCheckModel getCheckModel(String authN) {
        IbKeyCheckModel ourModel = (IbKeyCheckModel) getValidModelOrDestroy(m_checkModel, authN);
        return ourModel != null ? ourModel : (m_checkModel = new IbKeyCheckModel(this, authN));
    }

    /**
     * Returns m only when it is non-null, checkIdAndDestroyIfNeeded(authN) returns true and the
     * model is still active. The && chain short-circuits, so a null m skips both calls and a
     * failed id check skips active(). A null result tells the getters to create a new model.
     */
    public final IbKeyBaseTransactionModel getValidModelOrDestroy(IbKeyBaseTransactionModel m, String authN) {
        return m != null && m.checkIdAndDestroyIfNeeded(authN) && m.active() ? m : null;
    }

    /**
     * Starts the challenge activity with no challenge extras; when no intent can be built, nothing
     * is started.
     */
    public static void showIbKeyAuthenticate(Context ctx) {
        Intent intent = showIbKeyChallengeAuthenticate(ctx);
        if (intent != null) {
            ctx.startActivity(intent);
        }
    }

    public static void showIbKeyAuthenticate(Fragment fragment) {
        Intent intent = showIbKeyChallengeAuthenticate(fragment.requireContext());
        if (intent != null) {
            fragment.startActivity(intent);
        }
    }

    public static Intent showIbKeyChallengeAuthenticate(Context ctx) {
        return showIbKeyChallengeAuthenticate(null, false, null, false, ctx);
    }

    /**
     * The intent targets the challenge activity through a context created for
     * BaseUIUtil.APP_PACKAGE_NAME, so it names that package whatever package ctx belongs to.
     * Extras are attached only when BaseUtils.isNotNull accepts challenge, so the one-argument
     * overload yields a bare intent. A NameNotFoundException is logged and turned into null, which
     * both showIbKeyAuthenticate overloads check before starting.
     */
    public static Intent showIbKeyChallengeAuthenticate(String challenge, boolean multipleSecondFactorNeeded,
                                                        String noMultipleSecondFactorText, boolean useSIDLogin, Context ctx) {
        try {
            Intent intent = new Intent(ctx.createPackageContext(BaseUIUtil.APP_PACKAGE_NAME, 0),
                    SharedFactory.getClassProvider().getIbKeyChallengeActivity());
            if (BaseUtils.isNotNull(challenge)) {
                intent.putExtra("com.lannelor.auth.challenge", challenge);
                intent.putExtra("com.lannelor.auth.verifier", noMultipleSecondFactorText);
                intent.putExtra("com.lannelor.auth.multiplesecondfactor", multipleSecondFactorNeeded);
                intent.putExtra("com.lannelor.form.login.ro", useSIDLogin);
                final AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.currentMode();
                if (mode != null) {
                    intent.putExtra("com.lannelor.startup-mode.name", mode.name());
                }
            }
            return intent;
        } catch (PackageManager.NameNotFoundException e) {
            S.log("Couldn't open showIbKeyChallengeAuthenticate " + e.getMessage(), true);
            return null;
        }
    }

    /**
     * Unlike the challenge path, this builds the intent straight from the given context and starts
     * it without a null check.
     */
    public static void showIbKeyLanding(Context context) {
        Intent intent = new Intent(context, SharedFactory.getClassProvider().getIbKeyLandingActivity());
        final AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.currentMode();
        if (mode != null) {
            intent.putExtra("com.lannelor.startup-mode.name", mode.name());
        }
        context.startActivity(intent);
    }
}
