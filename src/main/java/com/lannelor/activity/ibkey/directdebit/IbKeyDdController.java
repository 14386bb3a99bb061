/*
 * Runs the direct debit and deposit check screens of an IB Key host fragment: the transaction
 * list, the authorization of one request, a check's details and the account configuration. Static
 * builders put an AccountListInfo and display options into the launch Bundle, and the constructor
 * either rebuilds state from saved state or opens the first screen that the info selects. Fragment
 * listener calls start model actions without a PIN where possible; when the model refuses,
 * requestPin is called and onRequestPinResult repeats the action with the encrypted PIN. Model
 * results arrive through the on...Result callbacks, which skip repeats via ResultHashes and write
 * into the shared AccountListInfo. That info is saved with the instance state and, in
 * multi-activity mode, passed to child activities started for result, whose outcome comes back
 * through onActivityResult.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.depositcheck.IbKeyCheckDetailsFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.depositcheck.IbKeyCheckDetails;
import com.lannelor.ibkey.model.depositcheck.IbKeyCheckDetailsByIdGetterAction;
import com.lannelor.ibkey.model.directdebit.IbKeyDdAccount;
import com.lannelor.ibkey.model.directdebit.IbKeyDdAuthorizeDenyRequestAction;
import com.lannelor.ibkey.model.directdebit.IbKeyDdData;
import com.lannelor.ibkey.model.directdebit.IbKeyDdGetRequestByIdAction;
import com.lannelor.ibkey.model.directdebit.IbKeyDdGetRequestsAction;
import com.lannelor.ibkey.model.directdebit.IbKeyDdModel;
import com.lannelor.ibkey.model.directdebit.IbKeyDdRequest;
import com.lannelor.ibkey.model.directdebit.IbKeyTransactionData;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.auth.biometric.IbBiometricManager;
import com.lannelor.shared.i18n.L;
import com.ib.factory.EncryptedStringParam;
import com.ib.fingerprint.IFingerprintAuthCallback;

import java.util.Arrays;

import utils.S;
import utils.TwsLocalBroadcastObserver;

/**
 * Acts as the listener for the model and for every fragment and dialog it creates. After
 * recreation the constructor finds each fragment by tag and sets the listener again.
 */
public class IbKeyDdController extends IbKeyFragmentController implements IbKeyDdModel.IIbKeyDirectDebitCallback,
		IbKeyDdAllRequestsFragment.OnIbKeyDdAllRequestsFragmentListener, IbKeyDdConfigFragment.OnIbKeyDirectDebitConfigFragmentListener,
		IbKeyDdAuthFragment.OnIbKeyDirectDebitAuthFragmentListener, IbKeyDdThirdpartyFragment.OnIbKeyDdThirdpartyFragmentListener {

	/**
	 * Elapsed-realtime milliseconds of the last onPause. A fresh start sets it to Long.MAX_VALUE,
	 * so the first onResume difference is negative and never passes the 5000 ms check.
	 */
	public long m_pauseTimeStamp;
	@Nullable public View m_configBtn; // passed on to the requests fragment.
	/**
	 * When true, the authorization, check and configuration screens open as child activities
	 * started for result instead of replacing fragments in this host. It also turns off the 5
	 * second finish in onResume.
	 */
	public final boolean m_isMultiActivityMode;

	/**
	 * Shared navigation and data state: fetched accounts, type filters, and the request or check
	 * being shown or refreshed. It is written to saved state and passed inside the intents of
	 * child activities.
	 */
	@NonNull public AccountListInfo m_accountListInfo;
	/**
	 * Remembers the hash of the last handled result for each fetch action, so a result whose hash
	 * equals the last one is dropped.
	 */
	@NonNull public ResultHashes m_resultHashes;

	public final int m_windowTitleTextId; // initial title of the activity for which this controller serves.
	/**
	 * A value of -1 means nothing to pop. It is set only once, from the first PIN alert id or
	 * error alert id that arrives, and is popped inclusive, so that entry and everything above it
	 * go.
	 */
	public int m_getRequestsBackStackId = -1; // back stack id popped once the requests arrive.
	/**
	 * True only when the list is the start screen and no accounts are loaded yet. bind() then
	 * starts the fetch, and onGetRequestsResult uses the flag to decide whether to create the list
	 * fragment before clearing it.
	 */
	public boolean m_getInitialTransactionsAtOnResume;

	@Nullable public ImageFragment m_imageFragment; // Retained fragment that keeps the images of the deposit checks.
	@Nullable public IbKeyDdAllRequestsFragment m_requestsFragment;
	@Nullable public IbKeyDdConfigFragment m_configFragment;
	@Nullable public IbKeyDdAuthFragment m_authFragment;
	@Nullable public IbKeyCheckDetailsFragment m_checkFragment;

	// Direct Debit IbKey Activity start Builders
	@NonNull
	public static Bundle createBundle(int transactionType, boolean isMultiScreen, boolean showChangePinBtn) { return createBundle(new Bundle(), transactionType, isMultiScreen, showChangePinBtn); }
	/**
	 * Builds one launch bundle per transaction type. Each starts as a copy of a common bundle made
	 * by the base builder for the model's TYPE, so result[i] belongs to transactionTypes[i]. An
	 * empty varargs array gives an empty result.
	 */
	public static Bundle[] createBundles(boolean isMultiScreen, boolean showChangePinBtn, int... transactionTypes)
	{
		Bundle commonBundle = IbKeyFragmentController.createBundle(IbKeyDdModel.TYPE);
		Bundle[] result = new Bundle[transactionTypes.length];
		for(int i=transactionTypes.length-1; i>=0; i--) result[i] = createBundle(new Bundle(commonBundle), transactionTypes[i], isMultiScreen, showChangePinBtn);
		return result;
	}
	/**
	 * Fills args in place and returns it: a new AccountListInfo holding the type flags, the title
	 * derived from those flags, the multi-screen flag and a nested bundle for the list fragment.
	 * The nested bundle carries the same title id.
	 */
	public static Bundle createBundle(@NonNull Bundle args, int transactionTypeFlags, boolean isMultiScreen, boolean showChangePinButton)
	{
		args.putParcelable(AccountListInfo.TAG, new AccountListInfo(transactionTypeFlags));

		final int windowTitleTextId = createWindowTitleTextId(transactionTypeFlags);
		args.putInt(WINDOW_TITLE_TAG, windowTitleTextId);

		args.putBoolean(MULTI_SCREEN, isMultiScreen);
		Bundle requestsFragmentBundle = IbKeyDdAllRequestsFragment.createBundle(windowTitleTextId, showChangePinButton);
		args.putBundle(REQUESTS_FRAGMENT_ARGS_TAG, requestsFragmentBundle);

		return args;
	}
	/**
	 * Copies the common launch arguments and replaces only the AccountListInfo. A child activity
	 * built from this opens on whatever the info selects, because the constructor tests the
	 * request to authorize, then the check to show, then the configuration flag.
	 */
	public static Bundle createBundle(@NonNull Bundle commonArgs, @NonNull AccountListInfo accountListInfo) {
		Bundle args = new Bundle(commonArgs);
		args.putParcelable(AccountListInfo.TAG, accountListInfo);
		return args;
	}

	// Direct Debit IbKey Activity for result Builders. Uses AccountListInfo instead of the list of accounts as root data holder.
	@NonNull
	public static Intent createResult(@NonNull AccountListInfo accountListInfo)
	{
		Intent result = new Intent();
		result.putExtra(AccountListInfo.TAG, accountListInfo);
		return result;
	}

	/**
	 * Both overrides are empty: the model callback is added in bind() and removed in unBind(). The
	 * unbindFromModel() calls elsewhere in this class therefore do nothing.
	 */
	@Override
	public void bindToModel() {}
	@Override
	public void unbindFromModel() {}

	/**
	 * Needs args to hold at least an AccountListInfo on a fresh start, because its request to
	 * authorize is read straight away. The image holder is set up before either branch, since both
	 * the check screen and the restore path read from it.
	 */
	public IbKeyDdController(@Nullable Bundle savedInstanceState, @NonNull IbKeyHostFragment parent, int transactionId, @Nullable Bundle args)
	{
		super(savedInstanceState, parent, transactionId, args);

		// Falls back to the combined title when the launch bundle has no title.
		m_windowTitleTextId = args.getInt(WINDOW_TITLE_TAG, R.string.IBKEY_DIRECTDEBIT_TITLE_BOTH_2);

		final FragmentManager fragmentManager = getFragmentManager();
		// Headless retained fragment found by the tag "image", so cached check images outlive
		// activity recreation. It is only created and added when none exists yet.
		m_imageFragment = (ImageFragment) fragmentManager.findFragmentByTag("image");
		if(m_imageFragment == null) {
			m_imageFragment = new ImageFragment();
			m_imageFragment.setRetainInstance(true);
			fragmentManager.beginTransaction().add(m_imageFragment, "image").commit();
		}

		m_isMultiActivityMode = args.getBoolean(MULTI_SCREEN);

		if(savedInstanceState == null) {
			// Long.MAX_VALUE keeps the first onResume from finishing the activity, because the
			// elapsed time minus this value is negative.
			m_pauseTimeStamp = Long.MAX_VALUE;
			m_accountListInfo = args.getParcelable(AccountListInfo.TAG);
			m_resultHashes = new ResultHashes();

			// The first screen is chosen in priority order. For example, a child activity started
			// by navigateToAuthScreen has its request to authorize set, so it opens straight on
			// authorization. An info with nothing set defers the list fetch to bind().
			if(m_accountListInfo.getRequestToAuth() != null)
				navigateToAuthFragment(m_accountListInfo.getRequestToAuth(), true);
			else if(m_accountListInfo.getCheckToShow() != null)
			{
				// getCheckImages can return null, which navigateToCheckScreen also tests for; the
				// fragment then gets the check without images.
				ImageFragment.CheckImages checkImages = m_imageFragment.getCheckImages(m_accountListInfo.getCheckToShow().getId());
				navigateToCheckFragment(m_accountListInfo.getCheckToShow(), checkImages);
			}
			else if(m_accountListInfo.isConfiguration())
				navigateToConfigFragment(false);
			else
				m_getInitialTransactionsAtOnResume = true; // bind() requests the initial transactions.
		}
		else
		{
			// Restores exactly the values written by onSaveInstanceStateInt. The back stack id
			// keeps its -1 default when the key is missing.
			m_pauseTimeStamp = savedInstanceState.getLong(PAUSE_TIMESTAMP_TAG);
			m_accountListInfo = savedInstanceState.getParcelable(AccountListInfo.TAG);
			m_resultHashes = savedInstanceState.getParcelable(IbKeyDdController.ResultHashes.TAG);
			m_getInitialTransactionsAtOnResume = savedInstanceState.getBoolean(GET_INITIAL_TRANSACTIONS_TAG);
			m_getRequestsBackStackId = savedInstanceState.getInt(GET_REQUESTS_BACKSTACK_ID_TAG, m_getRequestsBackStackId);

			// Fragment references are not saved, so they are found again by the tags given at
			// replace time. initRequestsFragment receives the saved expanded positions, which are
			// null if the list fragment did not exist at save time.
			m_requestsFragment = (IbKeyDdAllRequestsFragment)fragmentManager.findFragmentByTag("requests");
			if(m_requestsFragment != null) initRequestsFragment(savedInstanceState.getIntArray(EXPANDED_REQUESTS_TAG));
			m_configFragment = (IbKeyDdConfigFragment) fragmentManager.findFragmentByTag("configuration");
			if(m_configFragment != null) initConfigFragment();
			m_authFragment = (IbKeyDdAuthFragment) fragmentManager.findFragmentByTag("authorization");
			// The request comes from the restored info, whose Parcel constructor resolved it by id
			// in the restored account list.
			if(m_authFragment != null) initAuthFragment(m_accountListInfo.getRequestToAuth());
			IbKeyDdThirdpartyFragment thirdpartyFragment = (IbKeyDdThirdpartyFragment) fragmentManager.findFragmentByTag("thirdparty");
			if(thirdpartyFragment != null) thirdpartyFragment.setOnIbKeyDdThirdpartyFragmentListener(this);
			m_checkFragment = (IbKeyCheckDetailsFragment) fragmentManager.findFragmentByTag("check");
			// The check fragment is reinitialized only when a check to show was restored, and it
			// takes its images from the retained image holder.
			if(m_checkFragment != null && m_accountListInfo.getCheckToShow() != null) initCheckFragment(m_accountListInfo.getCheckToShow(), m_imageFragment);
		}
	}
	/**
	 * May be called before or after the list fragment exists. The view is kept so that
	 * initRequestsFragment can pass it on later.
	 */
	public void setConfigBtn(@Nullable View btnConfig)
	{
		m_configBtn = btnConfig;
		if(m_requestsFragment!= null)
			m_requestsFragment.setConfigBtn(m_configBtn);
	}

	@NonNull
	@Override
	public String transactionIdPrefix() { return IbKeyDdModel.TYPE; }

	@NonNull
	@Override
	public IbKeyDdModel getValidModel()
	{
		return getMainModel().getDirectDebitModel(transactionId());
	}

	/**
	 * Registers this controller as a model callback before any fetch, so the result can reach
	 * onGetRequestsResult. When started() is true, a PIN-less getRequests is tried and its start
	 * is logged as unexpected. Otherwise the PIN dialog is requested and the fetch starts in
	 * onRequestPinResult.
	 */
	@Override
	public void bind()
	{
		setModel(getValidModel());
		((IbKeyDdModel) getModel()).addCallback(this);

		if(m_getInitialTransactionsAtOnResume) {
			if(m_accountListInfo.getAccounts() == null)
			{
				if(((IbKeyDdModel) getModel()).started())
				{
					if(((IbKeyDdModel) getModel()).getRequests(TYPE_FLAGS_BOTH, m_accountListInfo.getTransactionCount(), null))
						LOG.warning("Initial getRequests(...) is started with IB Key session (no PIN needed). This should not happen.");
				}
				else requestPin(REQUEST_PIN_GET_REQUESTS, true, m_windowTitleTextId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT);
			}
			else LOG.warning("Now m_getInitialTransactionsAtOnResume is true but m_accountListInfo.getAccounts() is not null. This should not happen.");
		}
	}
	/**
	 * Undoes bind() in reverse order: the callback is removed first, then the model is cleared.
	 */
	@Override
	public void unBind()
	{
		((IbKeyDdModel) getModel()).removeCallback(this);
		setModel(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{ // called when an activity started for result is closed.

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUESTBYID_ACTIVITY_REQ_CODE: // started by navigateToAuthScreen(...).
				// RESULT_FIRST_USER is what the child's finishAuthScreen returns after an
				// authorization error, so the parent asks for a PIN to fetch the request again.
				// Any result other than OK stops the row's updating spinner, and this assumes the
				// list fragment exists.
				if(resultCode != Activity.RESULT_OK) {
					if(resultCode == Activity.RESULT_FIRST_USER)
						requestPin(REQUEST_PIN_GET_REQUEST_BY_ID, true, R.string.IBKEY_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
					IbKeyTransactionData requestToUpdate = m_accountListInfo.getRequestToUpdate();
					if(requestToUpdate != null) {
						requestToUpdate.setUpdating(false);
						m_requestsFragment.notifyDataItemChanged(requestToUpdate);
					}
				}
				// Cleared for every result, so onBackPressed in the parent no longer treats it as
				// being on the authorization screen.
				m_accountListInfo.setRequestToAuth(null);
				break;
			// Whatever the result code, the row's spinner stops and both check references are
			// cleared, so later child activities do not reopen the check.
			case CHECKDETAILS_REQUEST_CODE:
				IbKeyTransactionData checkToUpdate = m_accountListInfo.getCheckToUpdate();
				if(checkToUpdate != null) {
					checkToUpdate.setUpdating(false);
					m_requestsFragment.notifyDataItemChanged(checkToUpdate);
				}
				m_accountListInfo.setCheckToUpdate(null);
				m_accountListInfo.setCheckToShow(null);
				break;
			case CONFIG_REQUEST_CODE:
				// Cleared so that later child activities started with this info do not open on the
				// configuration screen.
				m_accountListInfo.isConfiguration(false);
				break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// For example, paused at 10,000 ms and resumed at 16,000 ms gives 6,000 > 5,000, so the
		// activity finishes. This is skipped in multi-activity mode, where the activity also
		// pauses while its child activities are shown.
		if(SystemClock.elapsedRealtime() - m_pauseTimeStamp > 5000L && !m_isMultiActivityMode) {
			getHostFragment().getActivity().finish(); // finish the activity when resumed more than 5 seconds after the pause.
		}
	}
	@Override
	public void onPause() // remembers the pause time checked by onResume().
	{
		super.onPause();
		m_pauseTimeStamp = SystemClock.elapsedRealtime();
	}

	/**
	 * Writes every key the constructor's restore path reads. The expanded positions are saved only
	 * when the list fragment exists.
	 */
	@Override
	public void onSaveInstanceStateInt(Bundle outState)
	{
		outState.putLong(PAUSE_TIMESTAMP_TAG, m_pauseTimeStamp);
		outState.putParcelable(AccountListInfo.TAG, m_accountListInfo);
		outState.putParcelable(IbKeyDdController.ResultHashes.TAG, m_resultHashes);
		outState.putBoolean(GET_INITIAL_TRANSACTIONS_TAG, m_getInitialTransactionsAtOnResume);
		outState.putInt(GET_REQUESTS_BACKSTACK_ID_TAG, m_getRequestsBackStackId);
		if(m_requestsFragment != null) outState.putIntArray(EXPANDED_REQUESTS_TAG, m_requestsFragment.getExpandedPositions());
	}

	@NonNull
	@Override
	public IbKeyFragmentController.BackPressedResult onBackPressed()
	{
		IbKeyFragmentController.BackPressedResult baseResult = super.onBackPressed();
		if(baseResult.m_handled) return baseResult;

		int curAlertFragmentId;

		// Back pressed on the authorization screen.
		IbKeyDdRequest requestToAuth = m_accountListInfo.getRequestToAuth();
		// The first switch marks the request as updating when a result alert is visible, because
		// it is fetched again below; any other visible fragment just cancels the screen. The local
		// requestToAuth keeps the request after finishAuthScreen clears the field.
		if(requestToAuth != null)
		{
			switch(curAlertFragmentId = getVisibleAlertFragmentId()) {
				case ALERT_AUTH_DONE:
				case ALERT_AUTH_ERROR:
					m_accountListInfo.setRequestToUpdate(requestToAuth);
					m_accountListInfo.getRequestToUpdate().setUpdating(true);
					if(m_requestsFragment != null)
						m_requestsFragment.notifyDataItemChanged(m_accountListInfo.getRequestToUpdate());
					break;
				default:
					finishAuthScreen(Activity.RESULT_CANCELED);
					break;
			}
			// After a completed action the request is fetched by id without a PIN; if that cannot
			// start, a PIN is asked for the full list. After an error, a by-id PIN is asked only
			// when not started for result, since the parent does this in onActivityResult.
			switch(curAlertFragmentId) {
				case ALERT_AUTH_DONE:
					finishAuthScreen(Activity.RESULT_OK);
					if(!((IbKeyDdModel) getModel()).getRequestById(requestToAuth.getId(), null))
						requestPin(REQUEST_PIN_GET_REQUESTS, true, m_windowTitleTextId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
					break;
				case ALERT_AUTH_ERROR:
					finishAuthScreen(Activity.RESULT_FIRST_USER);
					if(!getHostFragment().isStartedForResult())
						requestPin(REQUEST_PIN_GET_REQUEST_BY_ID, true, R.string.IBKEY_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
					break;
			}
			// Back on the authorization screen is always consumed here.
			return BackPressedResult.HANDLED_AND_NOTBACK;
		}
		// Back pressed case for check details shown with an activity/fragment.
		if(m_accountListInfo.getCheckToShow() != null)
		{
			finishCheckScreen();
			return BackPressedResult.HANDLED_AND_NOTBACK;
		}

		// Back pressed on an alert fragment.
		switch(curAlertFragmentId = getVisibleAlertFragmentId())
		{
			case ALERT_GET_REQUESTS_ERROR:
			case ALERT_ACCOUNT_SIGNUP:
				return BackPressedResult.HANDLED_AND_BACK;
			case ALERT_GET_REQUEST_BY_ID_ERROR:
				getFragmentManager().popBackStack();
				((IbKeyDdModel) getModel()).getRequests(TYPE_FLAGS_BOTH, m_accountListInfo.getTransactionCount(), null);
				return BackPressedResult.HANDLED_AND_NOTBACK;
			case ALERT_GET_CHECK_BY_ID_ERROR:
				getFragmentManager().popBackStack();
				return BackPressedResult.HANDLED_AND_NOTBACK;
		}
		return baseResult;
	}

	@NonNull
	@Override
	public IbBiometricManager createFingerprintAuthManager(@NonNull Fragment parent, @NonNull IFingerprintAuthCallback callback) {
		if(m_isMultiActivityMode)
			return new IbBiometricManager(parent.requireActivity(), callback, IbBiometricManager.AUTHENITATORS_TO_USE.BIOMETRY_ONLY);
		else
			return super.createFingerprintAuthManager(parent, callback);
	}

	/**
	 * Clears the request to authorize and the fragment reference first, so later callbacks see no
	 * authorization screen. A host started for result hands the info back and finishes. Otherwise
	 * the back stack is popped inclusive up to the "ddAuthorization" entry added by
	 * navigateToAuthFragment.
	 */
	public final void finishAuthScreen(int authActivityResult)
	{
		m_accountListInfo.setRequestToAuth(null);
		m_authFragment = null;
		if(getHostFragment().isStartedForResult()) {
			unbindFromModel();
			getHostFragment().setResult(authActivityResult, createResult(m_accountListInfo));
			getHostFragment().requireActivity().finish();
		}
		else getFragmentManager().popBackStack("ddAuthorization", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	/**
	 * Same pattern for the check screen, popping the "cdDetails" entry added by
	 * navigateToCheckFragment. The result code is always RESULT_CANCELED, and the parent's check
	 * case does not look at it.
	 */
	public final void finishCheckScreen()
	{
		m_accountListInfo.setCheckToShow(null);
		if(getHostFragment().isStartedForResult()) {
			unbindFromModel();
			getHostFragment().setResult(Activity.RESULT_CANCELED, createResult(m_accountListInfo));
			getHostFragment().requireActivity().finish();
		}
		else getFragmentManager().popBackStack("cdDetails", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Every branch wraps the PIN in an EncryptedStringParam and reinitializes the model if needed
	 * before calling it. The list and authorize/deny branches also run only when showProgress()
	 * succeeds, which drops repeated submits while progress is shown.
	 */
	@Override
	public void onRequestPinResult(int requestPinId, int alertFragmentId, String pin)
	{
		switch(requestPinId)
		{
			case REQUEST_PIN_GET_REQUESTS:
				if(showProgress())
				{ // passes only if no progress fragment is shown yet.
					// Only the first id is kept, so a later inclusive pop removes the PIN entry
					// and anything stacked on it.
					if(m_getRequestsBackStackId < 0) m_getRequestsBackStackId = alertFragmentId;

					reInitModelIfNeededNEW();
					if(!((IbKeyDdModel) getModel()).getRequests(TYPE_FLAGS_BOTH, m_accountListInfo.getTransactionCount(), new EncryptedStringParam(pin)))
						LOG.err("IbKeyDdModel.getRequests(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new. Something is not ok.");
				}
				else LOG.warning("IbKeyDdController.onRequestPinResult() for Get Requests ignored - progressFragment exist. fast clicks?");
				break;
			case REQUEST_PIN_GET_REQUEST_BY_ID:
				// A negative id means there is no PIN entry to pop.
				if(alertFragmentId >= 0) getFragmentManager().popBackStack(alertFragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				reInitModelIfNeededNEW();
				// Needs the request to update to be set, which navigateToAuthScreen or the back
				// handling does before this PIN is asked.
				if(!((IbKeyDdModel) getModel()).getRequestById(m_accountListInfo.getRequestToUpdate().getId(), new EncryptedStringParam(pin)))
					LOG.err("IbKeyDdModel.getRequestById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
				break;
			case REQUEST_PIN_GET_CHECK_BYID:
				if(alertFragmentId >= 0) getFragmentManager().popBackStack(alertFragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				reInitModelIfNeededNEW();
				// Needs the check to update to be set, which navigateToCheckScreen does before a
				// by-id check fetch.
				if(!((IbKeyDdModel) getModel()).getCheckById(m_accountListInfo.getCheckToUpdate().getId(), new EncryptedStringParam(pin)))
					LOG.err("IbKeyDdModel.getCheckById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
				break;
			case REQUEST_PIN_AUTHORIZE_DENY:
				if(showProgress())
				{
					reInitModelIfNeededNEW();
					// Whether to authorize or deny comes from the flag set by onAuthorizeClicked
					// or onDenyClicked just before the PIN was requested.
					if(!((IbKeyDdModel) getModel()).authorizeDenyRequest(m_accountListInfo.isAuthorize(), m_accountListInfo.getRequestToAuth(), new EncryptedStringParam(pin)))
						LOG.err("IbKeyDdModel.authorizeDenyRequest(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
				}
				else LOG.warning("IbKeyDdController.onRequestPinResult() for Disable Card ignored - progressFragment exist. fast clicks?");
				break;
			default:
				LOG.err("Unexpected PIN request id = " + requestPinId + " arrived.");
				break;
		}
	}
	/**
	 * Cancelling the list PIN finishes the activity. Cancelling a by-id PIN stops the row spinner,
	 * then closes the authorization screen if it is shown or else finishes the activity. These
	 * paths return true without calling super; the check and authorize/deny paths fall through to
	 * super.
	 */
	@Override
	public boolean onRequestPinCancelled(int requestPinId)
	{
		switch(requestPinId)
		{
			case REQUEST_PIN_GET_REQUESTS:
				getHostFragment().getActivity().finish();
				return true;
			case REQUEST_PIN_GET_REQUEST_BY_ID:
				if(m_accountListInfo.getRequestToUpdate() != null)
				{ // stop the updating animation of the request.
					m_accountListInfo.getRequestToUpdate().setUpdating(false);
					if(m_requestsFragment != null) m_requestsFragment.notifyDataItemChanged(m_accountListInfo.getRequestToUpdate());
					m_accountListInfo.setRequestToUpdate(null);
				}
				else LOG.err("Get PIN is cancelled for GetRequestById, but requestToUpdate is null. This is a contradicting state and should not happen.");

				if(m_accountListInfo.getRequestToAuth() != null)
				{
					finishAuthScreen(Activity.RESULT_CANCELED);
					return true;
				}
				getHostFragment().getActivity().finish();
				return true;
			// Stops the check row's spinner and closes the check screen, which was already opened
			// by navigateToCheckScreen.
			case REQUEST_PIN_GET_CHECK_BYID:
				if(m_accountListInfo.getCheckToUpdate() != null)
				{ // stop the updating animation of the check.
					m_accountListInfo.getCheckToUpdate().setUpdating(false);
					if(m_requestsFragment != null) m_requestsFragment.notifyDataItemChanged(m_accountListInfo.getCheckToUpdate());
					m_accountListInfo.setCheckToUpdate(null);
				}
				else LOG.err("Get PIN is cancelled for GetCheckById, but checkToUpdate is null. This is a contradicting state and should not happen.");
				if(m_accountListInfo.getCheckToShow() != null) finishCheckScreen();
				break;
			case REQUEST_PIN_AUTHORIZE_DENY:

				break;
			default:
				LOG.err("Unexpected PIN request id = " + requestPinId + " arrived in Direct Debit onRequestPinCancelled(...).");
				break;
		}
		return super.onRequestPinCancelled(requestPinId);
	}

	/**
	 * Maps an exact flag value to a title: 1 gives the direct debit title, 2 the check title, 3
	 * the combined one. Any other value, such as 0 or 4, logs an error and uses the combined
	 * title.
	 */
	public static int createWindowTitleTextId(int transactionFlags) {
		switch (transactionFlags) {
			case TYPE_FLAG_DIRECT_DEBIT:
				return R.string.IBKEY_DIRECTDEBIT_TITLE;
			case TYPE_FLAG_DEPOSIT_CHECK:
				return R.string.IBKEY_DIRECTDEBIT_TITLE_CHECK_2;
			case TYPE_FLAGS_BOTH:
				return R.string.IBKEY_DIRECTDEBIT_TITLE_BOTH_2;
		}
		S.err("DirectDebit Controller is created, but neither DirectDebit nor DepositCheck is in transactionTypeFlags.");
		return R.string.IBKEY_DIRECTDEBIT_TITLE_BOTH_2;
	}

	/**
	 * Called before each PIN-authenticated model call in onRequestPinResult. The log messages
	 * there treat a refused start after this as unexpected.
	 */
	public void reInitModelIfNeededNEW()
	{
		getMainModel().reInitDirectDebitModelIfNeeded();
	}

	/**
	 * With accounts loaded, the fragment gets the full data plus the groups to expand; before that
	 * it only gets the type filter. With no arguments, expandedGroups is an empty array; from the
	 * restore path it may be null.
	 */
	public final void initRequestsFragment(int... expandedGroups)
	{ // sets account list and types.
		if(m_accountListInfo.getAccounts() != null)
			m_requestsFragment.setAllData(m_accountListInfo.getTypeFlagsToRequest(), m_accountListInfo.getAccounts(), expandedGroups);
		else
			m_requestsFragment.setFilteredTypes(m_accountListInfo.getTypeFlagsToRequest());

		m_requestsFragment.setOnIbKeyDirectDebitRequestsFragmentListener(this);
		if(m_configBtn != null)
			m_requestsFragment.setConfigBtn(m_configBtn);
	}
	/**
	 * The configuration screen gets only the accounts eligible for direct debit, computed lazily
	 * and cached in the info.
	 */
	public final void initConfigFragment()
	{
		m_configFragment.setOnIbKeyDirectDebitConfigFragmentListener(this);
		if(m_accountListInfo.getDirectDebitAccounts() != null)
			m_configFragment.setAccounts(m_accountListInfo.getDirectDebitAccounts());
	}

	public final void initAuthFragment(IbKeyDdRequest request)
	{
		m_authFragment.setRequest(request);
		m_authFragment.setOnIbKeyDirectDebitRequestsFragmentListener(this);
	}
	/**
	 * Images are looked up by check id and may be null if none were cached.
	 */
	public final void initCheckFragment(IbKeyCheckDetails check, ImageFragment imageFragment)
	{
		ImageFragment.CheckImages images = imageFragment.getCheckImages(check.getId());
		m_checkFragment.setCheck(check, images);
	}

	/**
	 * A new list fragment gets the nested arguments stored by createBundle. The "requests" tag is
	 * the one the restore path searches for.
	 */
	public final void navigateToRequestsFragment()
	{
		m_requestsFragment = new IbKeyDdAllRequestsFragment();
		m_requestsFragment.setArguments(getArguments().getBundle(REQUESTS_FRAGMENT_ARGS_TAG));
		initRequestsFragment();
		replaceFragment(m_requestsFragment, "requests");
	}

	/**
	 * In multi-activity mode the configuration flag travels in the child's info, so its
	 * constructor opens the configuration screen; CONFIG_REQUEST_CODE clears the flag again.
	 */
	public final void navigateToConfigScreen()
	{
		if(m_isMultiActivityMode)
		{
			m_accountListInfo.isConfiguration(true);
			unbindFromModel();
			getHostFragment().startActivityForResult(IbKeyDdActivity.createStartIntent(getHostFragment().requireContext(), createBundle(getArguments(), m_accountListInfo)), CONFIG_REQUEST_CODE);
		}
		else navigateToConfigFragment(true);
	}
	/**
	 * Reuses an existing configuration fragment. The constructor passes false, which makes it the
	 * root screen with no back stack entry.
	 */
	public final void navigateToConfigFragment(boolean addToBackstack)
	{
		if(m_configFragment == null)
			m_configFragment = new IbKeyDdConfigFragment();
		initConfigFragment();
		replaceFragment(m_configFragment, "configuration", addToBackstack);
	}

	/**
	 * Navigation happens only if the model accepts a PIN-less refresh of the request by id;
	 * otherwise it is just logged. The row is marked updating, and the same object becomes both
	 * the request to update and to authorize, so onGetRequestByIdResult refreshes the
	 * authorization screen as well.
	 */
	public final void navigateToAuthScreen(IbKeyDdRequest request)
	{
		if(((IbKeyDdModel) getModel()).getRequestById(request.getId(), null)) {
			request.setUpdating(true);
			m_accountListInfo.setRequestToUpdate(request);
			m_accountListInfo.setRequestToAuth(request);
			m_requestsFragment.notifyDataItemChanged(request);
			if (m_isMultiActivityMode)
			{
				unbindFromModel();
				getHostFragment().startActivityForResult(IbKeyDdActivity.createStartIntent(getHostFragment().requireContext(), createBundle(getArguments(), m_accountListInfo)), REQUESTBYID_ACTIVITY_REQ_CODE);
			} else
				navigateToAuthFragment(request, true);
		}
		else LOG.warning("getModel().getRequestById(...) asynchronous action couldn't be started from navigateToAuthScreen(...), because another action was running. Navigation is skipped.");
	}
	/**
	 * The fragment is created from the request's account id text. "ddAuthorization" names the back
	 * stack entry that finishAuthScreen pops.
	 */
	public final void navigateToAuthFragment(IbKeyDdRequest request, boolean addToBackstack)
	{
		m_authFragment = IbKeyDdAuthFragment.createFragment(request.getAccount().getIdText());
		initAuthFragment(request);
		replaceFragment(m_authFragment, "authorization", addToBackstack, "ddAuthorization");
	}

	/**
	 * A check with all data and cached images is shown at once. Otherwise a PIN-less fetch by id
	 * is started, the row is marked updating and the screen still opens, with null images when
	 * none are cached. onGetCheckByIdResult then refreshes it. If the fetch cannot start, nothing
	 * opens.
	 */
	public final void navigateToCheckScreen(@NonNull IbKeyCheckDetails check)
	{
		ImageFragment.CheckImages images = m_imageFragment.getCheckImages(check.getId());
		if(check.hasAllData() && images != null) {
			m_accountListInfo.setCheckToShow(check);
			if (m_isMultiActivityMode)
				navigateToCheckActivity();
			else
				navigateToCheckFragment(check, images);
		}
		else if(((IbKeyDdModel) getModel()).getCheckById(check.getId(), null)) {
			check.setUpdating(true);
			m_accountListInfo.setCheckToShow(check);
			m_accountListInfo.setCheckToUpdate(check);
			m_requestsFragment.notifyDataItemChanged(check);
			if (m_isMultiActivityMode)
				navigateToCheckActivity();
			else
				navigateToCheckFragment(check, images);
		}
		else LOG.warning("getModel().navigateToCheckScreen(...) asynchronous action couldn't be started from navigateToAuthScreen(...), because another action was running. Navigation is skipped.");
	}
	/**
	 * Reuses the check fragment if one exists. "cdDetails" names the back stack entry that
	 * finishCheckScreen pops.
	 */
	public final void navigateToCheckFragment(IbKeyCheckDetails check, ImageFragment.CheckImages images)
	{
		if(m_checkFragment == null)
			m_checkFragment = IbKeyCheckDetailsFragment.createFragment();
		m_checkFragment.setCheck(check, images);
		replaceFragment(m_checkFragment, "check", true, "cdDetails");
	}
	/**
	 * The child gets this info with the check to show already set, so its constructor opens the
	 * check screen; CHECKDETAILS_REQUEST_CODE returns to onActivityResult.
	 */
	public final void navigateToCheckActivity()
	{
		unbindFromModel();
		getHostFragment().startActivityForResult(IbKeyDdActivity.createStartIntent(getHostFragment().requireContext(), createBundle(getArguments(), m_accountListInfo)), CHECKDETAILS_REQUEST_CODE);
	}

	/**
	 * Finishes the activity first, then opens the account management URL supplied by the model.
	 */
	public final void navigateToAccountManagement()
	{
		getHostFragment().requireActivity().finish();
		BaseClient.instance().openUrl(((IbKeyDdModel) getModel()).getAccountManagementUrl());
	}

	/**
	 * Shown as a dialog with the tag "thirdparty", which the constructor uses to set the listener
	 * again after recreation.
	 */
	public final void showThirdpartyFragment()
	{
		IbKeyDdThirdpartyFragment thirdpartyFragment = new IbKeyDdThirdpartyFragment();
		thirdpartyFragment.setOnIbKeyDdThirdpartyFragmentListener(this);
		thirdpartyFragment.show(getFragmentManager(), "thirdparty");
	}

	/**
	 * For a list error in multi-activity mode, the button shown is TRY_AGAIN (see
	 * onGetRequestsResult) and asks for the PIN again. In single-activity mode it is CLOSE: it
	 * pops the saved PIN or error entries and then falls through to a back press. Back presses are
	 * routed through the activity into onBackPressed above.
	 */
	@Override
	public void onPositiveButtonClicked(int requestId) {
		switch (requestId) {
			case ALERT_GET_REQUESTS_ERROR:
				if(m_isMultiActivityMode) {
					requestPin(REQUEST_PIN_GET_REQUESTS, true, m_windowTitleTextId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, m_requestsFragment != null, null);
					break;
				}
				if(m_getRequestsBackStackId >= 0) {
					getFragmentManager().popBackStack(m_getRequestsBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					m_getRequestsBackStackId = -1;
				}
				// falls through to close the screen.
			case ALERT_GET_REQUEST_BY_ID_ERROR:
			case ALERT_GET_CHECK_BY_ID_ERROR:
			case ALERT_AUTH_DONE:
			case ALERT_AUTH_ERROR:
				getHostFragment().requireActivity().onBackPressed();
				break;
			case ALERT_ACCOUNT_SIGNUP:
				navigateToAccountManagement();
				break;
			default:
				super.onPositiveButtonClicked(requestId);
				break;
		}
	}

	/**
	 * Dispatches on the item type constants at the end of the class. Load more asks for the
	 * current transaction count, which grows by 5 after each successful fetch, for example 5, then
	 * 10, then 15. A PIN is requested only when the PIN-less fetch cannot start.
	 */
	@Override
	public void onItemClicked(@NonNull IbKeyDdData tappedData, View tappedPos)
	{
		switch(tappedData.getType())
		{
			case ITEM_TYPE_REQUEST:
				navigateToAuthScreen((IbKeyDdRequest)tappedData);
				break;
			case ITEM_TYPE_CHECK:
				navigateToCheckScreen((IbKeyCheckDetails)tappedData);
				break;
			case ITEM_TYPE_LOAD_MORE:
				if(((IbKeyDdModel) getModel()).getRequests(TYPE_FLAGS_BOTH, m_accountListInfo.getTransactionCount(), null))
					showProgress();
				else
					requestPin(REQUEST_PIN_GET_REQUESTS, true, m_windowTitleTextId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
				break;
			case ITEM_TYPE_CONFIG:
				navigateToConfigScreen();
				break;
		}
	}
	@Override
	public void onConfigurationClicked()
	{
		navigateToConfigScreen();
	}

	/**
	 * A fetch is needed only if the new filter has bits that were never fetched. For example,
	 * requested 1 and new 3 gives ~1 & 3 = 2, so a fetch starts. Requested 3 and new 2 gives ~3 &
	 * 2 = 0, so the list is filtered locally. The unchanged case returns early.
	 */
	@Override
	public void onTypesToFilterChanged(int newFilterFlags)
	{
		if(m_accountListInfo.getTypeFlagsToRequest() == newFilterFlags) return;
		m_accountListInfo.setTypeFlagsToRequest(newFilterFlags);
		if((~m_accountListInfo.getTypeFlagsRequested() & m_accountListInfo.getTypeFlagsToRequest()) != 0) { // some of the requested types are missing in the fetched data.
			if(((IbKeyDdModel) getModel()).getRequests(m_accountListInfo.getTypeFlagsToRequest(), m_accountListInfo.getTransactionCount(), null))
				showProgress();
			else
				requestPin(REQUEST_PIN_GET_REQUESTS, true, m_windowTitleTextId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
		}
		else m_requestsFragment.setFilteredTypes(m_accountListInfo.getTypeFlagsToRequest());
	}

	/**
	 * Any tapped account opens the signup alert. Its positive button leads to
	 * navigateToAccountManagement.
	 */
	@Override
	public void onAccountSelected(IbKeyDdAccount tappedModel, View tappedPos)
	{
		navigateToAlertFragment(ALERT_ACCOUNT_SIGNUP, true, L.getString(R.string.IBKEY_DIRECTDEBIT_SIGNUP_TITLE), L.getString(R.string.IBKEY_DIRECTDEBIT_SIGNUP_CONTENT), IbKeyAlertFragment.signupImage(getHostFragment().requireContext()), R.string.SIGN_UP, 0);
	}
	@Override
	public void onHelpClicked()
	{
		showThirdpartyFragment();
	}
	
	/**
	 * The authorize/deny flag must be set before the PIN request, because onRequestPinResult reads
	 * it when the PIN arrives.
	 */
	@Override
	public void onAuthorizeClicked(long id)
	{
		m_accountListInfo.isAuthorize(true);
		requestPin(REQUEST_PIN_AUTHORIZE_DENY, true, 0, R.string.IBKEY_DIRECTDEBIT_AUTH_PIN_TITLE, R.string.IBKEY_DEBITCARD_AUTHORIZE, true, null);
	}
	@Override
	public void onDenyClicked(long alertFragmentId)
	{
		// Same as authorize with the flag false and a red confirm button. The long parameter is
		// not used.
		m_accountListInfo.isAuthorize(false);
		requestPin(REQUEST_PIN_AUTHORIZE_DENY, true, 0, R.string.IBKEY_DIRECTDEBIT_AUTH_PIN_TITLE, R.string.DENY, R.color.common_red_100_light,true, null);
	}

	@Override
	public void onActionButtonClicked(IbKeyDdThirdpartyFragment fragment)
	{
		S.debug("onActionButtonClicked() at IbkeyDdThirdpartyFragment. Opening Account Management.");
		// The dialog is dismissed before the activity is finished by navigateToAccountManagement.
		fragment.dismiss();
		navigateToAccountManagement();
	}
	
	@Override
	public void onGetRequestsResult(@Nullable IbKeyDdGetRequestsAction.GetRequestsResult result)
	{
		// A null result, or one whose hash matches the last handled list result, is ignored before
		// the progress is dismissed.
		if(result == null || !m_resultHashes.isNewGetRequestsResult(result)) return;

		dismissProgress();
		if(result.isError())
		{
			// A session error goes back to the PIN dialog instead of showing an alert.
			if(result.isSessionError()) {
				LOG.warning("Invalid session during requesting transactions. Retrying with new session.");
				requestPin(REQUEST_PIN_GET_REQUESTS, true, m_windowTitleTextId, R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
			}
			else
			{
				// The alert's button reads TRY_AGAIN in multi-activity mode and CLOSE otherwise,
				// matching the two branches of onPositiveButtonClicked. The returned id is kept as
				// the back stack id to pop, unless one is already saved.
				int errorId = handleError(result.error(), ALERT_GET_REQUESTS_ERROR, m_requestsFragment != null, m_isMultiActivityMode ? R.string.TRY_AGAIN : R.string.CLOSE);
				if(m_getRequestsBackStackId < 0) m_getRequestsBackStackId = errorId;
			}
		}
		else
		{
			// Setting the accounts clears the cached eligible accounts. Recording the flags just
			// fetched lets onTypesToFilterChanged skip fetches for types already present.
			m_accountListInfo.setAccounts(result.getRequests());
			m_accountListInfo.setTypeFlagsRequested(m_accountListInfo.getTypeFlagsToRequest());
			
			if(m_getRequestsBackStackId >= 0) {
				getFragmentManager().popBackStack(m_getRequestsBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				m_getRequestsBackStackId = -1;
			}

			if(m_requestsFragment == null)
			{
				// A list fragment is created only during the initial load. When authorization, a
				// check or the configuration is the root screen, the data is stored but no list is
				// shown.
				if (m_getInitialTransactionsAtOnResume) navigateToRequestsFragment();
			}
			else m_requestsFragment.setAllData(m_accountListInfo.getTypeFlagsToRequest(), m_accountListInfo.getAccounts());
			m_getInitialTransactionsAtOnResume = false;
			// Grows the count by 5 after each successful fetch, so the next load more asks for
			// more rows.
			m_accountListInfo.increaseTransactionCount();
			// Sends this local broadcast action after every successful list fetch, as the
			// authorize/deny success path also does.
			TwsLocalBroadcastObserver.sendBroadcastForAction("com.lannelor.PRIVACY_MODE_EXCEPTION");
		}
	}
	@Override
	public void onGetRequestByIdResult(@Nullable IbKeyDdGetRequestByIdAction.GetRequestResult result)
	{
		// Only by-id results whose hash differs from the last handled one get through; an error
		// shows an alert or, for a session error, asks for the PIN again.
		if(result == null || !m_resultHashes.isNewGetRequestByIdResult(result)) return;

		if(result.isError())
		{
			if(result.isSessionError()) {
				LOG.warning("Invalid session during requesting DirectDebit transaction for id. Retrying with new session.");
				requestPin(REQUEST_PIN_GET_REQUEST_BY_ID, true, R.string.IBKEY_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
			}
			else {
				handleError(result.error(), ALERT_GET_REQUEST_BY_ID_ERROR, true);
			}
		}
		else
		{
			// When no request to update is remembered, the arriving id is looked up in the list.
			// When a different one is remembered, its spinner is stopped and the looked-up request
			// replaces it, so the spinner is cleared on the right row.
			if(m_accountListInfo.getRequestToUpdate() == null)
				m_accountListInfo.setRequestToUpdate(m_accountListInfo.searchRequest(result.getRawRequest().m_id));
			else if(m_accountListInfo.getRequestToUpdate().getId() != result.getRawRequest().m_id) {
				LOG.err("requestToUpdate.id != arrivedRequest.id in onGetRequestByIdResult(...) - It is strange.");
				m_accountListInfo.getRequestToUpdate().setUpdating(false);
				if(m_requestsFragment != null) m_requestsFragment.notifyDataItemChanged(m_accountListInfo.getRequestToUpdate());

				m_accountListInfo.setRequestToUpdate(m_accountListInfo.searchRequest(result.getRawRequest().m_id));
			}

			if(m_accountListInfo.getRequestToUpdate() == null)
				LOG.err("A DD transaction requested for an ID is arrived, but related record (based on ID) is not found in the transaction list. It should not happen.");
			else
			{
				// Updates the list's own object in place and refreshes its row.
				m_accountListInfo.getRequestToUpdate().update(result.getRawRequest());
				if(m_requestsFragment != null) m_requestsFragment.notifyDataItemChanged(m_accountListInfo.getRequestToUpdate());

				// refresh the request shown on the authorization screen.
				if(m_accountListInfo.getRequestToAuth() != null && m_accountListInfo.getRequestToAuth().getId() == m_accountListInfo.getRequestToUpdate().getId())
				{
					// Points the request to authorize at the updated list object and refreshes the
					// authorization fragment when it shows the same id.
					m_accountListInfo.setRequestToAuth(m_accountListInfo.getRequestToUpdate());
					if(m_authFragment != null) m_authFragment.setRequest(m_accountListInfo.getRequestToAuth());
				}
				m_accountListInfo.setRequestToUpdate(null);
			}
		}
	}
	@Override
	public void onGetCheckByIdResult(IbKeyCheckDetailsByIdGetterAction.GetCheckDetailsResult result)
	{
		// Mirrors the request-by-id handling. In addition, an error stops the check row's spinner
		// before the alert, and the fetched images are cached.
		if(result == null || !m_resultHashes.isNewGetCheckByIdResult(result)) return;

		if(result.isError())
		{
			if(result.isSessionError()) {
				LOG.warning("Invalid session during requesting DepositCheck transaction for id. Retrying with new session.");
				requestPin(REQUEST_PIN_GET_CHECK_BYID, true, R.string.IBKEY_DIRECTDEBIT_CHECK_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
			}
			else
			{
				if(m_accountListInfo.getCheckToUpdate() != null)
				{
					m_accountListInfo.getCheckToUpdate().setUpdating(false);
					if(m_requestsFragment != null) m_requestsFragment.notifyDataItemChanged(m_accountListInfo.getCheckToUpdate());
					m_accountListInfo.setCheckToUpdate(null);
				}
				handleError(result.error(), ALERT_GET_CHECK_BY_ID_ERROR, true);
			}
		}
		else
		{
			if(m_accountListInfo.getCheckToUpdate() == null)
				m_accountListInfo.setCheckToUpdate(m_accountListInfo.searchCheck(result.getRawCheckDetails().m_id));
			else if(m_accountListInfo.getCheckToUpdate().getId() != result.getRawCheckDetails().m_id) {
				LOG.err("checkToShow.id != arrivedCheck.id in onGetCheckByIdResult(...) - It is strange.");
				m_accountListInfo.getCheckToUpdate().setUpdating(false);
				if(m_requestsFragment != null) m_requestsFragment.notifyDataItemChanged(m_accountListInfo.getCheckToUpdate());

				m_accountListInfo.setCheckToUpdate(m_accountListInfo.searchCheck(result.getRawCheckDetails().m_id));
			}

			if(m_accountListInfo.getCheckToUpdate() == null)
				LOG.err("A DC transaction requested for an ID is arrived, but related record (based on ID) is not found in the transaction list. It should not happen.");
			else
			{
				m_accountListInfo.getCheckToUpdate().update(result.getRawCheckDetails());
				ImageFragment.CheckImages checkImages = new ImageFragment.CheckImages(result.getCheckFront(), result.getCheckBack());
				// Images are cached by check id in the retained holder, so the next
				// navigateToCheckScreen for a check with all data opens it without a fetch.
				m_imageFragment.addCheckImages(checkImages, result.getRawCheckDetails().m_id);
				if(m_requestsFragment != null) m_requestsFragment.notifyDataItemChanged(m_accountListInfo.getCheckToUpdate());

				// refresh the check shown with an activity or a fragment.
				if(m_accountListInfo.getCheckToShow() != null && m_accountListInfo.getCheckToShow().getId() == m_accountListInfo.getCheckToUpdate().getId()) {
					m_accountListInfo.setCheckToShow(m_accountListInfo.getCheckToUpdate());
					if(m_checkFragment != null) m_checkFragment.setCheck(m_accountListInfo.getCheckToShow(), checkImages);
				}
				m_accountListInfo.setCheckToUpdate(null);
            }
		}
	}

	/**
	 * Not filtered through ResultHashes; only null is skipped. The success alert is shown only
	 * while the authorization fragment exists. Every success alert uses ALERT_AUTH_DONE, so a back
	 * press or DONE leads to the branch of onBackPressed that fetches the request again.
	 */
	@Override
	public void onAuthorizeDenyRequestResult(IbKeyDdAuthorizeDenyRequestAction.AuthDenyRequestResult result)
	{
		if(result == null) return;
		dismissProgress();
		if(result.isError())
			handleError(result.error(), ALERT_AUTH_ERROR, true);
		else {
			if(m_authFragment != null) {
				// A request with aggregated requests uses the plural strings, and one without uses
				// the singular strings.
				boolean isRequestAggregated = m_accountListInfo.getRequestToAuth().getAggregatedRequests().length > 0;
				if(m_accountListInfo.isAuthorize()) {
				    // An authorization that needs review shows the pending alert instead of the
				    // success alert.
				    if(result.isCsrReviewRequired()) {
                        int msgId = isRequestAggregated ? R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_S;
                        navigateToAlertFragment(ALERT_AUTH_DONE, true, 0, false, L.getString(R.string.IBKEY_DIRECTDEBIT_AUTH_CSRREVIEW_TITLE), L.getString(msgId), null, IbKeyAlertFragment.pendingImage(), R.attr.colorAccent, R.string.DONE, 0);
                    } else {
                        int titleId = isRequestAggregated ?  R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_S;
                        int msgId = isRequestAggregated ? R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_S;
                        navigateToAlertFragment(ALERT_AUTH_DONE, true, L.getString(titleId), L.getString(msgId), IbKeyAlertFragment.successImage(getHostFragment().requireContext()), R.string.DONE, 0);
                    }
				}
				else
					navigateToAlertFragment(ALERT_AUTH_DONE, true, 0, false, L.getString(R.string.IBKEY_DIRECTDEBIT_AUTH_DENIED_TITLE), L.getString(R.string.IBKEY_DIRECTDEBIT_AUTH_DENIED_MESSAGE), null, IbKeyAlertFragment.deniedImage(), R.attr.icon_tint, R.string.DONE, 0);
				TwsLocalBroadcastObserver.sendBroadcastForAction("com.lannelor.PRIVACY_MODE_EXCEPTION");
			}
		}
	}
	
	/**
	 * Account data is parceled in full, but the request and check references are written only as
	 * ids. On reading they are resolved in the restored accounts, so they point at the same
	 * objects as the list rows. The eligible-account cache is not parceled; it is rebuilt on first
	 * use.
	 */
	public static class AccountListInfo implements android.os.Parcelable {
		public final static String TAG = "ACCOUNT_LIST_INFO";

		@Nullable public IbKeyDdAccount[] m_accounts;
		@Nullable public IbKeyDdAccount[] m_directDebitAccounts; // cache of the direct debit eligible accounts.
		/**
		 * Bitmasks of 1 for direct debit and 2 for deposit check: the types the user wants now and
		 * the types the last successful fetch covered.
		 */
		public int m_typeFlagsToRequest;
		public int m_typeFlagsRequested;
		/**
		 * Number of transactions asked for in each list fetch: 5 at first, then 5 more after each
		 * success.
		 */
		public int m_transactionCount;
		@Nullable public IbKeyDdRequest m_requestToUpdate;
		@Nullable public IbKeyDdRequest m_requestToAuth;
		/**
		 * True for authorize and false for deny, chosen before the PIN is requested.
		 */
		public boolean m_authorize;
		@Nullable public IbKeyCheckDetails m_checkToUpdate;
		@Nullable public IbKeyCheckDetails m_checkToShow;
		/**
		 * True when a child activity has to open on the configuration screen.
		 */
		public boolean m_configuration;

		// used when the controller's bundle is created.
		public AccountListInfo(int typeFlagsToRequest) {
			m_typeFlagsToRequest = typeFlagsToRequest;
			// Starting at 0 means no type has been fetched yet, so any non-zero filter needs a
			// fetch.
			m_typeFlagsRequested = 0;
			m_transactionCount = 5;
		}

		public IbKeyDdAccount[] getAccounts() { return m_accounts; }
		@Nullable
		public IbKeyDdAccount[] getDirectDebitAccounts() {
			// Computed on first use after each setAccounts. While there are no accounts it stays
			// null and is computed again on the next call.
			if(m_directDebitAccounts == null) m_directDebitAccounts = filterDirectDebitAccounts(m_accounts);
			return m_directDebitAccounts;
		}
		public int getTypeFlagsRequested() { return m_typeFlagsRequested; }
		public int getTypeFlagsToRequest(){ return m_typeFlagsToRequest; }

		@Nullable
		public IbKeyDdRequest getRequestToUpdate() { return m_requestToUpdate; }
		@Nullable
		public IbKeyDdRequest getRequestToAuth() {return m_requestToAuth; }
		public boolean isAuthorize() { return m_authorize; }
		public int getTransactionCount() { return m_transactionCount; }

		@Nullable
		public IbKeyCheckDetails getCheckToUpdate() {return m_checkToUpdate; }
		@Nullable
		public IbKeyCheckDetails getCheckToShow() { return m_checkToShow; }
		public boolean isConfiguration() { return m_configuration; }

		public void setAccounts(@Nullable IbKeyDdAccount[] accounts) {
			this.m_accounts = accounts;
			m_directDebitAccounts = null;   // clear cache.
		}
		public void setTypeFlagsRequested(int typeFlagsRequested) { this.m_typeFlagsRequested = typeFlagsRequested; }
		public void setTypeFlagsToRequest(int typeFlagsToRequestedNew) { this.m_typeFlagsToRequest = typeFlagsToRequestedNew; }
		public void increaseTransactionCount() { m_transactionCount += 5; }

		public void setRequestToUpdate(@Nullable IbKeyDdRequest requestToUpdate) {
			this.m_requestToUpdate = requestToUpdate;
		}
		public void setRequestToAuth(@Nullable IbKeyDdRequest requestToAuth) {
			this.m_requestToAuth = requestToAuth;
		}
		public void isAuthorize(boolean authorized) {
			this.m_authorize = authorized;
		}
		public void setCheckToUpdate(@Nullable IbKeyCheckDetails checkToUpdate) { this.m_checkToUpdate = checkToUpdate; }
		public void setCheckToShow(@Nullable IbKeyCheckDetails checkToShow) { this.m_checkToShow = checkToShow; }
		public void isConfiguration(boolean configuration) { this.m_configuration = configuration; }

		@Nullable
		public final IbKeyDdAccount[] filterDirectDebitAccounts(@Nullable IbKeyDdAccount[] accounts)
		{
			// Returns the input unchanged when it is null or every account is eligible. At the
			// first ineligible account it builds a new trimmed array of the eligible ones in their
			// original order. For example, [A eligible, B not, C eligible] gives [A, C]: a copy of
			// length 3 with a count of 2. Elements must not be null.
			if(accounts != null)
			{ // the array itself is returned when all accounts are eligible.
				for(int i=0; i<accounts.length; i++) {
					if(!accounts[i].isDirectDebitsEligible()) {
						IbKeyDdAccount[] copy = new IbKeyDdAccount[accounts.length];

						int eligibleCount = 0;
						for(int j=0; j<copy.length; j++)
							if(accounts[j].isDirectDebitsEligible())
								copy[eligibleCount++] = accounts[j];

						accounts = Arrays.copyOf(copy, eligibleCount);
						return accounts;
					}
				}
			}
			return accounts;
		}

		@Nullable
		public IbKeyDdRequest searchRequest(long id) {
			if(m_accounts != null)
				for(IbKeyDdAccount account : m_accounts) {
					IbKeyDdRequest[] requests = account.getRequests();
					if(requests != null)
						for(IbKeyDdRequest request : requests)
							if(id == request.getId()) return request;
				}
			return null;
		}
		@Nullable
		public IbKeyCheckDetails searchCheck(long id) {
			if(m_accounts != null)
				for(IbKeyDdAccount account : m_accounts){
					IbKeyCheckDetails[] checks = account.getChecks();
					if(checks != null)
						for(IbKeyCheckDetails check : checks)
							if(id == check.getId()) return check;
				}
			return null;
		}

		@Override
		public int describeContents() { return 0; }
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Fields are written in the exact order the Parcel constructor reads them.
			// Long.MIN_VALUE stands for an unset reference, so a real id of Long.MIN_VALUE would
			// read back as unset.
			dest.writeTypedArray(m_accounts, flags);
			dest.writeInt(m_typeFlagsToRequest);
			dest.writeInt(m_typeFlagsRequested);
			dest.writeInt(m_transactionCount);
			dest.writeLong(m_requestToAuth != null ? m_requestToAuth.getId() : Long.MIN_VALUE);
			dest.writeByte((byte)(m_authorize ? 1 : 0));
			dest.writeLong(m_requestToUpdate != null ? m_requestToUpdate.getId() : Long.MIN_VALUE);
			dest.writeLong(m_checkToShow != null ? m_checkToShow.getId() : Long.MIN_VALUE);
			dest.writeLong(m_checkToUpdate != null ? m_checkToUpdate.getId() : Long.MIN_VALUE);
			dest.writeByte((byte)(m_configuration ? 1 : 0));
		}

		public AccountListInfo(Parcel source) { // requests and checks are looked up by id in the restored account list.
			// Accounts are read first, since the id lookups below search them. An id that is not
			// found leaves its field null.
			m_accounts = source.createTypedArray(IbKeyDdAccount.CREATOR);
			m_typeFlagsToRequest = source.readInt();
			m_typeFlagsRequested = source.readInt();
			m_transactionCount = source.readInt();
			long requestToAuthId = source.readLong();
			if(requestToAuthId != Long.MIN_VALUE) { // MIN = no Request set to auth.
				m_requestToAuth = searchRequest(requestToAuthId);
			}
			m_authorize = source.readByte() != 0;
			long requestToUpdateId = source.readLong();
			if(requestToUpdateId != Long.MIN_VALUE) { // MIN = no Request set to update.
				// When both ids are the same, the already resolved object is reused, keeping the
				// request to update and the one shown identical as navigateToAuthScreen set them.
				m_requestToUpdate = requestToUpdateId == requestToAuthId ? m_requestToAuth : searchRequest(requestToUpdateId);
			}
			long checkToShowId = source.readLong();
			if(checkToShowId != Long.MIN_VALUE) {
				m_checkToShow = searchCheck(checkToShowId);
			}
			long checkToUpdateId = source.readLong();
			if(checkToUpdateId != Long.MIN_VALUE) {
				m_checkToUpdate = checkToUpdateId == checkToShowId ? m_checkToShow : searchCheck(checkToUpdateId);
			}
			m_configuration = source.readByte() != 0;
		}

		public static final Creator<AccountListInfo> CREATOR = new Creator<AccountListInfo>() {
			@Override
			public AccountListInfo createFromParcel(Parcel source)
			{ return new AccountListInfo(source); }
			@Override
			public AccountListInfo[] newArray(int size) { return new AccountListInfo[size]; }
		};
	}

	/**
	 * A result counts as new only if its hash differs from the last one handled for the same
	 * action.
	 */
	public static class ResultHashes implements android.os.Parcelable { // hash codes of the last handled results, to skip results already handled.
		public final static String TAG = "IbKeyDdController.resultHashes";

		public int m_getRequestsResult;
		public int m_getRequestByIdResult;
		public int m_getCheckByIdResult;

		public ResultHashes() { // starts with this object's hash code.
			// The holder's own hash is used as the starting value for all three slots.
			m_getRequestsResult = m_getRequestByIdResult = m_getCheckByIdResult = hashCode();
		}

		/**
		 * Reads the three hashes back in write order, so a result handled before recreation is
		 * still skipped afterwards if it has the same hash.
		 */
		public ResultHashes(Parcel source) {
			m_getRequestsResult = source.readInt();
			m_getRequestByIdResult = source.readInt();
			m_getCheckByIdResult = source.readInt();
		}

		@Override
		public int describeContents() { return 0; }
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(m_getRequestsResult);
			dest.writeInt(m_getRequestByIdResult);
			dest.writeInt(m_getCheckByIdResult);
		}
		public static final Creator<ResultHashes> CREATOR = new Creator<ResultHashes>() {
			@Override
			public ResultHashes createFromParcel(Parcel source) {
				return new ResultHashes(source);
			}
			@Override
			public ResultHashes[] newArray(int size) {
				return new ResultHashes[size];
			}
		};

		/**
		 * Check-and-record: it returns true once per new hash and stores it, so the result counts
		 * as handled even if the caller stops early. Only the last hash is kept: h1, h1, h2 gives
		 * true, false, true, and h1, h2, h1 gives true three times.
		 */
		public boolean isNewGetRequestsResult(IbKeyDdGetRequestsAction.GetRequestsResult result)
		{
			int hashCode = result.hashCode();
			if(m_getRequestsResult == hashCode) return false;
			m_getRequestsResult = hashCode;
			return true;
		}
		public boolean isNewGetRequestByIdResult(IbKeyDdGetRequestByIdAction.GetRequestResult result)
		{
			int hashCode = result.hashCode();
			if(m_getRequestByIdResult == hashCode) return false;
			m_getRequestByIdResult = hashCode;
			return true;
		}
		public boolean isNewGetCheckByIdResult(IbKeyCheckDetailsByIdGetterAction.GetCheckDetailsResult result)
		{
			int hashCode = result.hashCode();
			if(m_getCheckByIdResult == hashCode) return false;
			m_getCheckByIdResult = hashCode;
			return true;
		}
	}

	// IbKey Direct Debit activity construction bundle tags
	private final static String REQUESTS_FRAGMENT_ARGS_TAG = "REQUESTS_FRAGMENT_ARGS";
	/**
	 * Keys of the launch Bundle built by createBundle and read by the constructor.
	 */
	private final static String WINDOW_TITLE_TAG = "WINDOW_TITLE";
	private final static String MULTI_SCREEN = "IS_MULTI_ACTIVITY_MODE";
	// Controller saved instance Builders
	private static final String PAUSE_TIMESTAMP_TAG = "IbKeyDdController.timeStamp";
	/**
	 * Saved state keys, written in onSaveInstanceStateInt and read in the constructor's restore
	 * path.
	 */
	private static final String GET_INITIAL_TRANSACTIONS_TAG = "IbKeyDdController.getInitialTransactions";
	private static final String GET_REQUESTS_BACKSTACK_ID_TAG = "IbKeyDdController.getRequestsBackStackId";
	private static final String EXPANDED_REQUESTS_TAG = "IbKeyDdController.expandedRequestsPositions";

	/**
	 * PIN flow ids that onRequestPinResult and onRequestPinCancelled switch on.
	 */
	private static final int REQUEST_PIN_GET_REQUESTS = 7;
	private static final int REQUEST_PIN_GET_REQUEST_BY_ID= 8;
	private static final int REQUEST_PIN_AUTHORIZE_DENY = 9;
	private static final int REQUEST_PIN_GET_CHECK_BYID = 10;

	// alert fragment ids
	private static final int ALERT_GET_REQUESTS_ERROR = 16;
	/**
	 * Alert ids, compared in onBackPressed and onPositiveButtonClicked against the visible alert
	 * or the clicked one.
	 */
	private static final int ALERT_GET_REQUEST_BY_ID_ERROR = 17;
	private static final int ALERT_GET_CHECK_BY_ID_ERROR = 18;
	private static final int ALERT_AUTH_DONE = 19;
	private static final int ALERT_AUTH_ERROR = 20;
	private static final int ALERT_ACCOUNT_SIGNUP = 21;

	// transaction type flags
	private static final int TYPE_FLAG_DIRECT_DEBIT = 1;
	private static final int TYPE_FLAG_DEPOSIT_CHECK = 2;
	/**
	 * The two flags are bits, 1 | 2 = 3, so these values also work as masks in
	 * onTypesToFilterChanged.
	 */
	private static final int TYPE_FLAGS_BOTH = 3;

	// types of the clicked list items
	private static final int ITEM_TYPE_REQUEST = 3;
	/**
	 * Values compared with IbKeyDdData.getType() in onItemClicked.
	 */
	private static final int ITEM_TYPE_CONFIG = 5;
	private static final int ITEM_TYPE_LOAD_MORE = 6;
	private static final int ITEM_TYPE_CHECK = 9;

	// request codes of the activities started for result.
	private static final int REQUESTBYID_ACTIVITY_REQ_CODE = 0;
	/**
	 * Request codes of child activities, handled in onActivityResult.
	 */
	private static final int CONFIG_REQUEST_CODE = 2;
	private static final int CHECKDETAILS_REQUEST_CODE = 1;
}
