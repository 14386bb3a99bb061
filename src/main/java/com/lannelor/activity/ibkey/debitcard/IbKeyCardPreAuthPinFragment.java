/*
 * Shows the authorize screen for a pre-authorization: a message, an optional merchant name and the
 * amount, on top of IbKeyBasePinFragment, which receives its layout and action button id from
 * getFragmentResId and getActionButtonId. Every factory overload ends in the four-argument
 * createFragment; the overloads without a page id use 0, and every overload except that one uses
 * the pre-authorization amount message.
 */
package com.lannelor.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;

public class IbKeyCardPreAuthPinFragment extends IbKeyBasePinFragment {

	private static final String MESSAGE = "message";
	private static final String MERCHANT = "merchant";
	private static final String AMOUNT = "amount";

	//region Public static factory methods
	//========================================
	public static IbKeyCardPreAuthPinFragment createFragment(String amount) {
		return createFragment(amount, null);
	}

	public static IbKeyCardPreAuthPinFragment createFragment(final String amount, final String merchant) {
		return createFragment(0, R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, amount, merchant);
	}

	public static IbKeyCardPreAuthPinFragment createFragment(final int pageId, final String amount) {
		return createFragment(pageId, R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, amount, null);
	}

	public static IbKeyCardPreAuthPinFragment createFragment(final int pageId, final int messageTextResId, final String amount, final String merchant) {
		IbKeyCardPreAuthPinFragment fragment = new IbKeyCardPreAuthPinFragment();
		Bundle arguments = IbKeyBaseFragment.createBundle(pageId);
		arguments.putInt(MESSAGE, messageTextResId);
		arguments.putString(AMOUNT, amount);
		// The merchant key is written only for a non-null merchant, so onCreateViewGuarded reads
		// null and hides the merchant row.
		if (merchant != null) {
			arguments.putString(MERCHANT, merchant);
		}
		fragment.setArguments(arguments);
		return fragment;
	}
	//endregion

	@Override
	public int getFragmentResId() {
		return R.layout.ibkey_card_preauth_pin_fragment;
	}

	@Override
	public int getActionButtonId() {
		return R.id.authorizeButton;
	}

	@Override
	public void onCreateViewGuardedInt(final View view) {
		TextView messageTextView = (TextView)view.findViewById(R.id.messageTextView);
		TextView merchantTextView = (TextView)view.findViewById(R.id.merchantTextView);
		TextView amountTextView = (TextView)view.findViewById(R.id.amountTextView);

		Bundle arguments = getArguments();

		// MESSAGE holds a string resource id, so setText(int) looks up the text rather than
		// showing the number.
		messageTextView.setText(getArguments().getInt(MESSAGE));

		String merchant = arguments.getString(MERCHANT);
		if (merchant != null) {
			merchantTextView.setText(merchant);
		}
		else {
			merchantTextView.setVisibility(View.GONE);
		}

		// getString with a default returns "" whether the key is missing or holds null, so a null
		// amount shows as empty text.
		amountTextView.setText(arguments.getString(AMOUNT, ""));
	}
}
