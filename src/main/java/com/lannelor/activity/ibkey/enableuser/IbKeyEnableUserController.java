/*
 * Runs the IB Key enable-user flow inside a host fragment by swapping child screens. It first
 * shows a streamline or info screen, then moves through login, an optional auth-token dialog,
 * second-factor entry, phone choice or entry, SMS sending and activation. Navigation is driven by
 * two sources: the screens' listener callbacks and the model callbacks (loginOK, selectAuth,
 * loginSecondFactor, onSendPhone, onActivateResult). Requests sent to the model for auth choice,
 * SMS and second factor sit behind showProgress(), and each model result dismisses progress first.
 * Fragment instances are cached in fields and reused, re-found by tag after recreation, and the
 * auth token list survives recreation through the saved-state bundle.
 */
package com.lannelor.activity.ibkey.enableuser;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.enableuser.sessionid.IbKeySIdEnableUserActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.ValidationResult;
import com.lannelor.shared.activity.login.SelectAuthFragment;
import com.lannelor.shared.auth.AuthLogic;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;
import com.google.android.material.snackbar.Snackbar;
import com.ib.auth.AuthToken;
import com.ib.ibkey.BaseIbKeyError;
import com.ib.ibkey.IValidationResult;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyEnableUserModel;
import com.ib.ibkey.model.enableuser.IIbKeyEnableUserCallback;
import com.ib.ibkey.model.enableuser.PhoneNumber;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.List;

import utils.S;

/**
 * Implements every screen listener and the model callback interface, so this one object receives
 * all events of the flow.
 */
public class IbKeyEnableUserController extends IbKeyBaseEnableUserController implements
		IbKeyEnableUserInfoFragment.OnIbKeyEnableUserInfoFragmentListener, SelectAuthFragment.OnSelectAuthFragmentListener,
		SecondFactorFragment.OnSecondFactorFragmentListener, IbKeyEnableUserPhoneFragment.OnIbKeyEnableUserPhoneFragmentListener,
		IbKeyAddPhoneFragment.OnIbKeyAddPhoneFragmentListener, IIbKeyEnableUserCallback,
		IbKeyEnableUserStreamlineFragment.FragmentListener
{
	/**
	 * Cached screens are null until first built or re-found by tag in onCreate, then reused on
	 * later navigation; the second-factor screen is the exception and is rebuilt when a new factor
	 * type arrives.
	 */
	public IbKeyEnableUserInfoFragment			m_infoFragment;
	public SelectAuthFragment					m_selectAuthFragment;
	public SecondFactorFragment				m_secondFactorFragment;
	public IbKeyEnableUserPhoneFragment		m_phoneFragment;
	public IbKeyAddPhoneFragment				m_addPhoneFragment;
	public IbKeyEnableUserStreamlineFragment	m_streamlineFragment;
	/**
	 * Token list from the model's selectAuth callback, saved and restored under one bundle key;
	 * more than one entry turns on the change-auth option of the second-factor screen.
	 */
	public ArrayList							m_authTokens;

	@Override
	public String transactionIdPrefix()
	{
		return IbKeyEnableUserModel.TYPE;
	}

	@Override
	public IbKeyEnableUserModel getValidModel()
	{
		// Fetches the model by this controller's transaction id rather than casting getModel().
		return getMainModel().getEnableUserModel(transactionId());
	}

	public IbKeyEnableUserController(Bundle inout_bundle, IbKeyHostFragment hostFragment, int containerId)
	{
		super(inout_bundle, hostFragment, containerId);
		S.debug("IbKeyEnableUserController<>");
		// Runs after the base constructor so host and fragment manager are set; a null bundle
		// means a fresh start, otherwise restored screens are re-wired.
		onCreate(inout_bundle, containerId);
	}

// IbKeyFragmentController implementation

	@Override
	public IbKeyEnableUserActivationFragment createActivationFragment()
	{
		IbKeyEnableUserActivationFragment activationFragment = new IbKeyEnableUserActivationFragment();
		// A null stored SMS code means the user must still type the code sent to the phone, so
		// SMS_CODE mode is used; if a code was already entered on the second-factor screen, mode
		// is NONE.
		boolean secondFactor = getValidModel().smsActivationCode() == null;
		IbKeyEnableUserActivationFragment.ActivationMode mode = secondFactor ?
				IbKeyEnableUserActivationFragment.ActivationMode.SMS_CODE:
				IbKeyEnableUserActivationFragment.ActivationMode.NONE;
		boolean firstUser = ((IbKeyEnableUserModel) getModel()).firstUser();
		// Streamline mode uses the PIN title; the PIN guidelines appear only for a first user, and
		// the note only when a code still has to be typed (0 means none).
		activationFragment.setArguments(IbKeyEnableUserActivationFragment.createBundle(
				isStreamlineMode() ? R.string.IBKEY_PIN: IbKeyEnableUserActivity.getDefTitle(),
				mode, firstUser, R.string.ACTIVATE, firstUser ? R.string.IBKEY_PIN_GUIDELINES_CONTENT_ : 0,
				secondFactor ? R.string.IBKEY_ENABLE_USER_NOTE_FIRSTUSER : 0));
		return activationFragment;
	}

	@Override
	public boolean isActivationEnabled(IValidationResult otpValidationResult,
			IValidationResult pinValidationResult)
	{
		// Needs a valid PIN plus either a valid typed OTP or an SMS code already held by the
		// model; e.g. PIN SUCCEED and OTP not SUCCEED still enables activation when
		// smsActivationCode() is non-null.
		return ((pinValidationResult == ValidationResult.SUCCEED) &&
				(otpValidationResult == ValidationResult.SUCCEED || getValidModel().smsActivationCode() != null));
	}

	@Override
	public int getLoginTitle()
	{
		return isStreamlineMode() ? R.string.LOGIN : IbKeyEnableUserActivity.getDefTitle();
	}

	@Override
	public String getLoginTitleHint()
	{
		// Collapses double spaces in a single pass, so "a  b" becomes "a b", while three spaces
		// become two because replace does not rescan its output.
		return L
				.getWhiteLabeledString(R.string.IBKEY_ENABLE_USER_LOGIN_LONG_TITLE_2, "${companyNameLocal}")
				.replace("  ", " ");
	}

	@Override
	public int getLoginActionTextId()
	{
		return isStreamlineMode() ? R.string.LOG_IN : R.string.CONTINUE;
	}

// Own methods

	public final void initInfoFragment()
	{
		// Arguments are built only once; the listener is set on every call because a fragment
		// restored by the framework is a new instance whose listener field starts null.
		if (m_infoFragment == null)
		{
			m_infoFragment = new IbKeyEnableUserInfoFragment();
			boolean firstUser = ((IbKeyEnableUserModel) getModel()).firstUser();
			// Three variants: streamline mode shows first-user or additional-user instructions;
			// otherwise, if session-id enabling is allowed, common instructions with a credentials
			// button and a session-id button; otherwise simplified text with one Continue button,
			// since the three-argument bundle hides the second button.
			final Bundle args = isStreamlineMode() ?
					IbKeyEnableUserInfoFragment.createBundle(
							R.string.INSTRUCTIONS,
							firstUser ?
									R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_EARL :
									R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_EARL,
							R.string.CONTINUE) :
					isIbKeySIsEnableUserAllowed() ?
					IbKeyEnableUserInfoFragment.createBundle(
							IbKeyEnableUserActivity.getDefTitle(),
							R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_COMMON,
							R.string.IBKEY_ENABLE_USER_INFO_CREDENTIALS,
							R.string.IBKEY_ENABLE_USER_INFO_SESSIONID) :
						IbKeyEnableUserInfoFragment.createBundle(
							IbKeyEnableUserActivity.getDefTitle(),
							firstUser ?
									R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_SIMPLIFIED :
									R.string.IBKEY_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_SIMPLIFIED,
							R.string.CONTINUE);
			m_infoFragment.setArguments(args);
		}
		m_infoFragment.setOnIbKeyEnableUserInfoFragmentListener(this);
	}

	public final void initStreamlineFragment()
	{
		if (m_streamlineFragment == null)
		{
			m_streamlineFragment = new IbKeyEnableUserStreamlineFragment();
		}
		// Re-set on every call for the same reason as the info screen.
		m_streamlineFragment.setFragmentListener(this);
	}

	public final boolean isIbKeySIsEnableUserAllowed()
	{
		return AllowedFeatures.allowIbKeySIdNoLoginEnable(((IbKeyEnableUserModel) getModel()).platformAccessor());
	}

	public final void navigateToSecondFactorFragment(SecondFactorType secondFactorType,
			String imageMimeType, Bitmap image)
	{
		S.debug("initSecondFactorFragment() secondFactorType=" + secondFactorType +
				"; secondFactorFragment=" + m_secondFactorFragment);
		// Arguments are fixed when the fragment is built, so any non-null factor type forces a new
		// fragment; a null type reuses the cached one, or builds one if none exists.
		if (m_secondFactorFragment == null || secondFactorType != null)
		{
			m_secondFactorFragment = new SecondFactorFragment();
			// Change-auth is offered only when there are at least two tokens to choose between.
			boolean changeAuth = m_authTokens != null && m_authTokens.size() > 1;
			Bundle bundle = SecondFactorFragment.createBundle(secondFactorType, imageMimeType, image, changeAuth);
			m_secondFactorFragment.setArguments(bundle);
		}
		m_secondFactorFragment.setOnSecondFactorFragmentListener(this);
		// The "secondFactor" tag must match the lookup in onCreate.
		replaceFragment(m_secondFactorFragment, "secondFactor");
	}

	public final void navigateToPhoneFragment()
	{
		initPhoneFragment();
		replaceFragment(m_phoneFragment, "phone");
	}

	public final void initPhoneFragment()
	{
		if (m_phoneFragment == null)
		{
			m_phoneFragment = new IbKeyEnableUserPhoneFragment();
		}
		// The phone list is pushed again on each call so the screen reflects the model's current
		// numbers.
		m_phoneFragment.init(((IbKeyEnableUserModel) getModel()).phoneNumbers());
		m_phoneFragment.setOnIbKeyEnableUserPhoneFragmentListener(this);
	}

	public final void initAddPhoneFragment()
	{
		if (m_addPhoneFragment == null)
		{
			m_addPhoneFragment = new IbKeyAddPhoneFragment();
		}
		m_addPhoneFragment.setOnIbKeyAddPhoneFragmentListener(this);
	}

// Lifecycle

	private void onCreate(Bundle inout_bundle, int containerId)
	{
		if (inout_bundle == null)
		{
			showInitialFragment(containerId);
		}
		else
		{
			// On recreation the framework has already restored the screens, so each is found by
			// the tag it was shown with and given this listener again; tags here must match those
			// used when showing.
			FragmentManager fragmentManager = getFragmentManager();
			m_streamlineFragment = (IbKeyEnableUserStreamlineFragment)
					fragmentManager.findFragmentByTag("streamline");
			if (m_streamlineFragment != null)
			{
				m_streamlineFragment.setFragmentListener(this);
			}
			m_infoFragment = (IbKeyEnableUserInfoFragment)
					fragmentManager.findFragmentByTag("info");
			if (m_infoFragment != null)
			{
				// The field is already non-null, so this only reattaches the listener.
				initInfoFragment();
			}
			m_selectAuthFragment = (SelectAuthFragment)
					fragmentManager.findFragmentByTag("selectAuth");
			if (m_selectAuthFragment != null)
			{
				m_selectAuthFragment.setOnIbKeySelectAuthFragmentListener(this);
			}
			m_secondFactorFragment = (SecondFactorFragment)
					fragmentManager.findFragmentByTag("secondFactor");
			if (m_secondFactorFragment != null)
			{
				m_secondFactorFragment.setOnSecondFactorFragmentListener(this);
			}
			m_phoneFragment = (IbKeyEnableUserPhoneFragment)
					fragmentManager.findFragmentByTag("phone");
			if (m_phoneFragment != null)
			{
				initPhoneFragment();
			}
			m_addPhoneFragment = (IbKeyAddPhoneFragment)
					fragmentManager.findFragmentByTag("addPhone");
			if (m_addPhoneFragment != null)
			{
				initAddPhoneFragment();
			}
			// Reads the key written in onSaveInstanceStateInt; yields null if no list was saved.
			m_authTokens = (ArrayList) inout_bundle.getSerializable("com.lannelor.auth.second_factor.list");
		}
	}

	public final void showInitialFragment(int containerId)
	{
		if (isStreamlineMode())
		{
			showStreamlineFragment(containerId);
		}
		else
		{
			showInfoFragment(containerId);
		}
	}

	public final boolean isStreamlineMode()
	{
		Fragment host = getHostFragment();
		// requireActivity throws IllegalStateException when the host is not attached, so this may
		// only run while it is.
		FragmentActivity activity = host.requireActivity();
		return IbKeyEnableUserActivity.isStreamlineMode(activity);
	}

	public final void showStreamlineFragment(int containerId)
	{
		initStreamlineFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The first screen is added to the empty container; later screens go through
		// replaceFragment.
		transaction.add(containerId, m_streamlineFragment, "streamline");
		transaction.commit();
	}

	public final void showInfoFragment(int containerId)
	{
		initInfoFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(containerId, m_infoFragment, "info");
		transaction.commit();
	}

	@Override
	public void onSaveInstanceStateInt(Bundle outState)
	{
		super.onSaveInstanceStateInt(outState);
		// Key must match the one read back in onCreate.
		outState.putSerializable("com.lannelor.auth.second_factor.list", m_authTokens);
	}

	@Override
	public IbKeyFragmentController.BackPressedResult onBackPressed()
	{
		final IbKeyFragmentController.BackPressedResult baseResult = super.onBackPressed();
		if (baseResult.m_handled)
		{
			return baseResult;
		}

		// Back from the add-phone screen, or from activation when the code came by SMS (no stored
		// code), returns to the phone list; clearing the cached add-phone fragment makes the next
		// add start fresh.
		if ((m_addPhoneFragment != null && m_addPhoneFragment.isAdded()) ||
				(getActivationFragment() != null &&
						getActivationFragment().isAdded() && ((IbKeyEnableUserModel) getModel()).smsActivationCode() == null))
		{
			navigateToPhoneFragment();
			m_addPhoneFragment = null;
			return IbKeyFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
		}

		// In streamline mode, back from the info screen returns to the streamline screen, and back
		// from any other screen collapses the stack to the login activity; if the streamline
		// screen is visible, the base result is returned.
		if (isStreamlineMode())
		{
			if (m_infoFragment != null && m_infoFragment.isVisible())
			{
				initStreamlineFragment();
				replaceFragment(m_streamlineFragment, "streamline");
				return IbKeyFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
			}
			if (m_streamlineFragment == null || !m_streamlineFragment.isVisible())
			{
				ActivityStackCollapser
						.instance()
						.collapseTo(
								getHostFragment().requireActivity(),
								SharedFactory.getClassProvider().getLoginActivity());
				return IbKeyFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
			}
		}
		return baseResult;
	}

// UI

	public final void showSelectAuthFragment()
	{
		// The dialog is built once with the token list held at that moment and reused on later
		// calls.
		if (m_selectAuthFragment == null)
		{
			m_selectAuthFragment = new SelectAuthFragment();
			m_selectAuthFragment.setArguments(SelectAuthFragment.createBundle(m_authTokens));
			m_selectAuthFragment.setOnIbKeySelectAuthFragmentListener(this);
		}
		m_selectAuthFragment.show(getFragmentManager(), "selectAuth");
	}

// Listeners

// OnIbKeyEnableUserInfoFragmentListener

	@Override
	public void onPrimaryActionClicked()
	{
		// Streamline mode first calls AuthLogic.finish(false) and clears the login subscription's
		// current state; both modes then go to login.
		if (isStreamlineMode())
		{
			AuthLogic.finish(false);
			Client.instance().loginSubscription().currentState().clearCurrentState();
		}
		navigateToLoginFragment();
	}

	@Override
	public void onSecondaryActionClicked()
	{
		// Reached only when session-id enabling is allowed, since otherwise no secondary action is
		// set and the button is hidden; starts the session-id activity, then backs out of this
		// one.
		if (isIbKeySIsEnableUserAllowed())
		{
			IbKeySIdEnableUserActivity.startSIdEnableUseActivity(getHostFragment(), null);
			getHostFragment().getActivity().onBackPressed();
		}
		else
		{
			LOG.err("Secondary action of Info screen is clicked while is should be hidden, because \"EnableUser via SessionID\" is disabled.");
		}
	}

// OnSelectAuthFragmentListener

	@Override
	public void onAuthTokenSelected(SelectAuthFragment target, AuthToken authToken)
	{
		S.debug("onAuthTokenSelected() authToken=" + authToken);
		target.dismiss();
		// If showProgress() returns false, the choice is only logged; otherwise the cached
		// second-factor screen is dropped so the next prompt builds a new one.
		if (showProgress())
		{
			m_secondFactorFragment = null;
			((IbKeyEnableUserModel) getModel()).secondFactorChosen(authToken);
		}
		else
		{
			LOG.warning("IbKeyEnableUserController.onAuthTokenSelected() ignored - progressFragment exist. fast clicks?");
		}
	}

// OnIbKeyEnableUserPhoneFragmentListener

	@Override
	public void addPhoneNumber()
	{
		initAddPhoneFragment();
		replaceFragment(m_addPhoneFragment, "addPhone");
	}

	@Override
	public void onActivationClicked(PhoneNumber phoneNumber)
	{
		// A null number counts as empty; an empty number shows a validation message instead of
		// sending.
		String number = BaseUtils.notNull(phoneNumber.number());
		if (number.length() > 0)
		{
			if (showProgress())
			{
				((IbKeyEnableUserModel) getModel()).sendSms(phoneNumber);
			}
			else
			{
				LOG.warning("IbKeyEnableUserController.onActivationClicked() ignored - progressFragment exist. fast clicks?");
			}
		}
		else
		{
			m_addPhoneFragment.phoneNumberValidity(L.getString(R.string.IBKEY_ADD_PHONE_NUMBER));
		}
	}

// IIbKeyEnableUserCallback

	@Override
	public void loginOK()
	{
		List list = ((IbKeyEnableUserModel) getModel()).phoneNumbers();
		// With no stored numbers the user goes straight to adding one; otherwise to the list.
		if (list == null || list.isEmpty())
		{
			addPhoneNumber();
		}
		else
		{
			navigateToPhoneFragment();
		}
	}

	@Override
	public void selectAuth(ArrayList authTokens)
	{
		dismissProgress();
		// Stored before showing, because the dialog is built from m_authTokens.
		m_authTokens = authTokens;
		showSelectAuthFragment();
	}

	@Override
	public void loginSecondFactor(SecondFactorType secondFactorType, String imageMimeType,
			Bitmap image, String secondFactorPrompt)
	{
		S.debug("IbKeyEnableUserController.loginSecondFactor() secondFactorType=" + secondFactorType);
		dismissProgress();
		// A non-null factor type makes navigateToSecondFactorFragment build a fresh screen.
		navigateToSecondFactorFragment(secondFactorType, imageMimeType, image);
	}

// OnSecondFactorFragmentListener

	@Override
	public void onChangeAuthClicked()
	{
		showSelectAuthFragment();
	}

	@Override
	public void onSubmitClicked(SecondFactorType secondFactorType, String code)
	{
	// validate code input
		IbKeyEnableUserModel model = (IbKeyEnableUserModel) getModel();
		IValidationResult result = model.validator().validateTwoFactor(code);
		// The result is shown on the screen even on failure; nothing else happens unless it
		// succeeded.
		m_secondFactorFragment.setResponseValidity(result);

		if (result == ValidationResult.SUCCEED)
		{
			// An SMS code is only stored on the model before jumping to activation, where
			// isActivationEnabled then accepts it in place of a typed OTP; other factor types go
			// to the model behind the progress guard.
			if (secondFactorType == SecondFactorType.SMS)
			{
				model.smsActivationCode(code);
				navigateToActivationFragment();
			}
			else
			{
				if (showProgress())
				{
					model.submitSecondFactor(secondFactorType, code);
				}
				else
				{
					LOG.warning("IbKeyEnableUserController.onSubmitClicked() ignored - progressFragment exist. fast clicks?");
				}
			}
		}
	}

// IIbKeyEnableUserCallback

	@Override
	public void onSendPhone(IbKeyEnableUserModel.SendPhoneResult sendPhoneResult)
	{
		// A null result returns early and leaves progress showing.
		if (sendPhoneResult == null)
		{
			return;
		}
		dismissProgress();
		if (sendPhoneResult.isError())
		{
			sendPhoneFailed(sendPhoneResult.error());
		}
		else
		{
			sendPhoneOK(sendPhoneResult.isValid(), sendPhoneResult.getPhoneNumber());
		}
	}

	public final void sendPhoneOK(boolean valid, String phoneNumber)
	{
		LOG.log("sendPhoneOK", true);

	// invalidate manually entered SMS activation code
		IbKeyEnableUserModel model = getValidModel();
		// With the code cleared, the activation screen uses SMS_CODE mode and isActivationEnabled
		// requires a typed OTP.
		model.smsActivationCode(null);

		navigateToActivationFragment();
		Snackbar snackbar = Snackbar.make(getHostFragment().getView(), L
				.getString(R.string.IBKEY_ENABLE_USER_TARGET_PHONE, phoneNumber), Snackbar.LENGTH_LONG);
		// For a number flagged invalid, the Edit action returns to the phone list and drops the
		// cached add-phone screen.
		if (!valid)
		{
			snackbar.setAction(R.string.EDIT, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					navigateToPhoneFragment();
					m_addPhoneFragment = null;
				}
			});
		}
		snackbar.show();
	}

	public final void sendPhoneFailed(BaseIbKeyError error)
	{
		LOG.err("sendPhoneFailed - " + error);
		final String title = L.getString(R.string.IBKEY_ENABLE_USER_SELECT_PHONE_FAILED);
		// Request code 6 makes the positive button in onPositiveButtonClicked trigger a back
		// press.
		handleError(error, 6, title, R.string.DONE, 0);
	}

// IbKeyEnableUserStreamlineFragment.FragmentListener

	@Override
	public void onMigrateIbIbKey()
	{
		initInfoFragment();
		// Migration from the streamline screen swaps in the info screen under the "info" tag.
		replaceFragment(m_infoFragment, "info");
	}

	@Override
	public void onDismissed()
	{}

	@Override
	public void onActivateResult(IbKeyBaseTransactionModel.ActionResult actionResult)
	{
		// A null result returns early and leaves progress showing.
		if (actionResult == null)
		{
			return;
		}
		dismissProgress();
		if (actionResult.isError())
		{
			activationFailed(actionResult.error());
		}
		else
		{
			activationOK();
		}
	}

	private void activationOK()
	{
		LOG.log("activationOK", true);

		Config.INSTANCE.isUuidChanged(false);

		final String title = isStreamlineMode() ?
				L.getWhiteLabeledString(R.string.IBKEY_ACTIVATED, "${companyNameShort}", "${keyApp}") :
				L.getString(R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE);
		// Request code 4 routes the positive button to a back press.
		navigateToActivatedFragment(4, title);
	}

	private void activationFailed(BaseIbKeyError ibKeyError)
	{
		LOG.err("activationFailed - " + ibKeyError);

		final String title = L.getString(R.string.IBKEY_ENABLE_USER_ACTIVATION_FAILED_TITLE);
		// Without a stored SMS code the error goes through handleError; with one, an alert showing
		// the error's UI description appears directly. Both use request code 5.
		if (getValidModel().smsActivationCode() == null)
		{
			handleError(ibKeyError, 5, title, R.string.DONE, 0);
		}
		else
		{
			navigateToAlertFragment(5, title, ibKeyError.getUiDescription(),
					IbKeyAlertFragment.errorImage(), R.string.DONE, 0);
		}
	}

	@Override
	public void onPositiveButtonClicked(int requestCode)
	{
		// Codes 3 through 6 end the flow with a back press (4, 5 and 6 are raised in this class);
		// any other code goes to the base class.
		switch (requestCode)
		{
		case 3:
		case 4:
		case 5:
		case 6:
			getHostFragment().requireActivity().onBackPressed();
			break;

		default:
			super.onPositiveButtonClicked(requestCode);
		}
	}
}
