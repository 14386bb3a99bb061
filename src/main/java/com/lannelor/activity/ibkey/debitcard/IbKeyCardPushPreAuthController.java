/*
 * Drives the screen where the user decides on a pushed card charge. On a fresh start, the
 * constructor builds the selected card and payment from its arguments and adds the fragment that
 * shows them. On restore, it only re-registers itself as that fragment's listener. Taps in the
 * fragment come back here: deny shows a warning alert, authorize asks for a PIN, and disable-card
 * asks for confirmation and then for a disable PIN. Between bindToModel and unbindFromModel, the
 * model reports pre-auth events to this controller.
 */
package com.lannelor.activity.ibkey.debitcard;

import AlvoVik.PaymentType;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.debitcard.CardItem;
import com.lannelor.ibkey.model.debitcard.HowMuchCanISpendAction;
import com.lannelor.ibkey.model.debitcard.IbKeyBaseCardModel;
import com.lannelor.ibkey.model.debitcard.IbKeyCardPushModel;
import com.lannelor.ibkey.model.debitcard.Payment;
import com.lannelor.shared.i18n.L;

import java.text.SimpleDateFormat;
import java.util.Date;

import utils.TimeUtilities;

public class IbKeyCardPushPreAuthController
		extends IbKeyBaseCardController<IbKeyCardPushModel,
										IbKeyCardPushPreAuthHostFragment>
	implements IbKeyCardPushPreAuthFragment.OnIbKeyCardPushPreAuthFragmentListener {

	@Override public String transactionIdPrefix() {
		return IbKeyCardPushModel.TYPE;
	}

	/**
	 * The model is looked up in the main model by the current transaction id, so it matches the
	 * transaction this controller was created for.
	 */
	@Override public IbKeyCardPushModel getValidModel() {
		return getMainModel().getCardPushPreAuthModel(transactionId());
	}

	@Override public void bindToModel() {
		getModel().setCardPreAuthListener(this);
	}

	/**
	 * Clearing the listener means the model keeps no reference to this controller after unbinding.
	 */
	@Override public void unbindFromModel() {
		getModel().setCardPreAuthListener(null);
	}

	/**
	 * The time is absolute epoch milliseconds, so the current time is subtracted to get the time
	 * left; a value 90 minutes ahead passes 5,400,000 ms to createPeriod.
	 */
	@Override public String getPreAuthSuccessMessage(long time) {
		// prefer a relative period; fall back to the absolute date
		String period = TimeUtilities.createPeriod(time - System.currentTimeMillis());
		if (period != null) {
			return L.getString(R.string.IBKEY_DEBITCARD_RUN_CARD_AGAIN_PERIOD, period);
		}
		// The no-argument SimpleDateFormat uses the default locale's date and time pattern.
		return L.getString(R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE,
				new SimpleDateFormat().format(new Date(time)));
	}

	/**
	 * These keys tie createBundle, which writes the arguments, to the constructor, which reads
	 * them back through getArguments.
	 */
	private static final String RPM = "IbKeyCardPushPreAuthController.rpm";
	private static final String PAYMENT = "IbKeyCardPushPreAuthController.payment";

	/**
	 * Every payment built here is typed IN_PERSON, and the amount string is stored as given
	 * through amountOrRange.
	 */
	public static Bundle createBundle(String rpm, String merchant, String amount, String currency) {
		Bundle bundle = new Bundle();
		bundle.putString(RPM, rpm);
		Payment payment = new Payment(PaymentType.IN_PERSON);
		payment.merchant(merchant);
		payment.currency(currency);
		payment.amountOrRange(amount);
		bundle.putParcelable(PAYMENT, payment);
		return bundle;
	}

	/**
	 * A null savedInstanceState marks a first creation. After a restore, the fragment manager has
	 * already recreated the fragment, but the fragment's listener is a plain field that is not
	 * saved, so it must be set again.
	 */
	public IbKeyCardPushPreAuthController(
		Bundle savedInstanceState,
		IbKeyHostFragment hostFragment,
		int containerId,
		Bundle bundle) {
		super(savedInstanceState, hostFragment, containerId, bundle);
		FragmentManager manager = getFragmentManager();
		if (savedInstanceState == null) {
			CardItem cardItem = new CardItem(getArguments().getString(RPM), false);
			setSelectedCard(cardItem);
			setPayment(getArguments().getParcelable(PAYMENT));
			IbKeyCardPushPreAuthFragment fragment = IbKeyCardPushPreAuthFragment.createFragment(cardItem.getMaskedPrn(), getPayment());
			// set listener
			fragment.setOnIbKeyCardPushPreAuthFragmentListener(this);
			// This tag must match the findFragmentByTag lookup in the restore branch, or the
			// restored fragment would get no listener.
			manager.beginTransaction()
				.add(containerId, fragment, "PushPreauthTag")
				.commit();
		} else {
			// restored from saved state - no transaction will be performed
			IbKeyCardPushPreAuthFragment fragment = (IbKeyCardPushPreAuthFragment)manager.findFragmentByTag("PushPreauthTag");
			// add only listener
			if (fragment != null) {
				fragment.setOnIbKeyCardPushPreAuthFragmentListener(this);
			}
		}
	}

	@Override public int getPreAuthSuccessTitle() {
		return R.string.IBKEY_DEBITCARD_AUTHORIZATION_SUCCESSFUL;
	}

	/**
	 * The base handler goes first. Only if it leaves the press unhandled does the visible alert
	 * decide. For ids 11 and 12 (12 is the success alert from onCardDisabled), the activity
	 * finishes and going back is suppressed. Any other id lets the back press go through.
	 */
	@Override public BackPressedResult onBackPressed() {
		BackPressedResult result = super.onBackPressed();
		if (!result.m_handled) {
			switch (getVisibleAlertFragmentId()) {
				case 11:
				case 12:
					getHostFragment().requireActivity().finish();
					result = BackPressedResult.HANDLED_AND_NOTBACK;
					break;
				default:
					result = BackPressedResult.NOTHANDLED_AND_BACK;
					break;
			}
		}
		return result;
	}


	@Override public void onHowMuchCanISpendResult(HowMuchCanISpendAction.HowMuchCanISpendResult result) {
		// not used
	}

	/**
	 * Alert id 8 is matched in onNegativeButtonClicked, which finishes the activity for it.
	 */
	@Override public void onDenyClicked() {
		navigateToAlertFragment(8,
			L.getString(R.string.IBKEY_DEBITCARD_TRANSACTION_DENIED),
			L.getString(R.string.IBKEY_DEBITCARD_TRANSACTION_DENIED_MSG),
			IbKeyAlertFragment.warningImage(),0, R.string.BACK);
	}
	/**
	 * Authorizing is not done here directly; it first goes through the base requestPin prompt.
	 */
	@Override public void onAuthorizeClicked() {
		requestPin(
				1, true,
				R.string.AUTHORIZE_TRANSACTION,
				R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT,
				R.string.IBKEY_DEBITCARD_AUTHORIZE,
				true, null);
	}

	@Override public void onDisableCardClicked() {
		// The guard stops repeated taps on the link from stacking a second confirmation dialog.
		if (!isAlertShown()) {
			showAlert(L.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD_),
					L.getString(R.string.IBKEY_DEBITCARD_DISABLING_CARD_WILL_DENY),
					L.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD),
					L.getString(R.string.CANCEL));
		}
	}

	/**
	 * The alert id is not checked, so every dialog routed here gets the same button handling. Only
	 * the positive button moves on, to a disable PIN request. Negative does nothing more, and any
	 * other button is only logged.
	 */
	@Override public void onClick(int alertId, DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			case DialogInterface.BUTTON_POSITIVE:
				requestDisableCardPin(true);
				break;
			default:
				LOG.err("non supported: " + which);
				break;
		}
	}

	@Override public void onNegativeButtonClicked(int alertId) {
		if (alertId == 8) {
			getHostFragment().requireActivity().finish();
		} else {
			super.onNegativeButtonClicked(alertId);
		}
	}

	/**
	 * The success alert uses id 12, which onBackPressed treats as a point where the activity
	 * finishes.
	 */
	@Override public void onCardDisabled(int pinmode) {
		navigateToAlertFragment(12,
			L.getString(R.string.IBKEY_DEBITCARD_DISABLE_SUCCESS), null,
			IbKeyAlertFragment.successImage(getHostFragment().requireContext()),
			R.string.DONE, 0);
	}

	/**
	 * The controller acts as its own model callback.
	 */
	@Override public IbKeyBaseCardModel.IIbKeyBaseCardModelCallback getModelCallback() {
		return this;
	}
}
