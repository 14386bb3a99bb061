/*
 * Hosts the welcome screen as a transparent, fullscreen activity whose content is a
 * WelcomeHostFragment built from the bundle carried in its start intent. createStartIntent packs
 * the fragment arguments and a destroy-on-back flag, onCreateGuarded reads that flag, and
 * onBackPressed uses it to choose between destroying the app and recording
 * Config.welcomeSecreen(true). Dialog creation goes first to the host fragment, then to a signup
 * bottom sheet found by tag, and finally to the superclass. configItemsList builds the
 * options-menu entries, and the language entry keeps its dialog so onDestroyGuarded can dismiss
 * it.
 */
package com.lannelor.activity.image;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.ibkey.IbKeyActivity;
import com.lannelor.activity.ibkey.challenge.IbKeyHelpActivity;
import com.lannelor.activity.login.IbKeyEntryPointController;
import com.lannelor.activity.promotion.PromotionBottomSheetDialogFragment;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.AutoLogoutMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.welcome.signup.TwsSignupBottomSheetDialogFragment;
import com.lannelor.util.RootActivityDescription;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends IbKeyActivity<WelcomeHostFragment>
{
	/**
	 * Intent extra keys: ARGUMENTS holds the host fragment's argument bundle and DESTROY_ON_BACK
	 * holds the back-press behaviour flag.
	 */
	private static final String
		ARGUMENTS="com.lannelor.activity.image.Arguments",
		DESTROY_ON_BACK="com.lannelor.activity.image.DestroyOnBack";

	/**
	 * Read from the intent in onCreateGuarded, with false when the extra is absent.
	 */
	private boolean m_destroyOnBack;
	/**
	 * Set only when the Language menu action runs. It is kept so the dialog can be dismissed and
	 * released when the activity is destroyed.
	 */
	private LanguageManager.SelectLanguageDialog m_langDialog;

	/**
	 * The button flags are computed by WelcomeHostFragment.createBundle at the moment the intent
	 * is built, not when the activity is later created.
	 */
	public static Intent createStartIntent(Context context, boolean destroyOnBack)
	{
		Intent intent=new Intent(context, WelcomeActivity.class);
		intent.putExtra(ARGUMENTS, WelcomeHostFragment.createBundle());
		intent.putExtra(DESTROY_ON_BACK, destroyOnBack);
		return intent;
	}

	public static boolean	shouldShowWelcome()					                                     {return WelcomeController.shouldShowWelcome();}
	public static void		startWelcomeActivity(Context c, boolean destroyOnBack)	{c.startActivity(createStartIntent(c, destroyOnBack));}

	@Override public void	setTheme(int resid)				                                         {super.setTheme(resid);}
	@Override public boolean	supportsBottomSheetConfigMenu()		                               {return false;}
	/**
	 * The fragment's arguments come from the intent extra, so its controller sees the button flags
	 * chosen in createStartIntent. Without that extra, getBundleExtra returns null.
	 */
	@Override public WelcomeHostFragment createHostFragment()	                             {WelcomeHostFragment f=new WelcomeHostFragment(); f.setArguments(getIntent().getBundleExtra(ARGUMENTS)); return f;}
	@Override public boolean	isTransparent()					                                         {return true;}
	@Override public void	lockPortraitIfPhone()			                                       {}
	@Override public void	setupBackPressed()				                                       {}
	@Override public boolean	bindToLoginSubscription()		                                 	 {return true;}
	@Override public int		getThemeId()					                                     	   {return R.style.Theme_IBKR_Login;}

	@Override public void onCreateGuarded(Bundle savedInstanceState)
	{
		// The flag is read before super.onCreateGuarded, so it is already set for anything the
		// base creation triggers.
		m_destroyOnBack=getIntent().getBooleanExtra(DESTROY_ON_BACK, false);

		setFullscreen();
		setWindowBackground(R.drawable.login_welcome_screen);
		tintStatusBar(BaseUIUtil.getColorFromTheme(this, R.attr.colorPrimaryDark), false);
		super.onCreateGuarded(savedInstanceState);
		// After base creation, the stored root-activity description and the auto-logout state are
		// both cleared.
		RootActivityDescription.clearRootActivity();
		AutoLogoutMgr.clearState();
	}

	@Override public void onBackPressed()
	{
		// The superclass handles the back press first. With destroyOnBack set, the whole app is
		// destroyed; otherwise the welcome screen is recorded as seen.
		super.onBackPressed(); if (m_destroyOnBack) {service().destroyApp(true);} else {Config.INSTANCE.welcomeSecreen(true);}
	}

	@Override public void onDestroyGuarded()
	{
		// Dismissing here keeps the language dialog from outliving the activity, and nulling drops
		// the reference.
		super.onDestroyGuarded(); if (m_langDialog!=null) {m_langDialog.dismiss(); m_langDialog=null;}
	}

	@Override public Dialog onCreateDialog(int id, Bundle args)
	{
		// The host fragment (DemoLoginLogic) gets the first chance; a null result means it does
		// not handle this id.
		Dialog d=getHostFragment().onCreateDialog(id,args,this); if (d!=null) return d;
		switch(id)
		{
			case 213:
				Fragment f=getSupportFragmentManager().findFragmentByTag("TwsSignupBottomSheetDialogFragment");
				// Only a signup sheet currently registered under that tag can supply this dialog.
				// If there is none, or it returns null, control falls through to the superclass.
				if (f!=null && (d=((TwsSignupBottomSheetDialogFragment)f).onCreateDialog(id))!=null) return d;
		}

		return super.onCreateDialog(id, args);
	}

	/**
	 * The superclass prepares the dialog first, then the host fragment does.
	 */
	@Override public void onPrepareDialog(int id, Dialog d, Bundle args)					  {super.onPrepareDialog(id,d,args); getHostFragment().onPrepareDialog(id,d,args);}

	/**
	 * Registers this activity with the stack collapser as a side effect before deciding. The
	 * screen may show only after a correct startup and while the collapse-all simulation is off.
	 */
	@Override public boolean	allowedToShow()			{ActivityStackCollapser.instance().collapsingToActivity(this); return TwsApp.correctStartUp() && !BaseUIUtil.s_simulateCollapseAll;}
	@Override public void	processNotLoggedInStartupMode(AppStartupParamsMgr.StartupMode mode)	{mode.proceedInMode(this, callbackForNonLoginStartupMode());}

	/**
	 * Only in PROMOTION_NOTIFICATION mode is there a callback, which shows the promotion bottom
	 * sheet; every other mode gets null.
	 */
	private Runnable callbackForNonLoginStartupMode()
	{
		return AppStartupParamsMgr.currentMode()==AppStartupParamsMgr.StartupMode.PROMOTION_NOTIFICATION?()->PromotionBottomSheetDialogFragment.show(getSupportFragmentManager()):null;
	}

	@Override public List<PageConfigContext> configItemsList()
	{
		final List<PageConfigContext> list=new ArrayList<>();
		list.add(new PageConfigContext(L.getString(R.string.IBKEY_HELP),						PageConfigContext.PageConfigType.ACTION, ()->startActivity(new Intent(this, IbKeyHelpActivity.class)), null, null));
		// The shown dialog is stored so onDestroyGuarded can dismiss it.
		list.add(new PageConfigContext(L.getString(R.string.LANGUAGE),							PageConfigContext.PageConfigType.ACTION, ()->m_langDialog=LanguageManager.showLanguageDialog(this), null, "Language"));
		// The debug menu entry is added only when the controller returns one.
		PageConfigContext menu=IbKeyEntryPointController.createIbKeyDebugMenu(this); if (menu!=null) list.add(menu);
		list.add(new PageConfigContext(L.getString(R.string.REPORT_PROBLEM),					PageConfigContext.PageConfigType.ACTION, ()->Uploader.uploadLog(this, false, Uploader.LogType.USER), null, "UploadDiagnostics"));

		// Contact Us is listed for non-white-labeled builds unless it is a CN build with a
		// logged-in user; for example, a CN build while logged in omits it. At click time the host
		// fragment and controller are null-checked, so a click with either missing does nothing.
		if (!Control.whiteLabeled() && (!AllowedFeatures.cnBuild() || !Control.instance().isLoggedIn()))
			list.add(new PageConfigContext(L.getString(R.string.CONTACT_US), PageConfigContext.PageConfigType.ACTION, ()->{WelcomeController c=getHostFragment()!=null?getHostFragment().controller():null; if (c!=null) c.onContactUsClicked();}, null, null));

		return list;
	}
}
