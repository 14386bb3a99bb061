/*
 * Shows a pending charge from its arguments: the amount followed by the currency, the merchant,
 * and the masked value after the PRN label. It passes deny, authorize and disable-card-link taps
 * on to a listener. createFragment supplies the arguments, and the listener is set separately
 * after creation. The click handlers call m_listener directly, so it must be set before any tap
 * can arrive, including after the fragment is recreated.
 */
package com.lannelor.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.debitcard.Payment;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.util.BaseUIUtil;

public class IbKeyCardPushPreAuthFragment extends IbKeyBaseFragment {

	private static final String PRN = "prn";
	private static final String PAYMENT = "payment";

	/**
	 * Kept only as a field, not in the arguments, so a recreated fragment has none until its owner
	 * sets it again.
	 */
	private OnIbKeyCardPushPreAuthFragmentListener m_listener;

	public static IbKeyCardPushPreAuthFragment createFragment(String maskedPrn, Payment payment) {
		IbKeyCardPushPreAuthFragment fragment = new IbKeyCardPushPreAuthFragment();
		Bundle args = new Bundle();
		args.putString(PRN, maskedPrn);
		args.putParcelable(PAYMENT, payment);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The arguments must come from createFragment; with amountOrRange "25.00" and currency "USD",
	 * the amount view shows "25.00 USD".
	 */
	@Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.ibkey_card_push_preauth_fragment, container, false);
		Bundle args = getArguments();
		String prn = args.getString(PRN);
		Payment payment = args.getParcelable(PAYMENT);
		((TextView)view.findViewById(R.id.amountTextView)).setText(payment.amountOrRange() + " " + payment.currency());
		((TextView)view.findViewById(R.id.merchantTextView)).setText(payment.merchant());
		((TextView)view.findViewById(R.id.prnTextView)).setText(L.getString(R.string.PRN) + ": " + prn);
		LinkTextView disableCardTextView = view.findViewById(R.id.disable_card);
		// The string is converted to styled text and set as SPANNABLE so that the link span exists
		// for linkClickCallback to act on.
		disableCardTextView.setText(BaseUIUtil.convertToStyledText(L.getString(R.string.DONT_RECOGNIZE_TRANSACTION)), TextView.BufferType.SPANNABLE);
		disableCardTextView.linkClickCallback(
				new Runnable() {
					@Override public void run() {
						m_listener.onDisableCardClicked();
					}
				},
			true);
		view.findViewById(R.id.denyButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				m_listener.onDenyClicked();
			}
		});
		view.findViewById(R.id.authorizeButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				m_listener.onAuthorizeClicked();
			}
		});
		return view;
	}

	@Override public int getTitleTextResId() {
		return R.string.CHARGE_ATTEMPTED;
	}

	public interface OnIbKeyCardPushPreAuthFragmentListener {
		void onDenyClicked();
		void onAuthorizeClicked();
		void onDisableCardClicked();
	}

	// setup the listener - after fragment is created
	public void setOnIbKeyCardPushPreAuthFragmentListener(OnIbKeyCardPushPreAuthFragmentListener listener) {
		m_listener = listener;
	}
}
