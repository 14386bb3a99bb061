package com.lannelor.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.debitcard.CardItem;
import com.lannelor.ibkey.model.debitcard.HowMuchCanISpendAction;

/**
 * One debit card: its image, the pre-authorization button, the disable switch and the "how much
 * can I spend" panel. The switch shows the card's disabled state; a flip is only a request, so
 * setCard puts it back until the controller confirms.
 */
public class IbKeyCardPreAuthCardFragment extends IbKeyBaseFragment {

	public interface OnIbKeyCardPreAuthCardFragmentListener {
		void onPreAuthClicked();

		/**
		 * Receives the new state of the disable switch: true asks to disable the card.
		 */
		void onDisableCardClicked(boolean disable);

		void onHowMuchCanISpendClicked();
	}

	private static final String CARD_IMAGE_NAME = "IbKeyCardPreAuthCardFragment.cardImageName";

	private OnIbKeyCardPreAuthCardFragmentListener m_listener;
	private BitmapFragment m_bitmapFragment;
	private CardItem m_card;
	private ImageView m_cardImage;
	private TextView m_prnText;
	private View m_preAuthButton;
	private SwitchCompat m_disableSwitch;
	private HowMuchCanISpendAdapter m_hmcisAdapter;
	// The last amount outlives the view, so a recreated view shows it again.
	private String m_lastAmount;
	private long m_lastTimestamp = -1;

	private final CompoundButton.OnCheckedChangeListener m_disableListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (m_listener != null) {
				m_listener.onDisableCardClicked(isChecked);
			}
		}
	};

	public static IbKeyCardPreAuthCardFragment createFragment() {
		return createFragment(null);
	}

	/**
	 * The image name is the transition name of the list's card image, for the shared element move.
	 */
	public static IbKeyCardPreAuthCardFragment createFragment(String cardImageName) {
		IbKeyCardPreAuthCardFragment fragment = new IbKeyCardPreAuthCardFragment();
		Bundle arguments = new Bundle();
		arguments.putString(CARD_IMAGE_NAME, cardImageName);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ibkey_card_preauth_card_fragment, container, false);
		m_cardImage = view.findViewById(R.id.cardImageView);
		ViewCompat.setTransitionName(m_cardImage, getArguments().getString(CARD_IMAGE_NAME));
		m_prnText = view.findViewById(R.id.prnTextView);
		m_preAuthButton = view.findViewById(R.id.preAuthButton);
		m_preAuthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_listener != null) {
					m_listener.onPreAuthClicked();
				}
			}
		});
		m_disableSwitch = view.findViewById(R.id.disableCardSwitch);
		m_hmcisAdapter = new HowMuchCanISpendAdapter(view, m_lastAmount, m_lastTimestamp, new HowMuchCanISpendAdapter.OnHowMuchCanISpendAdapterListener() {
			@Override
			public void onCheckClicked() {
				if (m_listener != null) {
					m_listener.onHowMuchCanISpendClicked();
				}
			}
		});
		showCard();
		return view;
	}

	@Override
	public void onDestroyViewGuarded() {
		m_lastAmount = m_hmcisAdapter.lastAmount();
		m_lastTimestamp = m_hmcisAdapter.lastTimestamp();
		m_hmcisAdapter.destroy();
		m_hmcisAdapter = null;
		m_disableSwitch = null;
		super.onDestroyViewGuarded();
	}

	@Override
	public int getTitleTextResId() {
		return R.string.DEBIT_CARDS;
	}

	public void setOnIbKeyCardPreAuthCardFragmentListener(OnIbKeyCardPreAuthCardFragmentListener listener) {
		m_listener = listener;
	}

	public void setBitmapFragment(BitmapFragment bitmapFragment) {
		m_bitmapFragment = bitmapFragment;
	}

	/**
	 * Kept for the view; once it exists the view shows the card at once.
	 */
	public void setCard(CardItem card) {
		m_card = card;
		if (m_disableSwitch != null) {
			showCard();
		}
	}

	public void onHowMuchCanISpendResult(HowMuchCanISpendAction.HowMuchCanISpendResult result) {
		if (m_hmcisAdapter != null) {
			m_hmcisAdapter.onAmountReceived(result);
		} else {
			m_lastAmount = result.getDisplayAmount();
			m_lastTimestamp = result.timestamp();
		}
	}

	private void showCard() {
		if (m_card == null) {
			return;
		}
		boolean disabled = m_card.getDisabled();
		if (m_bitmapFragment != null) {
			m_cardImage.setImageBitmap(disabled ? m_bitmapFragment.getCardDisabled() : m_bitmapFragment.getCardEnabled());
		}
		m_prnText.setText(m_card.getMaskedPrn());
		m_preAuthButton.setEnabled(!disabled);
		// The listener is off while the switch is set, so only the user's flips reach the controller.
		m_disableSwitch.setOnCheckedChangeListener(null);
		m_disableSwitch.setChecked(disabled);
		m_disableSwitch.setOnCheckedChangeListener(m_disableListener);
	}
}
