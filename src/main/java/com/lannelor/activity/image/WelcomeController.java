/*
 * Turns the welcome screen's button callbacks into navigation: logging in, signing up, opening a
 * contact or "why" page, or starting a demo login. It registers itself as the WelcomeFragment's
 * listener in initFragment. createButtonFlags chooses the visible buttons from the CN-build and
 * white-label switches, and createBundle packs them as fragment arguments. Model binding does
 * nothing, and the constructor re-initialises the model only when there is no restored state. A
 * sign-up started for result that comes back cancelled leads to the login activity.
 */
package com.lannelor.activity.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import build.BuildId;

import com.lannelor.activity.config.LoginOptionsActivity;
import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.IbKeySingleFragmentController;
import com.lannelor.activity.signup.TwsSignUpActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.login.DemoLoginLogic;
import com.lannelor.shared.activity.login.LoginActLogic;
import com.lannelor.shared.app.Analytics;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.MiscUrlStorage;
import com.lannelor.shared.ui.component.BrowserNavigationHelper;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.LinksUtils;
import com.lannelor.shared.welcome.signup.OnWelcomeFragmentListener;
import com.connection.util.BaseUtils;
import com.ib.ibkey.model.WelcomeModel;

import control.AllowedFeatures;
import control.Control;

import utils.TimedCounter;

public class WelcomeController extends IbKeySingleFragmentController implements OnWelcomeFragmentListener, DemoLoginLogic.UIProvider
{
	public static boolean	shouldShowWelcome() {return true;}

	@Override public void initFragment(Fragment f, Bundle savedInstanceState) {initFragment((WelcomeFragment)f, savedInstanceState);}
	@Override public String	transactionIdPrefix()                         {return WelcomeModel.TYPE;}
	@Override public WelcomeModel	getValidModel()                         {return getMainModel().getWelcomeModel(transactionId());}

	public	static Bundle createBundle()	{return WelcomeFragment.createBundle(createButtonFlags());}

	/**
	 * Sets at most IB_KEY, SIGN_UP, CONTACT_US and WHY_IB; TRADE and TRY_DEMO are never set here.
	 * Example: non-CN, not white-labeled, sign-up allowed, contact not allowed, empty custom URL
	 * gives IB_KEY|SIGN_UP|WHY_IB = 0x01|0x02|0x20 = 0x23.
	 */
	public static int createButtonFlags()
	{
		boolean cn=AllowedFeatures.cnBuild();
		boolean wl=Control.whiteLabeled();
		int flags=LoginActLogic.allowSignUp(cn, wl)?WelcomeFragment.IB_KEY|WelcomeFragment.SIGN_UP:WelcomeFragment.IB_KEY;
		if (LoginActLogic.allowContactUs(cn, wl))					             flags |= WelcomeFragment.CONTACT_US;
		// A non-empty custom contact URL resource adds CONTACT_US even when allowContactUs
		// returned false.
		if (BaseUtils.isNotEmpty(customWelcomeContactUsURL()))		 flags |= WelcomeFragment.CONTACT_US;
		if (wl) MiscUrlStorage.isWhiteLabeledDemoAllowed();
		// WHY_IB needs a non-CN build, and a white-labeled build must also have a non-null
		// WHY_URL.
		if (!cn && (!wl || BaseUtils.isNotNull(BuildId.WHY_URL)))      flags |= WelcomeFragment.WHY_IB;
		return flags;
	}

	public WelcomeController(Bundle restoredState, IbKeyHostFragment host, int buttonFlags, Bundle hostArguments)
	{
		super(restoredState, host, buttonFlags, hostArguments);
		// Runs only for a fresh controller; the predicate passed in returns true for every model.
		if (restoredState==null) setModel(reInitModelIfNeeded(getModel(), model->Boolean.TRUE));
	}

	@Override public void bindToModel()		{}
	@Override public void	unbindFromModel()	{}

	@Override public WelcomeFragment createFragment()	{return new WelcomeFragment();}

	public void initFragment(WelcomeFragment f, Bundle savedInstanceState)
	{
		f.setOnWelcomeFragmentListener(this);
	}

	/**
	 * Dialogs go through the activity's showDialog and so reach WelcomeActivity.onCreateDialog.
	 */
	@Override public boolean	showDialog(int id, Bundle args)       {return getHostFragment().requireActivity().showDialog(id, args);}
	@Override public void	showToast(int msgId, int len)  {Toast.makeText(getHostFragment().requireContext(), msgId, len).show();}

	@Override public IbKeyFragmentController.BackPressedResult onBackPressed()
	{
		// The fragment is told first so it can release its entry-point controller; the base class
		// still decides the result.
		WelcomeFragment f=(WelcomeFragment)getFragment(); if (f!=null) f.onBackPressed(); return super.onBackPressed();
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the for-result start in openSignUp(type); a cancelled sign-up sends the user to
		// the login screen instead.
		if (requestCode==ActivityRequestCodes.REQUEST_SIGNUP && resultCode== Activity.RESULT_CANCELED) BaseStartupActivity.startLoginActivity(getHostFragment().requireActivity(), true);
	}

	/**
	 * Created lazily on the first logo tap and then reused, so taps accumulate in one counter.
	 */
	public TimedCounter m_fifthClickCounter;

	// five taps on the logo within the time window open the login options
	@Override public void onCompanyLogoClicked()
	{
		if (m_fifthClickCounter==null)
			m_fifthClickCounter=new TimedCounter(5, ()->getHostFragment().startActivity(new Intent(getHostFragment().requireContext(), LoginOptionsActivity.class)), 2000);
		m_fifthClickCounter.increment();
	}

	/**
	 * Marks the welcome screen as seen before starting the login activity.
	 */
	@Override public void onTradeClicked()        {LOG.debug("Welcome screen: Trade pressed"); Config.INSTANCE.welcomeSecreen(true); BaseStartupActivity.startLoginActivity(getHostFragment().requireActivity(), true);}

	@Override public void onSignUpClicked(LinksUtils.TwsSignupType type)        {openSignUp(type);}

	/**
	 * Starts sign-up from any activity without a result, so a cancellation is not observed here.
	 * Both variants open BuildId.SIGNUP_URL when white-labeled and log the event tagged WL or IB.
	 */
	public static void openSignUp(Activity caller, LinksUtils.TwsSignupType type)
	{
		if (Control.whiteLabeled()) BaseClient.instance().openUrl(BuildId.SIGNUP_URL); else TwsSignUpActivity.startSignUp(caller, type);
		Analytics.logEvent(Analytics.Event.SIGN_UP, Control.whiteLabeled()?"WL":"IB");
	}

	/**
	 * Starts sign-up for result from the host fragment with REQUEST_SIGNUP, so onActivityResult
	 * can react to a cancellation.
	 */
	public final void openSignUp(LinksUtils.TwsSignupType type)
	{
		if (Control.whiteLabeled()) BaseClient.instance().openUrl(BuildId.SIGNUP_URL); else TwsSignUpActivity.startSignUpForResult(getHostFragment(), type, ActivityRequestCodes.REQUEST_SIGNUP);
		Analytics.logEvent(Analytics.Event.SIGN_UP, Control.whiteLabeled()?"WL":"IB");
	}

	public static String customWelcomeContactUsURL() {return L.getString(R.string.welcome_contact_us_url);}

	@Override public void onContactUsClicked()
	{
		// When the custom contact URL resource is empty, a built-in help page opens instead.
		String url=customWelcomeContactUsURL(); BrowserNavigationHelper.openURL(getHostFragment().requireContext(), !BaseUtils.isNotEmpty(url) ? "ibkey://auto_help.html" : url);
	}

	/**
	 * Passing this as the UI provider makes the demo login show its dialogs and toasts through
	 * showDialog and showToast.
	 */
	@Override public void onTryDemoClicked()        {LOG.debug("Welcome screen: \"Try Demo\" pressed"); DemoLoginLogic.startDemoLogin(null, this);}
	@Override public void onWhyClicked()            {if (Control.whiteLabeled()) BaseClient.instance().openUrl(BuildId.WHY_URL); else LinksUtils.openWhyIBUrl();}
}
