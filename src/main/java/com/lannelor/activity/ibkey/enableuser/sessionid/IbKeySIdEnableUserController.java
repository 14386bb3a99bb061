/*
 * Drives the session-ID activation screen: it creates the activation fragment, listens to it and
 * to the enable-user model, and runs the activation. The session ID comes from the start arguments
 * under SESSION_ID or, when those lack it, from the user, who can type it or scan a QR code whose
 * URI carries it in QR_CODE_SID. onActivateClicked validates the ID and the PIN, starts the
 * model's activation and shows progress. The model then calls onActivationResult, which hides
 * progress and either handles the error or shows the activated screen, whose positive button
 * closes the activity. The model callback is set in bindToModel and cleared in unbindFromModel.
 */
package com.lannelor.activity.ibkey.enableuser.sessionid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lannelor.activity.barcodedetection.BarcodeScanningActivity;
import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.IbKeySingleFragmentController;
import com.lannelor.activity.ibkey.enableuser.IbKeyEnableUserActivationFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.ValidationResult;
import com.lannelor.ibkey.model.enableuser.sessionid.IbKeySIdEnableUserModel;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.ib.factory.EncryptedStringParam;
import com.ib.ibkey.IValidationResult;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

import utils.S;

public class IbKeySIdEnableUserController extends IbKeySingleFragmentController<IbKeyEnableUserActivationFragment, IbKeySIdEnableUserModel> implements
        IbKeySIdEnableUserModel.IbKeySIdEnableUserModelCallback,
        IbKeyEnableUserActivationFragment.OnIbKeyEnableUserActivationFragmentListener {

    /**
     * Argument key for a session ID known at start. Its presence decides the fragment's activation
     * mode and whether onActivateClicked skips checking the typed ID.
     */
    private static final String SESSION_ID = "com.lannelor.activity.ibkey.enableuser.sessionid.SESSION_ID";
    /**
     * Request code passed to the barcode scanner and matched again in onActivityResult.
     */
    private static final int REQUEST_QR_SCANNING = 0;
    /**
     * Id given to the activated screen; onPositiveButtonClicked matches it to close the activity.
     */
    private static final int DISMISS_AFTER_ACTIVATION = 4;

    /**
     * Returns an empty Bundle when sessionID is null, so the controller treats the ID as unknown
     * and asks the user for it.
     */
    public static Bundle createBundle(String sessionID) {
        Bundle arg = new Bundle();
        if (sessionID != null) {
            arg.putString(SESSION_ID, sessionID);
        } else {
            S.log("IbKeySIdEnableUserController - creating starter arg Bundle without Session ID.");
        }
        return arg;
    }

    /**
     * Returns null, not an empty Bundle, when the URI is null or has no QR_CODE_SID parameter,
     * which lets callers tell a usable link from an unusable one.
     */
    public static Bundle createBundle(Uri uri) {
        Bundle arg = null;
        if (uri != null) {
            String sessionID = uri.getQueryParameter("QR_CODE_SID");
            if (sessionID != null) {
                arg = createBundle(sessionID);
            } else {
                S.warning("IbKeySIdEnableUserController - creating starter arg Bundle from URI, but Session ID is missing. uri = " + uri);
            }
        } else {
            S.warning("IbKeySIdEnableUserController - creating starter arg Bundle from URI, but URI is null.");
        }
        return arg;
    }

    public IbKeySIdEnableUserController(Bundle savedInstanceState, IbKeyHostFragment<? extends IbKeyFragmentController, IbKeySIdEnableUserModel> hostFragment, int controllerId, Bundle arguments) {
        super(savedInstanceState, hostFragment, controllerId, arguments);
    }

    @Override
    public String transactionIdPrefix() {
        return IbKeySIdEnableUserModel.TYPE;
    }

    @Override
    public IbKeySIdEnableUserModel getValidModel() {
        // Looks up the model for this controller's transaction ID in the main model;
        // transactionIdPrefix supplies the model's TYPE as the prefix of that ID.
        return getMainModel().getSIdEnableUserModel(transactionId());
    }

    @Override
    public void bindToModel() {
        getModel().setActivationCallback(this);
    }

    @Override
    public void unbindFromModel() {
        getModel().setActivationCallback(null);
    }

    @Override
    public IbKeyEnableUserActivationFragment createFragment() {
        IbKeyEnableUserActivationFragment fragment = new IbKeyEnableUserActivationFragment();

        // With a known session ID the fragment gets mode NONE, so it asks for no ID; without one
        // it gets SESSION_ID mode, so the user supplies the ID.
        IbKeyEnableUserActivationFragment.ActivationMode activationMode = getArguments().containsKey(SESSION_ID) ? IbKeyEnableUserActivationFragment.ActivationMode.NONE : IbKeyEnableUserActivationFragment.ActivationMode.SESSION_ID;
        final boolean firstUser = getModel().firstUser();
        final int toolbarText = R.string.ACTIVATE;
        // PIN guidelines are shown only for the first user; 0 means no guideline text.
        final int guidelines = firstUser ? R.string.IBKEY_PIN_GUIDELINES_CONTENT_ : 0;
        Bundle fragmentArgs = IbKeyEnableUserActivationFragment.createBundle(0, activationMode, firstUser, toolbarText, guidelines, 0);
        fragment.setArguments(fragmentArgs);
        return fragment;
    }

    @Override
    public void initFragment(IbKeyEnableUserActivationFragment fragment, Bundle fragmentArguments) {
        fragment.setOnIbKeyEnableUserActivationFragmentListener(this);
    }

    //QR CODE reading is here
    public boolean m_isCameraFailure;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_QR_SCANNING:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        String resultUri = BarcodeScanningActivity.getResult(data);
                        Uri uri = resultUri != null ? Uri.parse(resultUri) : null;
                        // Only a hierarchical URI is queried. An opaque or missing result gives a
                        // null session ID, which is still passed to the fragment. For example, a
                        // scan whose query has QR_CODE_SID=123 sets "123".
                        String sessionId = uri != null && uri.isHierarchical() ? uri.getQueryParameter("QR_CODE_SID") : null;
                        getFragment().setActivationCode(sessionId);
                        break;
                    case Activity.RESULT_CANCELED:
                        LOG.log("startActivityForResult REQUEST_QR_SCANNING returned with RESULT_CANCELED", true);
                        break;
                    case BarcodeScanningActivity.RESULT_CAMERA_FAILURE:
                        m_isCameraFailure = true; //will process it in onResume
                        break;
                    default:
                        LOG.err("Unknown ResultCode = " + resultCode + " arrived for RequestCode = REQUEST_QR_SCANNING(" + REQUEST_QR_SCANNING + ").");
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the camera-failure alert once and resets the flag, so later resumes do not show it
        // again.
        if (m_isCameraFailure) {
            showAlert(L.getString(R.string.IBKEY_ENABLEUSER_SESSIONID_CAMERAFAILURE));
            m_isCameraFailure = false;
        }
    }

    //onActivationResult is here. It is fired from Model when an Enable User method is finished.

    public final void activationOK() {
        // Clears the stored UUID-changed flag once activation has succeeded.
        Config.INSTANCE.isUuidChanged(false);

        // The activated screen carries DISMISS_AFTER_ACTIVATION, so its positive button reaches
        // onPositiveButtonClicked and closes the activity.
        navigateToActivatedFragment(
                DISMISS_AFTER_ACTIVATION,
                L.getWhiteLabeledString(R.string.IBKEY_ACTIVATED, "${companyNameShort}", "${keyApp}"));
    }

    @Override
    public void onActivationResult(IbKeyBaseTransactionModel.ActionResult result) {
        // A null result is ignored completely, and any progress indicator stays shown.
        if (result != null) {
            dismissProgress();

            if (result.isError()) {
                handleError(result.error());
            } else {
                activationOK();
            }
        }
    }

    //Processing the user's activities in the Activation Fragment is here.

    @Override
    public void onActivateClicked(String sessionId, String pin) {

        IValidationResult isSessionIdValid;
        // A session ID from the start arguments takes precedence over the one typed in the
        // fragment and counts as valid without being checked.
        String activationCode = getArguments().getString(SESSION_ID);
        if (activationCode != null) {
            isSessionIdValid = ValidationResult.SUCCEED;
        } else {
            isSessionIdValid = getModel().validator().validateSessionId(sessionId);
            activationCode = sessionId;
        }

        // The PIN is always validated, even when the session ID came from the arguments.
        IValidationResult isPinValid = getModel().validator().validatePIN(pin);

        if (isSessionIdValid == ValidationResult.SUCCEED && isPinValid == ValidationResult.SUCCEED) {
            // activate returns false when it did not start, and progress is shown only when it
            // did. The PIN is passed wrapped in EncryptedStringParam.
            if (!getModel().activate(new EncryptedStringParam(pin), activationCode)) {
                LOG.err("IbKeySIdEnableUserModel.activate(...) is not stared, so another Action is running in the Model, but Model is brand new. Something is not ok.");
            } else {
                showProgress();
            }
        } else {
            // Both validity results are pushed to the fragment so that each field can show its own
            // state.
            getFragment().setActivationCodeValidity(isSessionIdValid);
            getFragment().setPinValidity(isPinValid);
        }
    }

    @Override
    public void onCodeReadClicked() {
        // Started from the host fragment, so the result returns to onActivityResult with
        // REQUEST_QR_SCANNING.
        BarcodeScanningActivity.startActivityForResult(getHostFragment(), REQUEST_QR_SCANNING);
    }

    @Override
    public void onPositiveButtonClicked(int id) {
        if (id == DISMISS_AFTER_ACTIVATION) {
            // Closes the screen through the activity's back handling.
            getHostFragment().requireActivity().onBackPressed();
        } else {
            // Any other dialog id keeps the base behaviour.
            super.onPositiveButtonClicked(id);
        }
    }
}
