/*
 * Drives the debug screen. It builds the debug fragment from a version string, the key UID and
 * whether a push registration id is stored, then reacts to the fragment's clicks. Repeated taps on
 * the version row unlock a reset button; confirming the reset resets the model, clears push
 * registration and shows alert 15. A push request runs through a PIN prompt, a progress screen and
 * the model's requestPush, and the model's callback then shows alert 14. A saved back stack id
 * lets back or Done unwind these pushed screens in one pop, and that id and the reset unlock are
 * kept in the instance state.
 */
package com.lannelor.activity.ibkey.debug;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.IbKeySingleFragmentController;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.IbKeyPushManager;
import com.lannelor.shared.i18n.L;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyDebugModel;
import com.ib.utils.IProcessor;

import utils.TimedCounter;

public class IbKeyDebugController extends IbKeySingleFragmentController<IbKeyDebugFragment, IbKeyDebugModel> implements IbKeyDebugFragment.OnIbKeyDebugFragmentListener,
    IbKeyDebugModel.IIbKeyDebugListener
{
    @Override public void initFragment(final Fragment f, final Bundle savedInstanceState) {
        initFragment((IbKeyDebugFragment) f, savedInstanceState);
    }

	/**
	 * Back stack entry to pop, inclusively, when alert 14 is dismissed; -1 means no entry is
	 * recorded.
	 */
	public int m_requestPushBackStackId;
	/**
	 * Whether the reset button has been unlocked; saved in the instance state so the unlock
	 * survives recreation.
	 */
	public boolean m_allowResetIbKey;
    /**
     * Stays null when reset was already unlocked, because initFragment only creates it while reset
     * is locked.
     */
    public TimedCounter m_versionClickCounter;
	
	public IbKeyDebugController(Bundle savedInstanceState, IbKeyHostFragment<?, ?> hostFragment, int containerViewId)
	{
		super(savedInstanceState, hostFragment, containerViewId);
		// A fresh start has nothing to unwind; on restore the id is read back under the same key
		// that onSaveInstanceStateInt writes.
		if (savedInstanceState == null)
		{
			m_requestPushBackStackId	= -1;
		}
		else
		{
			m_requestPushBackStackId	= savedInstanceState.getInt("IbKeyDebugController.requestPushBackStackId", -1);
		}
	}
	
	@Override public IbKeyDebugFragment createFragment()
	{
	    // Push requests are offered only when a value is stored under the GcmRegistrationId
	    // preference.
	    return IbKeyDebugFragment.createFragment(0, "8.4.794", IbKeyBaseTransactionModel.geIBKeyUID(), 
	        getModel().platformAccessor().fetchPrefStringValue("GcmRegistrationId") != null);
	}

	public void initFragment(final IbKeyDebugFragment f, Bundle savedInstanceState) 
    {
	    f.setOnIbKeyDebugFragmentListener(this);
        if (savedInstanceState == null) {
            m_allowResetIbKey = false;
        }
        else {
            m_allowResetIbKey = savedInstanceState.getBoolean("IbKeyDebugController.allowResetIbKey");
        }
        // The flag is pushed to the fragment here; if its view is not built yet, the fragment
        // keeps the flag and applies it when the view is inflated.
        f.allowResetIbKey(m_allowResetIbKey);
        if (!m_allowResetIbKey) {
            // five version clicks within the time window unlock the reset button
            m_versionClickCounter = new TimedCounter(5, new Runnable() {
                @Override public void run() {
                    m_allowResetIbKey = true;
                    // The fragment may be gone by the time the count is reached, hence the null
                    // check.
                    if (getFragment() != null) getFragment().allowResetIbKey(m_allowResetIbKey);
                }
            }, 2000);
        }


	    super.initFragment(f, savedInstanceState);
    }
	
	@Override public String 			transactionIdPrefix()		{ return IbKeyDebugModel.TYPE; }	
	/**
	 * Looks the model up in the main model by this controller's transaction id.
	 */
	@Override public IbKeyDebugModel getValidModel()				{ return getMainModel().getDebugModel(transactionId()); }
	
	/**
	 * Binding attaches this controller as the model's debug listener so push results arrive in
	 * onRequestPushResult; unbinding detaches it.
	 */
	@Override public void bindToModel()							{ getModel().setIIbKeyDebugListener(this); }
	@Override public void unbindFromModel()						{ getModel().setIIbKeyDebugListener(null); }

    @Override public void onSaveInstanceStateInt(final Bundle outState) {
        super.onSaveInstanceStateInt(outState);

        outState.putInt("IbKeyDebugController.requestPushBackStackId", m_requestPushBackStackId);
        outState.putBoolean("IbKeyDebugController.allowResetIbKey", m_allowResetIbKey);
    }

    /**
     * Only acts when the base class did not handle back. With alert 14 showing and an entry
     * recorded, an inclusive pop removes that entry and everything above it, such as the PIN
     * screen and the result alert, in one step while keeping the activity. With no entry recorded,
     * back goes on normally.
     */
    @Override public IbKeyFragmentController.BackPressedResult onBackPressed() 
    {
        IbKeyFragmentController.BackPressedResult result = super.onBackPressed();
        if (!result.m_handled)
        {
            final int alertId = getVisibleAlertFragmentId();
            switch (alertId)
            {
                case 14:
                {
                    if (m_requestPushBackStackId >= 0) {
                        getFragmentManager().popBackStack(m_requestPushBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        m_requestPushBackStackId = -1;
                        result = IbKeyFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
                    }
                    else {
                        result = IbKeyFragmentController.BackPressedResult.HANDLED_AND_BACK;
                    }
                    break;
                }
                default: result = IbKeyFragmentController.BackPressedResult.NOTHANDLED_AND_BACK;
            }
        }
        return result;
    }
    
    @Override public void onRequestPinResult(int errorMessageId, int backStackId, String pin)
    {
        // Per the log message, showProgress declines when a progress fragment already exists, so a
        // second quick submit is dropped instead of sending two pushes.
        if (showProgress()) {
            // The PIN screen's back stack entry is remembered first so the result alert can later
            // unwind to it.
            m_requestPushBackStackId = backStackId;
            // The model may be replaced here, so the listener is attached to the possibly new
            // instance before requestPush is called on it.
            setModel(reInitModelIfNeeded(getModel(), new IProcessor<IbKeyDebugModel, Boolean>()
            {
                @Override public Boolean process(final IbKeyDebugModel model) {
                    model.setIIbKeyDebugListener(IbKeyDebugController.this);
                    return true;
                }
            }));
            getModel().requestPush(pin);
        }
        else {
            LOG.warning("IbKeyDebugController.onRequestPinResult() for RequestPush is ignored - progressFragment exist. fast clicks?");
        }
    }
    
    /**
     * After the model and push registration are reset, alert 15 is shown, and its Done button
     * returns through onPositiveButtonClicked.
     */
    public final void resetIbKey()
    {
        getModel().resetIbKey();
        IbKeyPushManager.clearPushRegistration();
        navigateToAlertFragment(
            15,
            L.getWhiteLabeledString(R.string.IBKEY_DEBUG_RESETIBKEY_SUCCESS_TITLE, "${keyApp}"),
            L.getWhiteLabeledString(R.string.IBKEY_DEBUG_RESETIBKEY_SUCCESS_MESSAGE, "${keyApp}"), 
            IbKeyAlertFragment.warningImage(),
            R.string.DONE,
            0);
    }
    
    /**
     * Handles the confirmation dialog raised by onResetIbKeyClicked: the positive button resets,
     * the negative one does nothing, and any other button is only logged.
     */
    @Override public void onClick(final int id, final DialogInterface dialog, final int which) 
    {
        switch (which) 
        {
            case DialogInterface.BUTTON_POSITIVE:
            {
                resetIbKey();
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            {
                break;
            }
            default:
            {
                LOG.err("non supported: " + which);
                break;
            }
        }
    }

    @Override public void onPositiveButtonClicked(final int alertFragmentId) 
    {
        switch (alertFragmentId)
        {
            // Both result alerts close through the activity's back press, so for 14 the unwinding
            // in onBackPressed also runs.
            case 14:
            case 15:
            {
                getHostFragment().requireActivity().onBackPressed();
                break;
            }
            default:
            {
                super.onPositiveButtonClicked(alertFragmentId);
                break;
            }
        }       
    }

    @Override public void onVersionClicked() {
        // Does nothing once reset is unlocked, because no counter exists then.
        if (m_versionClickCounter != null) m_versionClickCounter.increment();
    }

    @Override public void onResetIbKeyClicked() 
    {
        showAlert(
            L.getWhiteLabeledString(R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_TITLE, "${keyApp}"),
            L.getWhiteLabeledString(R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_MESSAGE, "${keyApp}"),
            L.getWhiteLabeledString(R.string.IBKEY_DEBUG_RESETIBKEY_CONFIRM_YES, "${keyApp}"),
            L.getString(R.string.CANCEL));
    }

    @Override public void onRequestPushClicked() {
        requestPin(6, true, R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL, R.string.IBKEY_DEBUG_REQUESTPUSH_DESCRIPTION, R.string.SUBMIT, true, null);
    }

    @Override public void onRequestPushResult(final IbKeyBaseTransactionModel.ActionResult result) 
    {
        // A null result is ignored and the progress stays shown.
        if (result == null) return;
        dismissProgress();
        int backStackId = -1;
        // Error and success both show alert 14, so back and Done treat them alike.
        if (result.isError()) {
            backStackId = handleError(
                result.error(),
                14,
                true,
                R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL,
                L.getString(R.string.ERROR),
                R.string.DONE,
                0);
        }
        else {
            backStackId = navigateToAlertFragment(
                14,
                true,
                R.string.IBKEY_DEBUG_REQUESTPUSH_LABEL,
                L.getString(R.string.IBKEY_DEBUG_REQUESTPUSH_SUCCESS_TITLE),
                L.getWhiteLabeledString(R.string.IBKEY_DEBUG_REQUESTPUSH_SUCCESS_MESSAGE, "${keyApp}"), 
                null,
                IbKeyAlertFragment.successImage(getHostFragment().requireContext()),
                R.string.DONE,
                0);
        }
        // The entry recorded in onRequestPinResult takes precedence; the alert's own entry is used
        // only when none was recorded, so the pop starts from the earliest known screen.
        if (m_requestPushBackStackId < 0) m_requestPushBackStackId = backStackId;
    }
}
