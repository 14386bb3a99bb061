/*
 * Drives the welcome fragment: it creates the fragment, registers itself as the fragment's click
 * listener, and turns sign-up, login and key taps into navigation. On a fresh create with no saved
 * state, the constructor first asks the shared controller helper to start migration or recovery if
 * needed, so a restored controller does not repeat this. The model is the welcome model looked up
 * by this controller's transaction id, whose prefix is the welcome model type. Binding to that
 * model does nothing here. Each tap handler logs analytics before it navigates.
 */
package com.lannelor.impact.welcome

import AlvoVik.IBKey
import android.os.Bundle
import androidx.fragment.app.Fragment
import build.BuildId
import com.lannelor.activity.ibkey.IbKeyFragmentController
import com.lannelor.activity.ibkey.IbKeyHostFragment
import com.lannelor.activity.ibkey.IbKeySingleFragmentController
import com.lannelor.activity.ibkey.enableuser.IbKeyEnableUserActivity
import com.lannelor.activity.ibkey.enableuser.IbKeyRecoveryActivity
import com.lannelor.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity
import com.lannelor.activity.image.BaseStartupActivity
import com.lannelor.ibkey.model.IBKeyPlatformAccessor
import com.lannelor.ibkey.model.TwsIbKeyMainModel
import com.lannelor.impact.welcome.signup.SignUpActivity
import com.lannelor.shared.app.Analytics
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.Config
import com.ib.ibkey.model.IbKeyBaseTransactionModel
import com.ib.ibkey.model.IbKeyRecoveryMigrateManager
import com.ib.ibkey.model.WelcomeModel

class ImpactWelcomeController(savedInstanceState: Bundle?,
                              hostFragment: IbKeyHostFragment<*, *>,
                              guiParent: Int) :
        IbKeySingleFragmentController<ImpactWelcomeFragment, WelcomeModel>(savedInstanceState, hostFragment, guiParent),
        ImpactWelcomeFragment.OnWelcomeFragmentListener {

    init {
        if (savedInstanceState == null) {
            IbKeyFragmentController.startMigrationOrRecoveryIfNeeded(hostFragment.requireContext())
        }
    }

    /**
     * Bridges the generic Fragment overload to the typed one; the cast throws if a different
     * fragment type is passed.
     */
    override fun initFragment(fragment: Fragment, savedInstanceState: Bundle?) {
        initFragment(fragment as ImpactWelcomeFragment, savedInstanceState)
    }

    override fun transactionIdPrefix(): String {
        return WelcomeModel.TYPE
    }

    override fun getValidModel(): WelcomeModel {
        return this.mainModel.getWelcomeModel(transactionId())
    }

    override fun createFragment(): ImpactWelcomeFragment {
        return ImpactWelcomeFragment()
    }

    override fun initFragment(fragment: ImpactWelcomeFragment, savedInstanceState: Bundle?) {
        fragment.fragmentListener = this
    }


    /**
     * Nothing in the model is observed, so bind and unbind are both empty.
     */
    override fun bindToModel() {}

    override fun unbindFromModel() {}

    override fun onSignUpClicked(text: CharSequence) {
        Analytics.logEvent(Analytics.Event.SIGN_UP, text.toString())
        Analytics.logEventIfNeeded(Analytics.Event.SIGN_UP_TAPPED)

        // A sign-up URL configured in the build is opened through the client; when it is null, the
        // in-app sign-up activity is started instead.
        val signUpUrl = BuildId.SIGNUP_URL
        if (signUpUrl != null)
            BaseClient.instance().openUrl(signUpUrl)
        else
            SignUpActivity.startSignUp(this.hostFragment)
    }

    override fun onLoginClicked() {
        // Sets the welcomeSecreen config flag before the login activity starts.
        Config.INSTANCE.welcomeSecreen(true)
        Analytics.logEventIfNeeded(Analytics.Event.LOGIN_TAPPED)

        BaseStartupActivity.startLoginActivity(this.hostFragment.requireActivity(), false)
    }

    override fun onIbKeyClicked() {
        val ibKeyActivated = IBKey.isAppActivatedLite(IbKeyBaseTransactionModel.moreLogs(), IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance()))
        LOG.debug("ImpactWelcomeController.onIbKeyClicked() - ibKesActivated = $ibKeyActivated")

        // The branches are checked in order. An activated app goes to authentication; otherwise a
        // changed UUID goes to UUID recovery, then recovery is used if possible, and enabling the
        // user comes only as the last resort.
        if (ibKeyActivated) {
            TwsIbKeyMainModel.showIbKeyAuthenticate(this.hostFragment)
        } else if (Config.INSTANCE.isUuidChanged()) {
            IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(this.hostFragment, true)
        } else if (IbKeyRecoveryMigrateManager.isRecoveryPossible(ibKeyActivated)) {
            IbKeyRecoveryActivity.startIbKeyRecoveryActivity(this.hostFragment.requireContext(), true)
        } else {
            IbKeyEnableUserActivity.startIbKeyEnableUserActivity(this.hostFragment.requireContext(), false)
        }
    }
}
