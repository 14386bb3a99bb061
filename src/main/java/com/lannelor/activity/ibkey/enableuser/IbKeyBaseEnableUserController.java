/*
 * Drives a two-step enable-user flow, a login screen followed by an activation screen, both shown
 * as fragments. The fragments report user actions here through listener interfaces, and the model
 * reports results back through IIbKeyBaseEnableUserCallback. The model holds this controller as
 * its listener between bindToModel and unbindFromModel. login validates the input, shows progress,
 * reinitializes the model if needed and calls loginUser; onLogin then closes progress and routes
 * to loginFailed or loginOK. Subclasses supply the login texts, the step after login and the
 * activation fragment.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.ValidationResult;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.ib.ibkey.BaseIbKeyError;
import com.ib.ibkey.IValidationResult;
import com.ib.ibkey.model.IbKeyBaseEnableUserModel;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.enableuser.IIbKeyBaseEnableUserCallback;
import com.ib.utils.IProcessor;

public abstract class IbKeyBaseEnableUserController extends IbKeyFragmentController
        implements IbKeyEnableUserLoginFragment.OnIbKeyEnableUserLoginFragmentListener,
        IbKeyEnableUserActivationFragment.OnIbKeyEnableUserActivationFragmentListener, IIbKeyBaseEnableUserCallback {
    public IbKeyEnableUserLoginFragment m_loginFragment;
    public IbKeyEnableUserActivationFragment m_activationFragment;

    /**
     * Results of the latest credential check, reused to show per-field errors when login is
     * refused.
     */
    public IValidationResult m_userNameValidity;
    public IValidationResult m_passwordValidity;

    public IbKeyBaseEnableUserController(Bundle savedInstanceState, IbKeyHostFragment hostFragment, int viewId) {
        this(savedInstanceState, hostFragment, viewId, null);
    }

    public IbKeyBaseEnableUserController(Bundle savedInstanceState, IbKeyHostFragment hostFragment, int viewId, Bundle forwardedParams) {
        super(savedInstanceState, hostFragment, viewId, forwardedParams);
        // Runs inside the constructor, so recreated fragments are wired to this controller before
        // they can send events.
        onCreate(savedInstanceState);
    }

    private void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // get stored references to fragments (if fragments still exist)
            FragmentManager fragmentManager = getFragmentManager();

            // These tags must match the ones passed to replaceFragment in the navigate methods.
            m_loginFragment = (IbKeyEnableUserLoginFragment) fragmentManager.findFragmentByTag("login");
            if (m_loginFragment != null)
                m_loginFragment.setOnIbKeyEnableUserLoginFragmentListener(this);

            m_activationFragment = (IbKeyEnableUserActivationFragment) fragmentManager.findFragmentByTag("activation");
            if (m_activationFragment != null)
                m_activationFragment.setOnIbKeyEnableUserActivationFragmentListener(this);
        }
    }

    @Override
    public void onStop() {
        Activity activity = getHostFragment().requireActivity();
        // The autofill context is cancelled only when the activity is finishing; a successful
        // login commits it instead in onLogin.
        if (activity.isFinishing()) {
            BaseUIUtil.cancelAutofillContext(activity);
        }

        super.onStop();
    }

    public abstract String getLoginTitleHint();
    public abstract int getLoginTitle();
    public abstract int getLoginActionTextId();

    public abstract void loginOK();

    @Override
    public void bindToModel() {
        ((IbKeyBaseEnableUserModel)getModel()).setEnableUserListener(this);
    }

    @Override
    public void unbindFromModel() {
        ((IbKeyBaseEnableUserModel)getModel()).setEnableUserListener(null);
    }

    public void navigateToLoginFragment() {
        // The login fragment is reused if one already exists, whereas the activation fragment is
        // rebuilt on every navigation.
        if (m_loginFragment == null) {
            m_loginFragment = new IbKeyEnableUserLoginFragment();
            m_loginFragment.setArguments(IbKeyEnableUserLoginFragment.createBundle(
                    getLoginTitle(), getLoginTitleHint(), getLoginActionTextId()));
            m_loginFragment.setOnIbKeyEnableUserLoginFragmentListener(this);
        }

        replaceFragment(m_loginFragment, "login");
    }

    public void navigateToActivationFragment() {
        m_activationFragment = createActivationFragment();
        m_activationFragment.setOnIbKeyEnableUserActivationFragmentListener(this);

        replaceFragment(m_activationFragment, "activation");
    }

    // <editor-fold desc="Login">
    /**
     * Check the credentials format validity.
     * @param userName username to be checked
     * @param password password to be checked
     * @return whether login is possible considering the credentials formats
     */
    public final boolean checkLoginEnabledState(String userName, String password) {
        // Check the username validity
        m_userNameValidity = ((IbKeyBaseEnableUserModel)getModel()).validator().validateUsername(userName);
        // Check the password validity
        m_passwordValidity = ((IbKeyBaseEnableUserModel)getModel()).validator().validatePassword(password);

        // Login is allowed only when both results are the SUCCEED instance, compared by reference.
        return m_userNameValidity == ValidationResult.SUCCEED && m_passwordValidity == ValidationResult.SUCCEED;
    }

    @Override
    public void login(String userName, String password) {
        if (checkLoginEnabledState(userName, password)) {
            // When showProgress returns false, a progress screen is already up, so a repeated
            // click is only logged.
            if (showProgress()) {
                // If the model gets reinitialized, the processor registers this controller as the
                // new model's listener before loginUser is called.
                setModel((IbKeyBaseEnableUserModel) reInitModelIfNeeded((IbKeyBaseEnableUserModel) getModel(),
                        new IProcessor<IbKeyBaseEnableUserModel, Boolean>() {
                            @Override
                            public Boolean process(IbKeyBaseEnableUserModel model) {
                                model.setEnableUserListener(IbKeyBaseEnableUserController.this);
                                return true;
                            }
                        }));
                ((IbKeyBaseEnableUserModel) getModel()).loginUser(userName, password);
            } else
                LOG.warning("IbKeyBaseEnableUserController.login() ignored - progressFragment exist. fast clicks?");
        } else {
            // Both results go back to the fragment so each field can show its own state.
            m_loginFragment.usernameValidity(m_userNameValidity);
            m_loginFragment.passwordValidity(m_passwordValidity);
        }
    }

    public final void loginFailed(BaseIbKeyError msgCode) {
        LOG.err("loginFailed msgCode - " + msgCode);

        handleError(msgCode, 3, L.getString(R.string.AUTH_ERROR), R.string.DONE, 0);
    }

    // IbKeyEnableUserLogin events
    @Override
    public void onLogin(IbKeyBaseTransactionModel.ActionResult result) {
        // A null result is ignored and the progress screen stays open.
        if (result == null)
            return;

        // Progress is closed before either branch, so loginFailed and loginOK start with no
        // progress showing.
        dismissProgress();

        if (result.isError())
			loginFailed(result.error());
		else {
			LOG.log("loginOK", true);
			// Commits the autofill context only after a successful login.
			BaseUIUtil.commitAutofillContext(getHostFragment().requireContext());
			loginOK();
		}
	}
    // </editor-fold>

    // <editor-fold desc="Activation">
    public abstract IbKeyEnableUserActivationFragment createActivationFragment();

    public IbKeyEnableUserActivationFragment getActivationFragment() {
        return m_activationFragment;
    }

    public boolean isActivationEnabled(IValidationResult codeValidation, IValidationResult pinValidation) {
        // Both the code and the PIN must be the SUCCEED instance.
        return codeValidation == ValidationResult.SUCCEED && pinValidation == ValidationResult.SUCCEED;
    }

    @Override
    public void onActivateClicked(String activationCode, String pin) {
        IValidationResult codeValidation = ((IbKeyBaseEnableUserModel)getModel()).validator().validateActivationCode(activationCode);
        IValidationResult pinValidation = ((IbKeyBaseEnableUserModel)getModel()).validator().validatePIN(pin);

        if (isActivationEnabled(codeValidation, pinValidation)) {
            if (showProgress()) {
                // PIN-type telemetry is sent before activation starts and only after progress has
                // been shown.
                IbKeyFragmentController.sendPinTypeTelemetry(pin);
                ((IbKeyBaseEnableUserModel) getModel()).activate(activationCode, pin);
            } else
                LOG.warning("IbKeyBaseEnableUserController.onActivateClicked() ignored - progressFragment exist. fast clicks?");
        } else {
            // On refusal, each validation result goes to its own field in the activation fragment.
            m_activationFragment.setActivationCodeValidity(codeValidation);
            m_activationFragment.setPinValidity(pinValidation);
        }
    }

    @Override
    public void onCodeReadClicked() {
        // Only logs; no navigation or model call takes place.
        LOG.err("Code Reader is clicked at EnableUser/Activation screen, but (QR) core reader is not supported in common EnableUser workflow.");
    }
    // </editor-fold>
}
