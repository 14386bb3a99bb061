/*
 * URL logic for the impact lens web app, which turns on the show-fin-lens and user-state
 * additions.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.impact;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.lens.LensWebAppUrlLogic;
import com.lannelor.shared.web.RestWebAppDataHolder;

import melneno.RestWebAppType;
import melneno.WebDrivenUrlHolder;

public class ImpLensWebAppUrlLogic extends LensWebAppUrlLogic {

	public ImpLensWebAppUrlLogic(RestWebAppUrlLogic.IRestWebappProvider restWebappProvider, RestWebAppDataHolder initData) {
		// Same shape as the fin lens logic but with the impact lens type and the flag set to true;
		// initData must not be null.
		super(restWebappProvider, RestWebAppType.IMPACT_LENS, true, initData.valueForAllAccounts("unsupported"));
	}

	@Override
	public WebDrivenUrlHolder createWebDrivenUrlHolder(boolean forWebView) {
		// The forWebView argument is ignored and true is always passed, so every holder is built
		// as if for a web view.
		return super.createWebDrivenUrlHolder(true);
	}

	@Override
	public boolean addShowFinLens() {
		return true;
	}

	@Override
	public boolean addUserState() {
		return true;
	}

}
