/*
 * Runs the recovery flow: on first creation it adds the start fragment under a tag, and on restore
 * it finds the start and info fragments by tag and sets this controller as their listener again. A
 * recover click opens the info screen, continue opens login, and a successful login opens an
 * SMS-code activation screen. The activation result leads either to a failure dialog with request
 * id 5 or to the activated screen with request id 4, and the button handlers below act on those
 * ids. The fallback flag from createBundle decides whether dismissing reopens the enable-user
 * activity and is passed to restartWorkflow on try again. Subclasses supply the start fragment and
 * restartWorkflow.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.ib.ibkey.BaseIbKeyError;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

/**
 * Base controller of the IB Key recovery workflow.
 */
public abstract class IbKeyBaseRecoveryController extends IbKeyBaseEnableUserController
        implements IbKeyStartRecoveryFragment.OnIbKeyStartRecoveryFragmentListener
        , IbKeyEnableUserInfoFragment.OnIbKeyEnableUserInfoFragmentListener {
    /**
     * Tags let the constructor find the start and info fragments again after the fragment manager
     * has restored them.
     */
    private static final String START_FRAGMENT_TAG = "start";
    /**
     * Argument key read through getArguments() in onDismissClicked and onPositiveButtonClicked; if
     * it is absent, Bundle.getBoolean returns false.
     */
    private static final String FALLBACK_KEY = "fallback";
    private static final String INFO_FRAGMENT_TAG = "info";
    public IbKeyStartRecoveryFragment m_startFragment;
    public IbKeyEnableUserInfoFragment m_infoFragment;

    /**
     * Builds the controller arguments; the only entry is the fallback flag, which later picks
     * whether dismissing relaunches the enable-user activity.
     */
    public static Bundle createBundle(boolean fallbackToAcctUser) {
        Bundle args = new Bundle();
        args.putBoolean(FALLBACK_KEY, fallbackToAcctUser);
        return args;
    }

    /**
     * Creates the start fragment of the recovery workflow.
     */
    public abstract IbKeyStartRecoveryFragment createStartRecoveryFragment();

    @Override
    public String getLoginTitleHint() {
        return L.getWhiteLabeledString(R.string.IBKEY_RECOVERY_LOGIN_TITLE, "${companyName}");
    }

    @Override
    public int getLoginTitle() {
        return R.string.IBKEY_RECOVERY_TITLE;
    }

    @Override
    public int getLoginActionTextId() {
        return R.string.IBKEY_RECOVERY_INITIALIZE;
    }

    /**
     * Bundle-based constructor. The bundle argument allows restoring the controller state from the saved instance and
     * creating the initial fragment in the fragment container.
     *
     * @param savedInstanceState Last saved state of the controller.
     * @param hostFragment       Host fragment of the controller, where all the enable user fragments are placed.
     * @param fragmentContainer  Id of the fragment conatainer in the UI of the controller.
     * @param args               Arguments of the controller.
     */
    public IbKeyBaseRecoveryController(Bundle savedInstanceState, IbKeyHostFragment hostFragment, int fragmentContainer, Bundle args) {
        super(savedInstanceState, hostFragment, fragmentContainer, args);

        // A null state means a fresh start. The abstract factory is called from this constructor,
        // so a subclass implementation runs before the subclass constructor body and cannot rely
        // on subclass fields.
        if (savedInstanceState == null) {
            m_startFragment = createStartRecoveryFragment();
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.add(fragmentContainer, m_startFragment, START_FRAGMENT_TAG);
            trans.commit();
        } else {
            // On restore the fragments already exist in the manager, so they are looked up by tag
            // rather than recreated, and this new controller instance becomes their listener.
            FragmentManager fm = getFragmentManager();
            m_startFragment = (IbKeyStartRecoveryFragment) fm.findFragmentByTag(START_FRAGMENT_TAG);
            m_infoFragment = (IbKeyEnableUserInfoFragment) fm.findFragmentByTag(INFO_FRAGMENT_TAG);
            if (m_infoFragment != null) {
                m_infoFragment.setOnIbKeyEnableUserInfoFragmentListener(this);
            }
        }

        // findFragmentByTag returns null when no fragment has the start tag, so the listener is
        // only set when one was found.
        if (m_startFragment != null) {
            m_startFragment.setOnIbKeyStartRecoveryFragmentListener(this);
        }
    }

    @Override
    public void onRecoverClicked() {
        navigateToInfoFragment();
    }

    /**
     * Reuses an existing info fragment, so returning to this screen does not build a second
     * instance; its arguments and listener are set only on creation.
     */
    public final void navigateToInfoFragment() {
        if (m_infoFragment == null) {
            m_infoFragment = new IbKeyEnableUserInfoFragment();

            Bundle args = IbKeyEnableUserInfoFragment.createBundle(R.string.IBKEY_RECOVERY_TITLE,
                    R.string.IBKEY_RECOVERY_INSTRUCTIONS_SIMPLIFIED, R.string.CONTINUE);
            m_infoFragment.setArguments(args);
            m_infoFragment.setOnIbKeyEnableUserInfoFragmentListener(this);
        }

        replaceFragment(m_infoFragment, INFO_FRAGMENT_TAG);
    }

    @Override
    public void onDismissClicked() {
        // With fallback set, the enable-user activity is started with streamline mode off before
        // this activity finishes; without it the activity just finishes.
        if (getArguments().getBoolean(FALLBACK_KEY)) {
            IbKeyEnableUserActivity.startIbKeyEnableUserActivity(getHostFragment(), false);
        }
        getHostFragment().requireActivity().finish();
    }

    @Override
    public void onPrimaryActionClicked() { // continue clicked
        navigateToLoginFragment();
    }

    @Override
    public void onSecondaryActionClicked() {
        // The info screen is built with only a title, instructions and a CONTINUE primary button,
        // so this callback only logs.
        LOG.err("Secondary action button should not be clicked on info screen of Recovery workflow, because it doesn't have secondary action.");
    }

    @Override
    public void loginOK() {
        navigateToActivationFragment();
    }

    @Override
    public IbKeyEnableUserActivationFragment createActivationFragment() {
        IbKeyEnableUserActivationFragment fragment = new IbKeyEnableUserActivationFragment();
        Bundle args = IbKeyEnableUserActivationFragment.createBundle(R.string.IBKEY_RECOVERY_TITLE,
                IbKeyEnableUserActivationFragment.ActivationMode.SMS_CODE, R.string.SUBMIT,
                R.string.IBKEY_ENABLE_USER_NOTE_FIRSTUSER);
        fragment.setArguments(args);
        return fragment;
    }

    public final void activationFailed(BaseIbKeyError error) {
        LOG.err("activationFailed - " + error);
        // Request id 5 ties this failure dialog to the try-again and cancel cases in
        // onPositiveButtonClicked and onNegativeButtonClicked.
        handleError(error, 5,
                L.getString(R.string.IBKEY_RECOVERY_FAILED),
                R.string.TRY_AGAIN, R.string.IBKEY_RECOVERY_CANCEL);
    }

    private void activationOK() {
        // Request id 4 makes the close button of the activated screen finish the activity in
        // onPositiveButtonClicked; the subclass hook runs afterwards.
        navigateToActivatedFragment(4,
                L.getWhiteLabeledString(R.string.IBKEY_RECOVERY_ACTIVATED,
                        new String[]{"${companyNameShort}", "${keyApp}"}));

        onActivationOK();
    }

    /**
     * Empty hook that subclasses can override to react after the activated screen has been shown.
     */
    public void onActivationOK() {
    }

    @Override
    public void onActivateResult(IbKeyBaseTransactionModel.ActionResult result) {
        // A null result returns early and leaves the progress indicator showing.
        if (result == null)
            return;

        dismissProgress();
        if (result.isError()) {
            activationFailed(result.error());
        } else {
            activationOK();
        }

    }

    @Override
    public void onPositiveButtonClicked(int requestId) {
        // Ids 4 and 3 finish the activity, id 5 restarts the flow with the stored fallback flag
        // and then finishes, and any other id goes to the superclass.
        switch (requestId) {
        case 4:  // close button on Successful Activation fragment
        case 3:
            getHostFragment().requireActivity().finish();
            break;
        case 5:     // try Again
            restartWorkflow(getArguments().getBoolean(FALLBACK_KEY));
            getHostFragment().requireActivity().finish();
            break;
        default:
            super.onPositiveButtonClicked(requestId);
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestId) {
        // Negative button of the failure dialog (id 5, the recovery cancel text) ends the
        // activity; other ids go to the superclass.
        if (requestId == 5) {
            getHostFragment().requireActivity().finish();
        } else {
            super.onNegativeButtonClicked(requestId);
        }
    }

    public abstract void restartWorkflow(boolean fallbackToAcctUser);
}
