/*
 * Controller for the landing fragment, working without a model: bindToModel and unbindFromModel do
 * nothing and getValidModel returns null. The constructor builds the fragment arguments from
 * whether the client allows read-only access to bypass two-factor. Read-only and two-factor clicks
 * go to the login subscription, and migrate starts the enable-user activity.
 */
package com.lannelor.activity.ibkey.landing;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.IbKeySingleFragmentController;
import com.lannelor.handydsa.Client;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.auth.AuthLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

import control.Control;

public class IbKeyLandingController extends IbKeySingleFragmentController<IbKeyLandingFragment, IbKeyBaseTransactionModel> implements IbKeyLandingFragment.OnIbKeyLandingFragmentListener {
    /**
     * Registers "LND" as a transaction type once, when the class loads. The returned value is the
     * prefix for this controller's transaction IDs.
     */
    public static final String TRANSACTION_PREFIX = IbKeyBaseTransactionModel.registerType("LND");

    public IbKeyLandingController(Bundle savedInstanceState,
                                  IbKeyHostFragment<? extends IbKeyFragmentController, IbKeyBaseTransactionModel> hostFragment,
                                  int controllerId) {
        // The fragment shows its read-only panel only when allowB2FRO is true at construction, and
        // hides it otherwise.
        super(savedInstanceState,
                hostFragment,
                controllerId,
                IbKeyLandingFragment.createBundle(BaseClient.instance().allowB2FRO()));
    }

    @Override
    public IbKeyLandingFragment createFragment() {
        return new IbKeyLandingFragment();
    }

    @Override
    public void initFragment(IbKeyLandingFragment fragment, Bundle fragmentArguments) {
        super.initFragment(fragment, fragmentArguments);

        fragment.setOnIbKeyLandingFragmentListener(this);
    }

    @Override
    public IbKeyFragmentController.BackPressedResult onBackPressed() {
        final BackPressedResult backPressedResult = super.onBackPressed();
        // If the base controller does not handle back, the login state is cleared and
        // authentication is finished with false. Only then is handled-and-back reported.
        if (!backPressedResult.m_handled) {
            Client.instance().loginSubscription().currentState().clearCurrentState();
            AuthLogic.finish(false);
            return BackPressedResult.HANDLED_AND_BACK;
        }
        return backPressedResult;
    }

    @Override
    public void bindToModel() {

    }

    @Override
    public IbKeyBaseTransactionModel getValidModel() {
        return null;
    }

    @Override
    public String transactionIdPrefix() {
        return TRANSACTION_PREFIX;
    }

    @Override
    public void unbindFromModel() {

    }

    @Override
    public void onReadOnlyClicked() {
        // Resumes the auth timeout monitor before switching to read-only access.
        Control.instance().connection().authTimeoutMonitor().resume();
        Client.instance().loginSubscription().onB2fRoClick();
    }

    @Override
    public void onTwoFactorClicked() {
        // Records that landing authentication is no longer preferred before handing off to
        // two-factor login.
        Config.INSTANCE.isSdsaLandingAuthPreferred(false);
        Client.instance().loginSubscription().onTwoFactorClicked();
    }

    @Override
    public void onMigrateClicked() {
        SharedFactory.getIbKeyHelper().startIbKeyEnableUserActivity(getHostFragment(), true);
    }
}
