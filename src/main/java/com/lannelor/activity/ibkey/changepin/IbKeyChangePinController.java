/*
 * Drives the change PIN screen. The fragment's submit button calls onSubmit, which checks all five
 * fields, marks each one in the fragment, and only when all pass shows progress and asks the model
 * to send the change. The model answers through onPinChangeResult, which reaches this controller
 * only between bindToModel and unbindFromModel. An error goes to handleError, and a success shows
 * an alert whose positive button finishes the activity.
 */
package com.lannelor.activity.ibkey.changepin;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.IbKeySingleFragmentController;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.ValidationResult;
import com.lannelor.shared.i18n.L;
import com.ib.ibkey.IIbKeyFieldValidator;
import com.ib.ibkey.IValidationResult;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyChangePinModel;
import com.ib.ibkey.model.changepin.IIbKeyPinChangeCallback;

/**
 * Checks the fields of the change PIN screen and sends the change; a success alert closes the
 * screen.
 */
public class IbKeyChangePinController extends IbKeySingleFragmentController<IbKeyChangePinFragment, IbKeyChangePinModel>
        implements IbKeyChangePinFragment.OnIbKeyChangePinFragmentListener, IIbKeyPinChangeCallback {
    /**
     * Id of the success alert; onPositiveButtonClicked checks for it to close the activity instead
     * of taking the default handling.
     */
    private static final int PIN_CHANGED = 2;

    public IbKeyChangePinController(Bundle savedState, IbKeyHostFragment hostFragment, int containerViewId) {
        super(savedState, hostFragment, containerViewId);
    }

    @Override
    public IbKeyChangePinFragment createFragment() {
        return new IbKeyChangePinFragment();
    }

    @Override
    public void initFragment(IbKeyChangePinFragment fragment, Bundle savedState) {
        fragment.setOnIbKeyChangePinFragmentListener(this);
    }

    @Override
    public String transactionIdPrefix() {
        // The model type string is used as the prefix of this screen's transaction id.
        return IbKeyChangePinModel.TYPE;
    }

    @Override
    public IbKeyChangePinModel getValidModel() {
        // Looks up the change PIN model that belongs to this controller's transaction id in the
        // main model.
        return getMainModel().getChangePinModel(transactionId());
    }

    @Override
    public void bindToModel() {
        getModel().setPinChangeCallback(this);
    }

    @Override
    public void unbindFromModel() {
        // Clearing the callback stops the model from reporting to a controller that is no longer
        // bound.
        getModel().setPinChangeCallback(null);
    }

    /**
     * Every field is checked, so all errors show at once; the new PIN must differ from the current
     * one and be repeated exactly.
     */
    @Override
    public void onSubmit(String userName, String password, String currentPin, String newPin, String repeatPin) {
        IIbKeyFieldValidator validator = getModel().validator();
        IbKeyChangePinFragment fragment = getFragment();
        IValidationResult userNameResult = validator.validateUsername(userName);
        IValidationResult passwordResult = validator.validatePassword(password);
        IValidationResult currentPinResult = validator.validatePIN(currentPin);
        IValidationResult newPinResult = validator.validatePIN(newPin);
        // Only a new PIN that already passed the format check is compared, so a malformed one
        // keeps its own error; a current PIN of "1234" with a new PIN of "1234" gets
        // ERROR_PIN_SHOULD_NOT_MATCH.
        if (newPinResult == ValidationResult.SUCCEED && newPin.equals(currentPin)) {
            newPinResult = ValidationResult.ERROR_PIN_SHOULD_NOT_MATCH;
        }
        // The repeat is checked by plain equality, not by the validator, so an empty new PIN with
        // an empty repeat counts as matching here while newPinResult carries the error.
        IValidationResult repeatPinResult = newPin.equals(repeatPin) ? ValidationResult.SUCCEED : ValidationResult.ERROR_PIN_MATCH;
        fragment.setValidity(userNameResult, passwordResult, currentPinResult, newPinResult, repeatPinResult);

        if (userNameResult == ValidationResult.SUCCEED && passwordResult == ValidationResult.SUCCEED && currentPinResult == ValidationResult.SUCCEED
                && newPinResult == ValidationResult.SUCCEED && repeatPinResult == ValidationResult.SUCCEED) {
            // When showProgress returns false a progress fragment already exists, so a second fast
            // tap is dropped and the change is not sent twice.
            if (showProgress()) {
                // The lambda sets this controller as the callback on whatever model
                // reInitModelIfNeeded returns, and that model is stored before submitPinChange
                // runs on it.
                setModel(reInitModelIfNeeded(getModel(), model -> {
                    ((IbKeyChangePinModel) model).setPinChangeCallback(this);
                    return true;
                }));
                getModel().submitPinChange(userName, password, currentPin, newPin);
            } else {
                LOG.warning("IbKeyChangePinController.onSubmit() ignored - progressFragment exist. fast clicks?");
            }
        }
    }

    /**
     * Null when no result is pending.
     */
    @Override
    public void onPinChangeResult(IbKeyBaseTransactionModel.ActionResult result) {
        if (result == null) {
            return;
        }
        // Progress is dismissed before either branch, so both the error handling and the success
        // alert start without it.
        dismissProgress();
        if (result.isError()) {
            handleError(result.error());
        } else {
            navigateToAlertFragment(PIN_CHANGED, IbKeyAlertFragment.successImage(getHostFragment().requireContext()), false,
                    L.getString(R.string.IBKEY_PIN), null, null, 0, 0, R.string.DONE);
        }
    }

    @Override
    public void onPositiveButtonClicked(int alertId) {
        if (alertId == PIN_CHANGED) {
            // Finishing the host activity closes the whole change PIN screen once the user
            // confirms the success alert.
            getHostFragment().requireActivity().finish();
        } else {
            // Alerts with other ids keep the base controller's handling.
            super.onPositiveButtonClicked(alertId);
        }
    }
}
