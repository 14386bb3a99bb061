/*
 * Drives the check deposit flow inside a host fragment: disclaimer, deposit form, PIN entry,
 * processing, then an accepted or failed screen. It listens to the disclaimer and deposit
 * fragments and receives the check model's callbacks while bound. Captured pictures live in a
 * retained, view-less ImageFragment, so they survive recreation. onSaveInstanceStateInt also parks
 * their compressed bytes in the model, and the constructor moves them back. Calls must follow this
 * order: onSubmitClicked stores account and amount and asks for a PIN, onRequestPinResult starts
 * the upload and shows processing, onDepositCheckResult requests the scan result, and
 * onGetCheckDetailsResult picks the result screen.
 */
package com.lannelor.activity.ibkey.depositcheck;

import AlvoVik.KeyCallbackError;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.IbKeyError;
import com.lannelor.ibkey.ValidationResult;
import com.lannelor.ibkey.model.depositcheck.IbKeyCheckDetails;
import com.lannelor.ibkey.model.depositcheck.IbKeyCheckGetResultAction;
import com.lannelor.ibkey.model.depositcheck.IbKeyCheckModel;
import com.lannelor.ibkey.model.directdebit.IbKeyDdAccount;
import com.lannelor.shared.persistent.Config;
import com.ib.factory.EncryptedStringParam;
import com.ib.ibkey.IValidationResult;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.IProcessor;

public class IbKeyCheckController extends IbKeyFragmentController implements
        IbKeyCheckDisclaimerFragment.OnIbKeyCheckDisclaimerFragmentListener,
        IbKeyCheckDepositFragment.OnIbKeyCheckDepositFragmentListener,
        IbKeyCheckModel.IIbKeyCheckCallback {

    /**
     * Tag of the retained image holder; the constructor looks it up before creating a new one.
     */
    private static final String IMAGES_TAG = "image";
    private static final String DISCLOSURE_FRAGMENT_TAG = "disclaimerCheck";
    private static final String DEPOSIT_FRAGMENT_TAG = "depositCheck";
    private static final String LIMIT_FRAGMENT_TAG = "limitCheck";
    private static final String PROCESSING_FRAGMENT_TAG = "processingCheck";
    private static final String ACCEPTED_FRAGMENT_TAG = "acceptedCheck";
    private static final String FAILED_FRAGMENT_TAG = "failedCheck";

    /**
     * PIN request code for submitting; onRequestPinResult handles this code and passes every other
     * code to the superclass.
     */
    private static final int SUBMIT_ENTER_PIN_TAG = 11;

    // Request codes for the MiSnap picture activity
    private static final int FRONT_PICTURE_REQUEST = 0;
    /**
     * takePicture sends both codes through the host fragment, and they come back to
     * onActivityResult.
     */
    private static final int BACK_PICTURE_REQUEST = 1;

    public ImageFragment m_imageFragment;

    public IbKeyCheckDepositFragment m_depositFragment;
    public IbKeyCheckLimitFragment m_limitFragment;
    public IbKeyCheckProcessingFragment m_processingFragment;
    public IbKeyCheckAcceptedFragment m_acceptedFragment;
    public IbKeyCheckFailedFragment m_failedFragment;
    /**
     * Amount of the pending deposit. It is saved only when not NaN and is reset to NaN once the
     * upload starts.
     */
    public double m_amount;
    public IbKeyDdAccount m_account;
    public IbKeyCheckDetails m_check;

    /**
     * Read in navigateToDepositFragment from this controller's arguments and passed to the deposit
     * fragment.
     */
    private static final String ARGS_SHOW_INFO = "IbKeyCheckController.showInfo";

    public static Bundle createBundle(boolean showInfo) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(ARGS_SHOW_INFO, showInfo);
        return bundle;
    }

    @Override public String transactionIdPrefix() {return IbKeyCheckModel.TYPE;}

    /**
     * Looks up the check model for this controller's transaction id, whose prefix is the model
     * type.
     */
    @Override public IbKeyCheckModel getValidModel() {
        return getMainModel().getCheckModel(transactionId());
    }

    /**
     * Registers this controller so the model's deposit and details callbacks reach it;
     * unbindFromModel clears it.
     */
    @Override public void bindToModel() {
        ((IbKeyCheckModel) getModel()).setCheckCallback(this);
    }

    @Override public void unbindFromModel() {
        ((IbKeyCheckModel) getModel()).setCheckCallback(null);
    }

    public IbKeyCheckController(Bundle savedInstanceState, IbKeyHostFragment hostFragment,
            int containerId, Bundle arguments) {
        super(savedInstanceState, hostFragment, containerId, arguments);

        FragmentManager fragmentManager = getFragmentManager();
        m_imageFragment = (ImageFragment) fragmentManager.findFragmentByTag(IMAGES_TAG);
        // First creation: add a retained fragment with no view, so the picture bytes outlive
        // activity recreation.
        if (m_imageFragment == null) {
            m_imageFragment = new ImageFragment();
            m_imageFragment.setRetainInstance(true);
            fragmentManager.beginTransaction().add(m_imageFragment, IMAGES_TAG).commit();
        } else {
            // If the retained copy is empty but the model holds front bytes saved in
            // onSaveInstanceStateInt, restore them. Either way the model's copy is dropped
            // afterwards, so the bytes are held in one place.
            if (m_imageFragment.getFrontCompressed() == null && ((IbKeyCheckModel) getModel()).getCheckFront() != null) {
                // Case when the app restarted, but the whole application is killed
                m_imageFragment.setCheckFront(((IbKeyCheckModel) getModel()).getCheckFront());
            }
            ((IbKeyCheckModel) getModel()).setCheckFront(null);
            if (m_imageFragment.getBackCompressed() == null && ((IbKeyCheckModel) getModel()).getCheckBack() != null) {
                // Case when the app restarted, but the whole application is killed
                m_imageFragment.setCheckBack(((IbKeyCheckModel) getModel()).getCheckBack());
            }
            ((IbKeyCheckModel) getModel()).setCheckBack(null);
        }
        // Fresh start. A reviewed disclaimer goes straight to the form, added with isFirst true
        // because the container is still empty.
        if (savedInstanceState == null) {
            if (((IbKeyCheckModel) getModel()).isDisclaimerReviewed()) {
                navigateToDepositFragment(true);
            } else {
                final IbKeyCheckDisclaimerFragment checkDisclaimerFragment =
                    IbKeyCheckDisclaimerFragment.createFragment(((IbKeyCheckModel) getModel()).getDisclaimer());
                checkDisclaimerFragment.setOnIbKeyCheckDisclaimerFragmentListener(this);
                fragmentManager.beginTransaction().add(containerId, checkDisclaimerFragment,
                    DISCLOSURE_FRAGMENT_TAG).commit();
            }
        } else {
            // NaN marks that no amount was saved, matching onSaveInstanceStateInt, which skips
            // NaN.
            m_amount = savedInstanceState.getDouble("IbKeyCheckController.amount", Double.NaN);

            m_account = (IbKeyDdAccount) savedInstanceState.getParcelable("IbKeyCheckController.account");

            // The account is saved under its own key and attached again to the restored details.
            m_check = (IbKeyCheckDetails) savedInstanceState.getParcelable("IbKeyCheckController.checkDetails");
            if (m_check != null) {
                m_check.setAccount(m_account);
            }

            // The fragment manager restores these fragments by tag, but this controller is a new
            // object. Each fragment found gets this controller as listener again and, where it
            // shows pictures, the images from the retained holder.
            final IbKeyCheckDisclaimerFragment checkDisclaimerFragment =
                    (IbKeyCheckDisclaimerFragment) fragmentManager
                        .findFragmentByTag(DISCLOSURE_FRAGMENT_TAG);
            if (checkDisclaimerFragment != null) {
                checkDisclaimerFragment.
                    setOnIbKeyCheckDisclaimerFragmentListener(this);
            }
            m_depositFragment = (IbKeyCheckDepositFragment) fragmentManager
                .findFragmentByTag(DEPOSIT_FRAGMENT_TAG);
            if (m_depositFragment != null) {
                m_depositFragment.setOnIbKeyCheckDepositFragmentListener(this);
                setDepositFragmentImages();
            }
            // The limit and processing fragments are only fetched again; neither gets a listener
            // here.
            m_limitFragment = (IbKeyCheckLimitFragment) fragmentManager
                .findFragmentByTag(LIMIT_FRAGMENT_TAG);
            m_processingFragment = (IbKeyCheckProcessingFragment) fragmentManager
                .findFragmentByTag(PROCESSING_FRAGMENT_TAG);
            m_acceptedFragment = (IbKeyCheckAcceptedFragment) fragmentManager
                .findFragmentByTag(ACCEPTED_FRAGMENT_TAG);
            if (m_acceptedFragment != null) {
                m_acceptedFragment.setCheck(m_check, m_imageFragment.getFrontFullScreen());
            }
            m_failedFragment = (IbKeyCheckFailedFragment) fragmentManager
                .findFragmentByTag(FAILED_FRAGMENT_TAG);
            if (m_failedFragment != null) {
                m_failedFragment.setCheckImage(m_imageFragment.getFrontFullScreen());
            }
        }
    }

    /**
     * Needs m_depositFragment to be set. The form shows the half-screen versions of both pictures.
     */
    public final void setDepositFragmentImages() {
        m_depositFragment.setCheckFront(m_imageFragment.getFrontHalfScreen());
        m_depositFragment.setCheckBack(m_imageFragment.getBackHalfScreen());
    }

    /**
     * Returns the commit id, or -1 with an error reported when the model has no accounts (null or
     * empty array).
     */
    public final int navigateToDepositFragment(boolean isFirst) {
        final IbKeyDdAccount[] accounts = ((IbKeyCheckModel) getModel()).getAccounts();
        if (accounts == null || accounts.length <= 0) {
            LOG.err("IbKeyCheckController is created while accounts returned by IB Key lib is " + accounts);
            handleError(new IbKeyError(KeyCallbackError.ERROR));
            return -1;
        }
        final Config config = Config.INSTANCE;
        // The preselected default account comes from Config, and the info flag comes from this
        // controller's arguments.
        m_depositFragment =
            IbKeyCheckDepositFragment.createFragment(accounts,
                config.ibKeyCheckDefaultAccount(),
            getArguments().getBoolean(ARGS_SHOW_INFO));
        m_depositFragment.setOnIbKeyCheckDepositFragmentListener(this);

        // First screen means the container is empty, so add; otherwise the deposit form replaces
        // the disclaimer.
        if (isFirst) {
            return getFragmentManager().beginTransaction().add(getContainerViewId(),
                m_depositFragment, DEPOSIT_FRAGMENT_TAG).commit();
        } else {
            return replaceFragment(m_depositFragment, DEPOSIT_FRAGMENT_TAG);
        }
    }

    /**
     * Reuses one limit fragment; content is the selected account's deposit limit text.
     */
    public final void showLimitFragment(String content) {
        if (m_limitFragment == null) {
            m_limitFragment = new IbKeyCheckLimitFragment();
        }

        m_limitFragment.setContent(content);
        m_limitFragment.show(getFragmentManager(), LIMIT_FRAGMENT_TAG);
    }

    /**
     * Creates a new processing fragment each time; callers set its step states after this returns.
     */
    public final int navigateToProcessingFragment() {
        m_processingFragment = new IbKeyCheckProcessingFragment();
        return replaceFragment(m_processingFragment, PROCESSING_FRAGMENT_TAG, false);
    }

    /**
     * Details present mean the check was accepted: the chosen account is attached and the accepted
     * screen is shown. Null details mean the failed screen, listing the localized reasons. Both
     * screens show the full-screen front picture.
     */
    public final int navigateToResultFragment(IbKeyCheckGetResultAction.DepositResult depositResult) {
        m_check = depositResult.getDetails();
        if (m_check != null) {
            m_check.setAccount(m_account);

            m_acceptedFragment = IbKeyCheckAcceptedFragment.createFragment();
            m_acceptedFragment.setCheck(m_check, m_imageFragment.getFrontFullScreen());
            return replaceFragment(m_acceptedFragment, ACCEPTED_FRAGMENT_TAG);
        } else {
            m_failedFragment = IbKeyCheckFailedFragment.createFragment(
                depositResult.getLocalizedFailedReasons());
            m_failedFragment.setCheckImage(m_imageFragment.getFrontFullScreen());
            return replaceFragment(m_failedFragment, FAILED_FRAGMENT_TAG);
        }
    }

    /**
     * The account and check go into the bundle when set. Picture bytes go into the model instead,
     * and the constructor moves them back into the image fragment.
     */
    @Override public void onSaveInstanceStateInt(Bundle outState) {
        super.onSaveInstanceStateInt(outState);
        if (!Double.isNaN(m_amount)) {
            outState.putDouble("IbKeyCheckController.amount", m_amount);
        }

        if (m_account != null) {
            outState.putParcelable("IbKeyCheckController.account", m_account);
        }
        if (m_check != null) {
            outState.putParcelable("IbKeyCheckController.checkDetails", m_check);
        }
        ((IbKeyCheckModel) getModel()).setCheckFront(m_imageFragment.getFrontCompressed());
        ((IbKeyCheckModel) getModel()).setCheckBack(m_imageFragment.getBackCompressed());
    }

    /**
     * Once processing or a result screen is visible, or getVisibleAlertFragmentId returns 1, back
     * finishes the whole activity instead of returning to the form.
     */
    @Override public BackPressedResult onBackPressed() {
        BackPressedResult backPressedResult = super.onBackPressed();
        if (!backPressedResult.m_handled) {
            if ((m_processingFragment != null && m_processingFragment.isVisible()) ||
                    (m_acceptedFragment != null && m_acceptedFragment.isVisible()) ||
                    (m_failedFragment != null && m_failedFragment.isVisible()) ||
                    getVisibleAlertFragmentId() == 1) {
                getHostFragment().requireActivity().finish();
                backPressedResult = BackPressedResult.HANDLED_AND_NOTBACK;
            }
        }
        return backPressedResult;
    }

    /**
     * Returns picture bytes only for RESULT_OK with data whose result code is one of the two
     * success values. Any other case returns null, including a cancel or a result code outside the
     * switch. Example: RESULT_OK with "SuccessStillCamera" returns the PICTURE bytes;
     * RESULT_CANCELED logs the code and returns null.
     */
    public final byte[] onMiSnapResult(int resultCode, Intent data) {
        byte[] byteArray = null;
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (data != null) {
                    String miSnapResultCode = data.getStringExtra("com.lanlazo.misnap.ResultCode");
                    if ("SuccessVideo".equals(miSnapResultCode) ||
                            "SuccessStillCamera".equals(miSnapResultCode)) {
                        LOG.log("onMiSnapResult - RESULT_OK - " +
                            miSnapResultCode, true);
                        byteArray = data.getByteArrayExtra("com.lanlazo.misnap.PICTURE");
                    } else {
                        LOG.err("onMiSnapResult() with invalid miSnapResultCode = " + miSnapResultCode);
                    }
                } else {
                    LOG.err("onMiSnapResult() with RESULT_OK but data is null.");
                }
                break;
            case Activity.RESULT_CANCELED:
                String miSnapResultCode = null;
                if (data != null) {
                    miSnapResultCode = data.getStringExtra("com.lanlazo.misnap.ResultCode");
                }
                LOG.log("onMiSnapResult() with RESULT_CANCELED - miSnapResultCode = " + miSnapResultCode, true);
                break;
        }
        return byteArray;
    }

    @Override public void onActivityResult(int fragmentRequestCode, int resultCode, Intent data) {
        super.onActivityResult(fragmentRequestCode, resultCode, data);
        // For either side, new bytes are stored in the retained holder first, then shown
        // half-screen and marked valid. Null bytes leave the previous picture and its state as
        // they were.
        switch (fragmentRequestCode) {
            case FRONT_PICTURE_REQUEST:
                byte[] byteArray = onMiSnapResult(resultCode, data);
                if (byteArray != null) {
                    m_imageFragment.setCheckFront(byteArray);
                    m_depositFragment.setCheckFront(m_imageFragment.getFrontHalfScreen());
                    m_depositFragment.isCheckFrontValid(true);
                }
                break;
            case BACK_PICTURE_REQUEST:
                byteArray = onMiSnapResult(resultCode, data);
                if (byteArray != null) {
                    m_imageFragment.setCheckBack(byteArray);
                    m_depositFragment.setCheckBack(m_imageFragment.getBackHalfScreen());
                    m_depositFragment.isCheckBackValid(true);
                }
                break;
        }
    }

    @Override public void onRequestPinResult(int requestCode, int resultCode, String value) {
        switch (requestCode) {
            case SUBMIT_ENTER_PIN_TAG:
                // The model may be rebuilt here. The processor registers this controller on the
                // new model before depositCheck runs, so its callbacks are not lost.
                setModel((IbKeyCheckModel) reInitModelIfNeeded((IbKeyCheckModel) getModel(), new IProcessor<IbKeyCheckModel, Boolean>() {
                    @Override public Boolean process(IbKeyCheckModel model) {
                        model.setCheckCallback(IbKeyCheckController.this);
                        return Boolean.TRUE;
                    }
                }));
                // The PIN is wrapped as an encrypted parameter and sent with the stored account,
                // the amount and both compressed pictures. If depositCheck returns false, nothing
                // is shown beyond the log.
                if (((IbKeyCheckModel) getModel()).depositCheck(
                        new EncryptedStringParam(value),
                        m_account.getId(),
                        m_amount,
                        m_imageFragment.getFrontCompressed(),
                        m_imageFragment.getBackCompressed())) {

                    // Navigation must come first, because it creates the m_processingFragment
                    // whose state is set next.
                    navigateToProcessingFragment();
                    m_processingFragment.setUploadingCheckState(IbKeyCheckProcessingFragment.StepState.IN_PROGRESS);
                    // Clearing the amount keeps it out of saved state once the upload is running.
                    m_amount = Double.NaN;
                } else {
                    LOG.err("IbKeyCheckModel.depositCheck(...) is not stared, so another Action is running in the Model, " +
                            "but Model is brand new.  Something is not ok.");
                }

                break;
            default:
                super.onRequestPinResult(requestCode, resultCode, value);
        }
    }

    // Disclaimer callback
    @Override public void onReviewed() {
        // If marking the disclaimer reviewed fails, an error is reported instead of showing the
        // form.
        if (((IbKeyCheckModel) getModel()).setDisclaimerReviewed()) {
            navigateToDepositFragment(false);
        } else {
            LOG.err("IbKeyCheckController review of disclaimer didn't succeeded.");
            handleError(new IbKeyError(KeyCallbackError.ERROR));
        }
    }

    // Deposit callback
    public final void takePicture(int requestCode, String documentType) {
        // Explicit intent by class name. It is started from the host fragment, so the result
        // arrives in onActivityResult with the given request code.
        final Intent intent = new Intent()
                .setClassName(getHostFragment().requireContext(), "com.ib.TwsMiSnapActivity")
                .putExtra("MiSnapDocumentType", documentType);
        getHostFragment().startActivityForResult(intent, requestCode);
    }

    @Override public void onCheckFrontClicked() {
        takePicture(FRONT_PICTURE_REQUEST, "CheckFront");
    }

    @Override public void onCheckBackClicked() {
        takePicture(BACK_PICTURE_REQUEST, "CheckBack");
    }

    @Override public void onDepositLimitClicked(IbKeyDdAccount account) {
        // The limit shown is that of the account currently passed by the form.
        showLimitFragment(account.getDepositCheckLimit());
    }

    /**
     * All three checks run even after one fails, so each field gets its own validity flag.
     * Example: a valid amount and front picture with no back picture flags only the back, and no
     * PIN is requested. Only a fully valid form saves the default account choice and stores
     * account and amount for onRequestPinResult.
     */
    @Override public void onSubmitClicked(IbKeyDdAccount ddAccount, double amount, String selectedDefaultAccount) {
        final IValidationResult amountValidation = ((IbKeyCheckModel) getModel()).validator().validateAmount(amount);
        m_depositFragment.isAmountValid(amountValidation);
        boolean isValid = amountValidation == ValidationResult.SUCCEED;
        if (m_imageFragment.getFrontCompressed() == null) {
            m_depositFragment.isCheckFrontValid(false);
            isValid = false;
        } else {
            m_depositFragment.isCheckFrontValid(true);
        }
        if (m_imageFragment.getBackCompressed() == null) {
            m_depositFragment.isCheckBackValid(false);
            isValid = false;
        } else {
            m_depositFragment.isCheckBackValid(true);
        }
        if (isValid) {
            Config.INSTANCE.ibKeyCheckDefaultAccount(selectedDefaultAccount);
            m_account = ddAccount;
            m_amount = amount;
            requestPin(SUBMIT_ENTER_PIN_TAG, true,
                R.string.IBKEY_DEPOSITCHECK_DEPOSIT_PIN_TITLE,
                R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE, true, null);
        }
    }

    @Override public void onDepositCheckResult(IbKeyBaseTransactionModel.ActionResult result) {
        // A null result is ignored. Otherwise the upload step is completed; on success the
        // scanning step starts and getDepositResult requests details, which arrive in
        // onGetCheckDetailsResult.
        if (result == null) {
            return;
        }
        m_processingFragment.setUploadingCheckState(IbKeyCheckProcessingFragment.StepState.COMPLETED);
        if (result.isError()) {
            handleError(result.error());
        } else {
            m_processingFragment.setScanningCheckState(IbKeyCheckProcessingFragment.StepState.IN_PROGRESS);
            ((IbKeyCheckModel) getModel()).getDepositResult();
        }
    }

    @Override public void onGetCheckDetailsResult(IbKeyCheckGetResultAction.DepositResult result) {
        // A null result is ignored. Otherwise scanning is marked complete, and an error goes to
        // handleError instead of a result screen.
        if (result == null) {
            return;
        }
        m_processingFragment.setScanningCheckState(IbKeyCheckProcessingFragment.StepState.COMPLETED);
        if (result.isError()) {
            handleError(result.error());
        } else {
            navigateToResultFragment(result);
        }
    }
}
