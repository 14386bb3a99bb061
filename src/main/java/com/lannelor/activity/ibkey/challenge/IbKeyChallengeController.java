/*
 * Drives the IB Key challenge flow: it picks a challenge mode from the params, places the
 * challenge fragment, gets a challenge (typed by the user, taken from the params, or produced by a
 * seamless start), asks for the PIN, and has the model generate a passcode. Model results come
 * back through the challenge callback, which bindToModel and initAndSetModel attach to this
 * controller. The passcode then goes to the login flow, to the fragment for display, or to the
 * seamless finish step. In seamless mode the order is: approval dialog 1, startSeamless,
 * onStartSeamlessResult, requestPin, onRequestPinResult, onChallengeResult, finishSeamless, then
 * onFinishSeamlessResult. The mode is fixed at construction; the user-typed challenge is kept
 * across recreation through the saved-state bundle.
 */
package com.lannelor.activity.ibkey.challenge;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.config.LoginOptionsActivity;
import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.changepin.IbKeyChangePinActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.ValidationResult;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.auth.ADsaManager;
import com.lannelor.shared.auth.AuthLogic;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;
import com.ib.factory.ParcelableEncryptedString;
import com.ib.ibkey.IValidationResult;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.challenge.GeneratePasscodeAction;
import com.ib.ibkey.model.challenge.IIbKeyChallengeCallback;
import com.ib.ibkey.model.challenge.IbKeyChallengeModel;
import com.ib.utils.IProcessor;

import control.Control;

import utils.S;
import utils.TimedCounter;

public class IbKeyChallengeController extends IbKeyFragmentController implements IIbKeyChallengeCallback,
        IbKeyChallengeFragment.OnIbKeyChallengeFragmentListener,
        ADsaManager.IOnADsaManagerCallback {

    /**
     * Set once by defineChallengeMode, which reads m_params, so the constructor must assign
     * m_params first.
     */
    public final IbKeyChallengeMode m_challengeMode;
    public IbKeyChallengeParams m_params;
    
    /**
     * Holds the challenge the user typed, and getChallenge reads it in modes where the server does
     * not supply one; it is saved and restored with the instance state.
     */
    public final ParcelableEncryptedString m_challengeData;

    /**
     * Stays null if no fragment tagged "ChallengeTag" is found after a restore; onResume and
     * onHelpClicked check for that.
     */
    public IbKeyChallengeFragment m_challengeFragment;

    /**
     * Built with a count of 5 and a value of 2000; onNamePlateClicked increments it, and its
     * runnable opens the login options screen.
     */
    public TimedCounter m_fifthClickCounter = new TimedCounter(5, new Runnable() {
        @Override
        public void run() {
            getHostFragment().startActivity(new Intent(getHostFragment().requireContext(), LoginOptionsActivity.class));
        }
    }, 2000);

    public IbKeyChallengeController(Bundle savedInstanceState, IbKeyHostFragment hostFragment, int fragmentHostLayout, IbKeyChallengeParams params) {
        super(savedInstanceState, hostFragment, fragmentHostLayout);
        m_params = params;
        // Must follow the m_params assignment, because defineChallengeMode reads m_params.
        m_challengeMode = defineChallengeMode();
        if (savedInstanceState == null) {
            m_challengeData = new ParcelableEncryptedString();
            m_challengeFragment = new IbKeyChallengeFragment();
            Bundle args = IbKeyChallengeFragment.createBundle(m_challengeMode, m_params.multipleSecondFactor(), m_params.allowRo());
            m_challengeFragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .add(fragmentHostLayout, m_challengeFragment, "ChallengeTag")
                    .commit();
            // The listener is set on the instance in both branches, because a fragment found again
            // by tag after recreation needs it attached again.
            m_challengeFragment.setOnIbKeyChallengeFragmentListener(this);
            // Server-delivered and contact-us modes need no typed challenge, so the PIN is
            // requested at once; seamless mode first asks for approval with dialog id 1, which
            // onClick and onCancel handle.
            if (m_challengeMode.challengeDeliveredFromServer() || m_challengeMode == IbKeyChallengeMode.CONTACT_US_PIN) {
                if (m_challengeMode != IbKeyChallengeMode.PIN_SEAMLESS) {
                    requestPin();//Auto pin request
                }
                else {//ASK USER TO APPROVE IF WANTS TO GO SEAMLESS
                    showAlert(1, L.getString(R.string.IBKEY_CHALLENGE_SEAMLESS_APPROVAL_TITLE), L.getString(R.string.IBKEY_CHALLENGE_SEAMLESS_APPROVAL_MESSAGE), 
                            L.getString(R.string.APPROVE), L.getString(R.string.DENY));
                }
            }
        } else {
            // Reads the key written by onSaveInstanceStateInt.
            m_challengeData = savedInstanceState.getParcelable("IbKeyChallengeController.challenge");
            
            m_challengeFragment = (IbKeyChallengeFragment) getFragmentManager().findFragmentByTag("ChallengeTag");
            if (m_challengeFragment != null) {
                m_challengeFragment.setOnIbKeyChallengeFragmentListener(this);
                
            }
        }
    }

    @Override
    public String transactionIdPrefix() {
        return IbKeyChallengeModel.TYPE;
    }
    
    @Override
    public IbKeyChallengeModel getValidModel() {
        return getMainModel().getChallengeModel(transactionId());
    }

    public final IbKeyChallengeMode defineChallengeMode() {
        IbKeyChallengeMode challengeMode;
        // Precedence: contact-us wins, then a non-null seamless URL, then a server challenge whose
        // verifier passes; anything else is PIN_AND_CHALLENGE. For example, a challenge plus a
        // verifier that fails verifyChallenge leaves PIN_AND_CHALLENGE, so the user must type the
        // challenge.
        if (m_params.contactUsPin()) {
            return IbKeyChallengeMode.CONTACT_US_PIN;
        }
        else {
            challengeMode = IbKeyChallengeMode.PIN_AND_CHALLENGE;
            String seamlessAuthUrl = m_params.seamlessAuthUrl();//CHECK IF WE SHOULD GO TO SEAMLESS
            LOG.debug("defineChallengeMode() m_params=" + m_params + " seamlessAuthUrl=" + seamlessAuthUrl);
            if (BaseUtils.isNotNull(seamlessAuthUrl)) {
                challengeMode = IbKeyChallengeMode.PIN_SEAMLESS;
            } else if (!m_params.empty() && !m_params.challenge().isEmpty()){
                String challengeFromServer = m_params.challenge();
                String verifier = m_params.verifier();
                if (BaseUtils.isNotNull(challengeFromServer) && BaseUtils.isNotNull(verifier)
                        && ((IbKeyChallengeModel) getModel()).verifyChallenge(challengeFromServer, verifier)) {
                    challengeMode = IbKeyChallengeMode.PIN;
                }
            }
        }
        LOG.debug("challengeMode=" + challengeMode);
        return challengeMode;
    }

    @Override public void bindToModel() {
        ((IbKeyChallengeModel) getModel()).setChallengeCallback(this);
    }
    
    @Override public void unbindFromModel() {
        ((IbKeyChallengeModel) getModel()).setChallengeCallback(null);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (m_challengeFragment != null) {
            // The model's firstUser flag decides whether the fragment's controls are clickable.
            boolean isClickable = ((IbKeyChallengeModel) getModel()).firstUser();
            m_challengeFragment.firstUser(isClickable);
        }
    }

    @Override
    public void onSaveInstanceStateInt(Bundle bundle) {
        super.onSaveInstanceStateInt(bundle);
        bundle.putParcelable("IbKeyChallengeController.challenge", m_challengeData);
    }
    
    @Override
    public BackPressedResult onBackPressed() {
        BackPressedResult handled = super.onBackPressed();
        // In PIN mode an unhandled back press ends authentication and is reported as
        // HANDLED_AND_BACK.
        if (!handled.m_handled && m_challengeMode == IbKeyChallengeMode.PIN) {
            AuthLogic.finish(true);
            handled = BackPressedResult.HANDLED_AND_BACK;
        }
        return handled;
    }
    
    public final void requestPin() {
        // Request code 12 is what onRequestPinResult matches to start passcode generation.
        requestPin(12, true, R.string.INVALID, R.string.IBKEY_CHALLENGE_PIN_TITLE, R.string.SUBMIT, true, null);
    }
    
    @Override
    public void onRequestPinResult(int requestCode, int fragmentToClose, String pin) {
        if (requestCode == 12) { // PIN requested by requestPin()
            if (IbKeyChallengeMode.CONTACT_US_PIN == m_challengeMode) {
                // In contact-us mode the returned value is opened as a link and the activity
                // finishes without generating a passcode.
                openContactUsPage(pin); // pin contains the link here
                getHostFragment().requireActivity().finish();
                return;
            }
            // A negative value means there is no fragment to pop.
            if (fragmentToClose >= 0) {
                getFragmentManager().popBackStack(fragmentToClose, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // showProgress returns false when a progress fragment already exists, so a second
            // submit is dropped rather than generating twice.
            if (showProgress()) {
                // The model is re-initialised if needed first, so its callback points at this
                // controller before generate is called.
                IbKeyChallengeModel model = initAndSetModel();

                String challenge = getChallenge(model);
                if (Config.INSTANCE.extendedLog()) {
                    LOG.debug("IbKeyChallengeController - Generating passcode. challengeMode=" + m_challengeMode + "; challengeForAuth=" + challenge);
                }

                model.generate(pin, challenge);
            } else {
                LOG.warning("IbKeyChallengeController - Passcode generation is dropped, because progressFragment exists. Fast clicks?");
            }
        }
        else {
            super.onRequestPinResult(requestCode, fragmentToClose, pin);
        }
    }
    
    public final String getChallenge(IbKeyChallengeModel model) {
        // PIN uses the challenge from the params and PIN_SEAMLESS uses the model's seamless
        // challenge; any other server-delivered mode logs an error and returns null. Other modes
        // use the stored challenge the user typed.
        if (m_challengeMode.challengeDeliveredFromServer()) {
            switch (m_challengeMode) {
                case PIN:
                    return m_params.challenge();
                case PIN_SEAMLESS:
                    return model.getSeamlessChallenge();
            }

            LOG.err(getClass().getSimpleName() + "getChallenge() - challengeMode.challengeDeliveredFromServer() is true, but it is unspecified how to get the challenge for current challengeMode = " + m_challengeMode);
            return null;
        }
        else {
             return m_challengeData.get();
        }
    }

    public void onHelpClicked() {
        if (m_challengeFragment != null) {
            m_challengeFragment.clearPasscode();
        }
        Fragment fragment = getHostFragment();
        Intent intent = new Intent(fragment.requireContext(), IbKeyHelpActivity.class);
        fragment.startActivity(intent);
    }
    
    public final IValidationResult validateChallenge(String challenge) {
        // These modes have no typed challenge, so validation always succeeds.
        if (m_challengeMode.challengeDeliveredFromServer() || m_challengeMode == IbKeyChallengeMode.CONTACT_US_PIN) {
            return ValidationResult.SUCCEED;
        }
        else {
            return ((IbKeyChallengeModel) getModel()).validator().validateChallenge(challenge);
        }
    }
    
    @Override
    public void onChallengeResult(GeneratePasscodeAction.GeneratePasscodeActionResult result) {
        LOG.debug("onChallengeResult challengeMode=" + m_challengeMode + "; result=" + result);
        // A null result returns before dismissProgress, so the progress indicator stays up.
        if (result == null)
            return;

        dismissProgress();
        // Login modes hand the passcode to ADsaManager (null on error) and close the activity,
        // except seamless mode, which first sends the passcode through finishSeamless. Non-login
        // modes show the passcode in the fragment.
        if (m_challengeMode.doLogin()) {
            if (m_challengeMode == IbKeyChallengeMode.PIN_SEAMLESS) {
                if (result.isError()) {
                    handleError(result.error());
                    return;
                }
                finishSeamless(result.getPasscode());
                return;
            }
            boolean isError = result.isError();
            if (isError) {
                ADsaManager.onNativeDsaResult(false, null, this);
            }
            else {
                ADsaManager.onNativeDsaResult(false, result.getPasscode(), this);
            }
            getHostFragment().requireActivity().finish();
        }
        else {
            if (result.isError()) {
                handleError(result.error());
                return;
            }
            m_challengeFragment.setPasscode(result.getPasscode());
        }
    }
    
    @Override public void onStartSeamlessResult(IbKeyChallengeModel.StartSeamlessResult result) {
        LOG.debug("onStartSeamlessResult result=" + result);
        if (result == null)
            return;

        dismissProgress();
        final boolean ignoreSeamless = result.isIgnoreSeamless();
        // The ignore flag is checked before the error flag, so an ignored seamless start closes
        // the screen even when an error is set.
        if (ignoreSeamless) {
            LOG.warning("onStartSeamlessResult ignoreSeamless=" + ignoreSeamless + "; closing challenge screen");
            getHostFragment().requireActivity().finish();
        }
        else {
            if (result.isError()) {
                handleError(result.error()); 
                return;
            }
            requestPin();//LETS GO AND GET THE PIN FROM THE USER.
        }
    }   
    
    @Override public void onFinishSeamlessResult(IbKeyBaseTransactionModel.ActionResult result) {
        LOG.debug("onFinishSeamlessResult result=" + result);
        if (result == null)
            return;

        dismissProgress();
        if (result.isError()) {
            handleError(result.error()); 
        }
        else {
            getHostFragment().requireActivity().finish();
        }
    }
    
    public final void finishSeamless(String passcode) {
        LOG.debug("finishSeamless " + " passcode=" + (passcode == null ? "null" : "***"));
        // The progress shown here is dismissed in onFinishSeamlessResult.
        showProgress();
        ((IbKeyChallengeModel) getModel()).finishSeamless(passcode);
    }
    
    @Override
    public void onNamePlateClicked() {
        m_fifthClickCounter.increment();
        LOG.debug("Challenge/namePlate is clicked. count = " + m_fifthClickCounter.counter());
    }
    
    public final void startSeamless() {
        LOG.debug("IbKeyChallengeController.startSeamless()" + " challengeMode=" + m_challengeMode);
        // Does nothing in any mode other than PIN_SEAMLESS.
        if (m_challengeMode == IbKeyChallengeMode.PIN_SEAMLESS) {
            final String seamlessAuthUrl = m_params.seamlessAuthUrl();
            final long seamlessArrivalTime = m_params.seamlessArrivalTime();
            LOG.debug(" seamlessAuthUrl=" + seamlessAuthUrl + "; seamlessArrivalTime=" + seamlessArrivalTime);
            showProgress();
            initAndSetModel().startSeamless(seamlessAuthUrl, seamlessArrivalTime);
        }
    }
    
    @Override
    public void onPasscodeOrLoginClicked(String challenge) {
        IValidationResult isValid = validateChallenge(challenge);
        // The fragment shows the validation outcome, and the challenge is stored and the PIN
        // requested only on success.
        m_challengeFragment.challengeValidity(isValid);
        if (isValid == ValidationResult.SUCCEED) {
            m_challengeData.set(challenge);
            requestPin();
        }
    }
    
    public final IbKeyChallengeModel initAndSetModel() {
        // If the model is replaced, the processor binds this controller as its callback; setModel
        // then keeps whichever model was returned.
        IbKeyChallengeModel model = (IbKeyChallengeModel) reInitModelIfNeeded((IbKeyChallengeModel) getModel(), new IProcessor<IbKeyChallengeModel, Boolean>() {
            @Override
            public Boolean process(IbKeyChallengeModel model) {
                model.setChallengeCallback(IbKeyChallengeController.this);
                return true;
            }
        });

        setModel(model);
        return model;
    }
    
    public final void openContactUsPage(String link) {
        ((StatefullSubscription)SharedFactory.getClient().loginSubscription()).contactUsHelper().openContactUsLink(link);
    }

    @Override public void onNegativeButtonClicked(int id) {
    }
    
    @Override
    public void onClick(int id, DialogInterface dialog, int which) {
        // Id 1 is the seamless approval alert shown in the constructor; any button other than
        // positive counts as a denial.
        if (id == 1) { // seamless approval dialog
            if (which == dialog.BUTTON_POSITIVE) {
                startSeamless();//STARTS SEAMLESS AND THEN GOES ON ASK AND GET THE PIN TO GENERATE A PASSCODE 
            }
            else {//BTN NEGATIVE DENY THE SEAMLESS ACCESS AND FINISH THIS ACT 
                getHostFragment().requireActivity().finish();
            }
        } else {
            super.onClick(id, dialog, which);
        }
    }
    
    @Override
    public void onCancel(int id, DialogInterface dialog) {//ON CANCEL FINISH THE ACT 
        // Cancelling the approval alert is treated like pressing deny.
        if (id == 1) {
            getHostFragment().requireActivity().finish();
        } else {
            super.onCancel(id, dialog);
        }
    }
    
    @Override public void onPositiveButtonClicked(int id) {
        // For every dialog id, the positive button triggers the activity's back handling.
        getHostFragment().requireActivity().onBackPressed();
    }

    @Override
    public void onEnableUserClicked() {
        // The shown passcode is cleared before leaving for another screen.
        m_challengeFragment.clearPasscode();
        IbKeyEnableUserActivity.startIbKeyEnableUserActivity(getHostFragment(), false);
    }

    @Override
    public void onChangePinClicked() {
        m_challengeFragment.clearPasscode();
        IbKeyChangePinActivity.startIbKeyChangePinActivity(getHostFragment());
    
    }

    @Override
    public void onChangeDeviceClicked() {
        ADsaManager.onNativeDsaResult(true, null, this);
        getHostFragment().requireActivity().finish();
    }
    
    @Override
    public void onChangeDevice() {
        Control.instance().changeDevice();
    }
    
    @Override
    public void onEnterReadOnlyClicked() {
        // Read-only entry is valid only in PIN mode: it closes the screen, resumes the auth
        // timeout monitor and notifies the login subscription. Other modes just log an error.
        if (m_challengeMode == IbKeyChallengeMode.PIN) {
            getHostFragment().requireActivity().finish();
            Control.instance().connection().authTimeoutMonitor().resume();
            Client.instance().loginSubscription().onB2fRoClick();
        } else {
            S.err("IbKeyChallengeController.onEnterReadOnlyClicked(), but m_challengeMode is not PIN. Something is wrong, because it should not happened.");
        }
    }

    @Override
    public void onAuthCodeSubmit(String content) {
        Client.instance().loginSubscription().onAuthCodeSubmit(content);
    }
}
