/*
 * Loads the impact lens as a REST web app over SSO and serves as the base for the fin lens
 * fragment. Back presses go to the loaded web app, and a return from the lens settings screen
 * refreshes the page. Display rules in the init data from the arguments can hide the privacy
 * toggle, and privacy mode is added to the page config menu. The fragment is retained across
 * activity recreation, and its logic moves the base destroy cleanup to detach.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.impact;

import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragmentLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.WebHtmlUtil;
import com.lannelor.shared.web.BaseDisplayRule;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.lannelor.util.UIUtil;

import control.AllowedFeatures;
import control.Control;

import java.util.List;

import org.json.JSONException;

import melneno.WebAppType;

public class ImpLensWebAppFragment<Subs extends ImpLensWebAppSubscription> extends RestWebAppFragment<Subs> implements IPageConfigurable {

	/**
	 * Builds a plain impact lens fragment with the given arguments; the fin lens uses its own
	 * factory.
	 */
	public static ImpLensWebAppFragment<ImpLensWebAppSubscription> getImpDashFragmentInstance(Bundle args) {
		ImpLensWebAppFragment<ImpLensWebAppSubscription> impDashFragment = new ImpLensWebAppFragment<ImpLensWebAppSubscription>();
		impDashFragment.setArguments(args);
		return impDashFragment;
	}

	@Override
	public WebAppType webappType() {
		return WebAppType.RestApi_SSO;
	}

	@Override
	public BackPressAction backPressActionForLoadedWebApp() {
		return BackPressAction.SEND_ACTION_TO_WEB_APP;
	}

	@Override
	public String getTitle() {
		return L.getString(R.string.IMPACT_LENS);
	}

	@Override
	public boolean isPrivacyModeToggleEnabled() {
		final RestWebAppDataHolder initData = WebHtmlUtil.webAppInitDataFromBundle(getArguments());
		// A hiding display rule wins; without init data or without that rule, the parent decides.
		if (initData != null && BaseDisplayRule.mustHidePrivacyModeToggle(initData.displayRules())) {
			return false;
		}
		return super.isPrivacyModeToggleEnabled();
	}

	@Override
	public Subs newSubscriptionInstance(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder holder) {
		// This is an unchecked cast, so a subclass that narrows Subs must override this method, as
		// the fin lens fragment does.
		return (Subs) new ImpLensWebAppSubscription(key, holder, Control.instance().account());
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
		super.onCreateGuarded(savedInstanceState);
		// Retaining the instance keeps this fragment object across activity recreation, which is
		// why the fragment logic below moves its cleanup to detach.
		setRetainInstance(true);
	}

	@Override
	public void onPauseGuarded() {
		super.onPauseGuarded();
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		// The refresh message is sent only after a page has loaded, so an earlier settings result
		// is not forwarded; the parent still receives every result.
		if (requestCode == ActivityRequestCodes.LENS_SETTING && pageLoaded()) {
			sendToWebApp("{\"action\":\"refresh\"}");
		}
		super.onActivityResultGuarded(requestCode, resultCode, data);
	}

	@Override
	public BaseFragmentLogic createFragmentLogic() {
		return new BaseFragmentLogic(this) {
			@Override
			public void onDestroy() {
				// Do nothing
			}

			@Override
			public void onDetach() {
				// Runs the base destroy cleanup when the fragment detaches, because onDestroy
				// above skips it.
				super.onDestroy();
			}
		};
	}

	@Override
	public String loggerName() {
		return "ImpLensWebAppFragment";
	}

	@Override
	public boolean supportsAccountChange() {
		return true;
	}

	@Override
	public boolean configItemsPresent() {
		// The menu exists if the parent has items or if the privacy mode feature check passes with
		// true as its argument.
		return super.configItemsPresent() || AllowedFeatures.s_allowPrivacyMode.simulated(true);
	}

	@Override
	public List<PageConfigContext> configItemsList() {
		List<PageConfigContext> items = super.configItemsList();
		// Assumes the host activity is a BaseActivity; the parent's item list goes to the privacy
		// mode setup and is then returned.
		BaseActivity activity = (BaseActivity) getActivity();
		UIUtil.setupPrivacyModeMenuItem(activity, items);
		return items;
	}

	@Override
	public int getWebDrivenLayout() {
		return R.layout.scrolling_web_driven_layout;
	}

	@Override
	public boolean privacyModeSupport() {
		return true;
	}
}
