/*
 * Shows the enable-user instructions screen. Its text and button labels arrive as string resource
 * ids in the arguments bundle made by createBundle, and its two buttons pass clicks to a listener
 * set by the owner. A secondary action id of 0 hides the second button, so the three-argument
 * createBundle yields a single-button screen.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;

public class IbKeyEnableUserInfoFragment extends IbKeyBaseFragment
{

	/**
	 * Argument keys shared by createBundle and onCreateViewGuarded.
	 */
	private static final String PRIMARY_INFO   = "com.lannelor.activity.ibkey.enableuser.PrimaryInfo";
	private static final String PRIMARY_ACTION = "com.lannelor.activity.ibkey.enableuser.PrimaryAction";
	private static final String SECONDARY_ACTION = "com.lannelor.activity.ibkey.enableuser.SecondaryAction";

	/**
	 * Callbacks for the info screen's action buttons.
	 */
	public interface OnIbKeyEnableUserInfoFragmentListener
	{
		void onPrimaryActionClicked();
		void onSecondaryActionClicked();
	}

	/**
	 * Not kept in arguments, so it is null after recreation until the owner sets it again; clicks
	 * made while it is null are ignored.
	 */
	private OnIbKeyEnableUserInfoFragmentListener   m_listener;

	public IbKeyEnableUserInfoFragment()
	{
		super();
	}

	public static Bundle createBundle(
			int title, int primaryInfo,
			int primaryAction)
	{
		// Passes 0 as the secondary action, which hides the second button.
		return createBundle(title, primaryInfo, primaryAction, 0);
	}

	public static Bundle createBundle(
			int title, int primaryInfo,
			int primaryAction, int secondaryAction)
	{
		Bundle args = IbKeyBaseFragment.createBundle(title);
		args.putInt(PRIMARY_INFO, primaryInfo);
		args.putInt(PRIMARY_ACTION, primaryAction);
		args.putInt(SECONDARY_ACTION, secondaryAction);
		return args;
	}

	/***********************************
	 * Base fragment
	 ***********************************/

	@Override
	public int getLinkColorAttr()
	{
		Activity activity = getActivity();
		// Streamline mode colours links with the primary text attribute; otherwise the base colour
		// is kept.
		return IbKeyEnableUserActivity.isStreamlineMode(activity) ?
				R.attr.primary_text :
				super.getLinkColorAttr();
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{
		super.onCreateGuarded(savedInstanceState);
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.ibkey_enable_user_info_fragment, container, false);

		TextView primaryInfoTV = rootView.findViewById(R.id.info_text_1);
		// A missing key falls back to 0.
		preprocessHtmlAndSetText(primaryInfoTV, getArguments().getInt(PRIMARY_INFO, 0));

		TextView primaryButton = rootView.findViewById(R.id.primaryButton);
		primaryButton.setText(getArguments().getInt(PRIMARY_ACTION, 0));
		primaryButton.setOnClickListener(v ->
		{
			if (m_listener != null)
			{
				m_listener.onPrimaryActionClicked();
			}
		});

		TextView secondaryButton = rootView.findViewById(R.id.secondaryButton);
		final int secondaryAction = getArguments().getInt(SECONDARY_ACTION, 0);
		// GONE rather than INVISIBLE, so the hidden button takes no layout space.
		if (secondaryAction == 0)
		{
			secondaryButton.setVisibility(View.GONE);
		}
		else
		{
			secondaryButton.setText(secondaryAction);
			secondaryButton.setOnClickListener(v ->
			{
				if (m_listener != null)
				{
					m_listener.onSecondaryActionClicked();
				}
			});
		}
		return rootView;
	}

	/***********************************
	 * Management of listeners
	 **********************************/

	public void setOnIbKeyEnableUserInfoFragmentListener(
			OnIbKeyEnableUserInfoFragmentListener listener)
	{
		m_listener = listener;
	}
}
