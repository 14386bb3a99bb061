/*
 * Inflates the welcome layout and shows only the buttons whose bits are set in the BUTTON_FLAGS
 * argument, forwarding every click to the OnWelcomeFragmentListener the controller assigns. The
 * bottom panel is a ViewStub inflated with a one-, two- or three-button layout, chosen by how many
 * of the contact, demo and why flags are set. When IB_KEY is set, the logo becomes clickable and
 * an IbKeyEntryPointController is created once the view exists. That controller is resumed with
 * the fragment and destroyed with the view or on back press. Each click checks the listener when
 * it happens, so a click before a listener is set does nothing.
 */
package com.lannelor.activity.image;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.activity.login.IbKeyEntryPointController;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.LinksUtils;
import com.lannelor.shared.welcome.signup.OnWelcomeFragmentListener;
import com.lannelor.shared.welcome.signup.TwsSignupBottomSheetDialogFragment;
import com.lannelor.util.UIUtil;

import control.Control;

import org.json.JSONException;

public class WelcomeFragment extends IbKeyBaseFragment
{
	private static final String BUTTON_FLAGS="WelcomeFragment.buttonFlags";

	/**
	 * Bit flags combined with OR and tested with (flags&X)>0; each button is shown only when its
	 * bit is set.
	 */
	public static final int 	IB_KEY		=0x01,
								SIGN_UP		=0x02,
								TRADE		=0x04,
								CONTACT_US	=0x08,
								TRY_DEMO	=0x10,
								WHY_IB		=0x20;

	private OnWelcomeFragmentListener m_listener;
	private IbKeyEntryPointController  m_ibKeyEntryPointController;
	
	public static Bundle createBundle(int buttonFlags) { Bundle b=new Bundle(); b.putInt(BUTTON_FLAGS, buttonFlags); return b;}

	@Override public int	getThemeOverlayId(Context context) {return 0;}

	@Override public void onCreateGuarded(Bundle savedInstanceState)	{}

	@Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final ViewGroup root=(ViewGroup)inflater.inflate(R.layout.welcome_fragment, container, false);
		boolean whiteLabeled=Control.whiteLabeled();
		// Missing arguments default to 0, which hides every optional button and removes the bottom
		// panel.
		int flags=getArguments().getInt(BUTTON_FLAGS, 0);

		View logo=UIUtil.initCompanyLogoPanel((ViewStub)root.findViewById(R.id.companyLogoStub));
		TextView companyName=(TextView)logo.findViewById(R.id.companyName);
		if (!whiteLabeled)
		{
			if (companyName!=null) companyName.setText("HandyKey");
		}
		else
		{
			// White-labeled builds show the white-labeled app name, and the motto follows a
			// resource boolean.
			if (companyName!=null) companyName.setText(Control.getWhitelabeledAppName());
			UIUtil.visibleOrGone(root.findViewById(R.id.companyMotto), getResources().getBoolean(R.bool.show_company_motto_wl));
		}
		if ((flags&IB_KEY)>0) logo.setOnClickListener((v)->{if (m_listener!=null) m_listener.onCompanyLogoClicked();});
		// The separator copies the motto's visibility, so this must run after the motto's
		// visibility has been decided.
		root.findViewById(R.id.separatorRectangle).setVisibility(root.findViewById(R.id.companyMotto).getVisibility());
	
		initBottomButtonsPanel(root, (ViewStub)root.findViewById(R.id.bottomButtonsPanel), flags);

		final View signUp=root.findViewById(R.id.signUpButton);
		if ((flags&SIGN_UP)>0) {signUp.setVisibility(View.VISIBLE); signUp.setOnClickListener((v)->{if (m_listener!=null) m_listener.onSignUpClicked(LinksUtils.TwsSignupType.Universal);});} else signUp.setVisibility(View.GONE);

		// An already-attached signup sheet receives whatever listener this fragment holds at view
		// creation.
		TwsSignupBottomSheetDialogFragment f=(TwsSignupBottomSheetDialogFragment)(getActivity().getSupportFragmentManager().findFragmentByTag("TwsSignupBottomSheetDialogFragment"));
		if (f!=null) f.signupListener(m_listener);

		View trade=root.findViewById(R.id.tradeButton);
		if ((flags&TRADE)>0) {trade.setVisibility(View.VISIBLE); trade.setOnClickListener((v)->{if (m_listener!=null) m_listener.onTradeClicked();});} else trade.setVisibility(View.GONE);

		// the toolbar's ellipsis icon opens the activity's options menu
		TwsToolbar tb=(TwsToolbar)root.findViewById(R.id.twsToolbar0);
		tb.findViewById(R.id.vertical_ellipsis_icon_id).setOnClickListener(new View.OnClickListener() 
		{
			@Override public void onClick(View v) 
			{
				Activity activity=getActivity();
				if(activity instanceof BaseActivity) 
				{
					((BaseActivity)activity).onCreateOptionsMenu(null);
				}			
			}
		});		
		
		return root;
	}

	private void initBottomButtonsPanel(final ViewGroup root, ViewStub s, int flags)
	{
		// Example: CONTACT_US|WHY_IB gives count 2, so the two-button layout is used, with contact
		// on firstButton and why on secondButton.
		int count=0; final boolean con=(flags&CONTACT_US)>0, demo=(flags&TRY_DEMO)>0, why=(flags&WHY_IB)>0;
		if (con) count++; if (demo) count++; if (why) count++;

		if (count==0)
		{
			// With no bottom buttons, the stub is removed rather than inflated.
			root.removeView(s);
			return;
		}

		int[] ids;
		switch(count)
		{
			case 1:
				s.setLayoutResource(R.layout.welcome_fragment_bottom_1btn);
				ids=new int[]{R.id.firstButton};
				break;
			case 2:
				s.setLayoutResource(R.layout.welcome_fragment_bottom_2btn);
				ids=new int[]{R.id.firstButton, R.id.secondButton};
				break;
			// count cannot exceed 3, so default covers the three-button case.
			default:
				s.setLayoutResource(R.layout.welcome_fragment_bottom_3btn);
				ids=new int[]{R.id.firstButton, R.id.secondButton, R.id.thirdIbButton};
				break;
		}
		// count is reused as the index into ids, filled in the fixed order contact, demo, why.
		count=0;
		View v=s.inflate();
		if (con)
		{
			TextView b=(TextView)v.findViewById(ids[count++]); b.setText(R.string.CONTACT_US);
			b.setOnClickListener((view)->{if (m_listener!=null) m_listener.onContactUsClicked();});
		}
		if (demo)
		{
			TextView b=(TextView)v.findViewById(ids[count++]);
			// The label depends on whether the last login was a demo login.
			b.setText(Config.INSTANCE.lastLoginIsDemo()?R.string.RETURN_TO_THE_DEMO:R.string.TRY_THE_DEMO);
			b.setOnClickListener((view)->{if (m_listener!=null) m_listener.onTryDemoClicked();});
		}
		if (why)
		{
			// No increment is needed, because why is always the last button filled.
			TextView b=(TextView)v.findViewById(ids[count]); b.setText(L.getWhiteLabeledString(R.string.WHY_INTERACTIVE_BROKERS_3, "${companyNameLocal}"));
			b.setOnClickListener((view)->{if (m_listener!=null) m_listener.onWhyClicked();});
		}
	}

	@Override public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
	{
		super.onViewCreatedGuarded(view,savedInstanceState);
		// The entry-point controller needs the child fragment manager and the holder view, so it
		// is created only after the view exists and only when IB_KEY is set.
		if ((getArguments().getInt(BUTTON_FLAGS, 0)&IB_KEY)>0) 
		  m_ibKeyEntryPointController=new IbKeyEntryPointController(savedInstanceState, requireContext(), getChildFragmentManager(), R.id.ibKeyEntryPointFragmentHolder);
	}

	@Override public void onResumeGuarded()	              {super.onResumeGuarded(); if (m_ibKeyEntryPointController!=null) m_ibKeyEntryPointController.onResume();}
	/**
	 * Released with the view and nulled, so a recreated view builds a fresh controller.
	 */
	@Override public void onDestroyViewGuarded()           {super.onDestroyViewGuarded(); if (m_ibKeyEntryPointController!=null) {m_ibKeyEntryPointController.onDestroy(); m_ibKeyEntryPointController=null;}}
	/**
	 * A back press releases the controller early; the later onDestroyViewGuarded then finds null
	 * and skips it.
	 */
	public void onBackPressed()	                              {if (m_ibKeyEntryPointController!=null) {m_ibKeyEntryPointController.onDestroy(); m_ibKeyEntryPointController=null;}}
	public void 	setOnWelcomeFragmentListener(OnWelcomeFragmentListener listener)	{m_listener=listener;}
}
