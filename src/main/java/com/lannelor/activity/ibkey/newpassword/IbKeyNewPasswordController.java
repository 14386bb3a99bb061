package com.lannelor.activity.ibkey.newpassword;

import AlvoVik.KeyCallbackError;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.ib.factory.ParcelableEncryptedString;
import com.ib.ibkey.model.IbKeyNewPasswordModel;
import com.ib.ibkey.model.challenge.GeneratePasscodeAction;

/**
 * Class-controller for IB Key new password process task.
 *
 * It starts with available {@link #m_sessionId} to receive challenge required for generating one time password.
 * After that the pin is requested, and once the password is received a fragment that displays it is shown.
 */
public class IbKeyNewPasswordController extends IbKeyFragmentController implements IbKeyNewPasswordModel.IIbKeyNewPasswordListener {
    private static final String CHALLENGE = "IbKeyNewPasswordController.challenge";
    public static final String TRANSACTION_PREFIX = IbKeyNewPasswordModel.TYPE;
    private static final int NEW_PASSWORD_NO_INTERNET = 10;
    private static final int REQUEST_CODE_NEW_PASSWORD = 3;

    /**
     * IB Key session ID received from uri. If not null, then used to fetch challenge.
     */
    public String m_sessionId;

    /**
     * The challenge used to generate passcode.
     *
     * It is assigned on "request challenge" callback, before the pin is requested.
     */
    public String m_challenge;

    /**
     * Fragment that displays the one time password.
     */
    public IbKeyNewPasswordFragment m_passwordFragment;

    public IbKeyNewPasswordController(Bundle savedInstanceState, IbKeyHostFragment hostFragment,
                                      int frId, String sessionId) {
        super(savedInstanceState, hostFragment, frId);

        m_sessionId = sessionId;
        // Only a fresh start requests the challenge; after recreation the fragment and challenge
        // are restored instead of requesting again.
        if (savedInstanceState == null) {
            // show progress without condition
            showProgress();

            // start request challenge task
            if (sessionId != null) {
                ((IbKeyNewPasswordModel) getModel()).requestChallenge(m_sessionId);
            }
        } else {
            // The tag must match the one used in navigateToPasswordFragment, or the restored
            // password fragment is not found.
            m_passwordFragment = (IbKeyNewPasswordFragment)getFragmentManager().findFragmentByTag("newPassword");
            // Null if no challenge had been received before the state was saved, because the key
            // is written only when one exists.
            m_challenge = savedInstanceState.getString(CHALLENGE);
        }
    }

    @Override
    public void onSaveInstanceStateInt(Bundle outState) {
        super.onSaveInstanceStateInt(outState);

        if (m_challenge != null) {
            outState.putString(CHALLENGE, m_challenge);
        }
    }

    @Override
    public String transactionIdPrefix() {
        return TRANSACTION_PREFIX;
    }

    @Override
    public IbKeyNewPasswordModel getValidModel() {
        return getMainModel().getNewPasswordModel(transactionId());
    }

    @Override
    public void bindToModel() {
        ((IbKeyNewPasswordModel) getModel()).setNewPasswordListener(this);
    }

    @Override
    public void unbindFromModel() {
        ((IbKeyNewPasswordModel) getModel()).setNewPasswordListener(null);
    }

    /**
     * Replaces the current fragment with the one that displays the password.
     */
    public final void navigateToPasswordFragment(ParcelableEncryptedString password) {
        m_passwordFragment = IbKeyNewPasswordFragment.createFragment(password);
        replaceFragment(m_passwordFragment, "newPassword");
    }

    /**
     * Handles result for "request pin" request.
     *
     * Passcode generation is started with the entered pin, unless a progress is already shown.
     *
     * {@inheritDoc}
     */
    @Override
    public void onRequestPinResult(int requestId, int resultCode, String pin) {
        // showProgress returns false when a progress is already shown, so a second PIN result from
        // fast clicks starts no second generation.
        if (showProgress()) {
            ((IbKeyNewPasswordModel) getModel()).generate(pin, m_challenge);
        } else {
            LOG.warning("IbKeyNewPasswordController.onRequestPinResult() ignored - progressFragment exist. fast clicks?");
        }
    }

    //-- Alert dialog result (no network connectivity).
    @Override
    public void onPositiveButtonClicked(int alertId) {
        switch (alertId) {
            case NEW_PASSWORD_NO_INTERNET:
                // Retrying requests the challenge again with the same session ID, guarded against
                // repeated clicks like the PIN result.
                if (showProgress()) {
                    ((IbKeyNewPasswordModel) getModel()).requestChallenge(m_sessionId);
                } else {
                    LOG.warning("IbKeyNewPasswordController.onPositiveButtonClicked() ignored - progressFragment exist. fast clicks?");
                }
                break;
            default:
                super.onPositiveButtonClicked(alertId);
                break;
        }
    }

    /**
     * Just drop down back to host activity when the no network alert is cancelled.
     */
    @Override
    public void onNegativeButtonClicked(int alertId) {
        switch (alertId) {
            case NEW_PASSWORD_NO_INTERNET:
                // Cancelling the no network alert ends the whole activity rather than returning to
                // an earlier step.
                getHostFragment().requireActivity().finish();
                break;
            default:
                super.onNegativeButtonClicked(alertId);
                break;
        }
    }

    //-- Callbacks from model

    /**
     * Passed result contains challenge or error.
     * On success the pin is requested. Missing network connectivity opens an alert offering to try again.
     */
    @Override
    public void onRequestChallengeResult(IbKeyNewPasswordModel.RequestChallengeResult result) {
        // A null result carries nothing to handle and leaves the progress shown.
        if (result == null) {
            return;
        }

        dismissProgress();
        if (result.isError()) {
            // Only missing connectivity offers a retry; every other error goes to the common error
            // handling.
            if (KeyCallbackError.NO_NETWORK_CONNECTIVITY == result.error().getKeyCallbackError()) {
                navigateToAlertFragment(NEW_PASSWORD_NO_INTERNET,
                                        L.getString(R.string.ERROR),
                                        result.error().getUiDescription(),
                                        IbKeyAlertFragment.warningImage(), R.string.TRY_AGAIN, R.string.CANCEL);
            } else {
                handleError(result.error());
            }
        } else {
            // Stored before the PIN is requested, because generate needs it once the PIN arrives
            // and it must survive recreation.
            m_challenge = result.getChallenge();
            requestPin(REQUEST_CODE_NEW_PASSWORD, true, 0, R.string.IBKEY_NEW_PASSWORD_PIN_TITLE, R.string.SUBMIT);
        }
    }

    @Override
    public void onGeneratePasscodeResult(GeneratePasscodeAction.GeneratePasscodeActionResult result) {
        if (result == null) {
            return;
        }

        // Progress is dismissed only on error; on success it stays shown across the password
        // request that follows.
        if (result.isError()) {
            dismissProgress();
            handleError(result.error());
        } else {
            // request the password for the generated passcode
            ((IbKeyNewPasswordModel) getModel()).requestPassword(result.getEncryptedPasscode());
        }
    }

    @Override
    public void onRequestPasswordResult(IbKeyNewPasswordModel.RequestPasswordResult result) {
        if (result == null) {
            return;
        }

        // This is the last step of the chain, so progress ends here whether the result is an error
        // or a password.
        dismissProgress();
        if (result.isError()) {
            handleError(result.error());
        } else {
            // show the received password
            navigateToPasswordFragment(result.getPassword());
        }
    }

    /**
     * Just drop down back to host activity, so the password is no longer displayed.
     */
    @Override
    public void clearPassword() {
        // Finishing the activity removes the displayed password from the screen.
        getHostFragment().requireActivity().finish();
    }
}
