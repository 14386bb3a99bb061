/*
 * Bottom-sheet dialog that inflates the third-party layout and reports taps on its action button
 * to a listener set through the setter. The listener is read at click time, so it can be set or
 * replaced after the view exists. With no listener, a tap does nothing.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;

public class IbKeyDdThirdpartyFragment extends TwsBottomSheetDialogFragment {

	////////////////////////////////////////////////////////////////////////
	// types
	
	public interface OnIbKeyDdThirdpartyFragmentListener {
		void onActionButtonClicked(IbKeyDdThirdpartyFragment fragment);
	}
	
	////////////////////////////////////////////////////////////////////////
	// members
	
	private OnIbKeyDdThirdpartyFragmentListener m_listener;

	////////////////////////////////////////////////////////////////////////
	// methods

	@Override
	public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// inflate the layout for this dialogue frame
		final View view = inflater.inflate(R.layout.ibkey_directdebit_thirdparty_dialog, container, false);

		final View actionButton = view.findViewById(R.id.actionButton);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The fragment itself is passed, letting the receiver identify and act on this
				// dialog.
				if(m_listener != null) m_listener.onActionButtonClicked(IbKeyDdThirdpartyFragment.this);
			}
		});

		return view;
	}
	
	public void setOnIbKeyDdThirdpartyFragmentListener(final OnIbKeyDdThirdpartyFragmentListener listener) {
		m_listener = listener;
	}
}
