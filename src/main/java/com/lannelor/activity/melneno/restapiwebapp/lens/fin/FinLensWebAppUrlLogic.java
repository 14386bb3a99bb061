/*
 * URL logic for the fin lens web app.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.fin;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.lens.LensWebAppUrlLogic;
import com.lannelor.shared.web.RestWebAppDataHolder;

import melneno.RestWebAppType;

public class FinLensWebAppUrlLogic extends LensWebAppUrlLogic {

	public FinLensWebAppUrlLogic(RestWebAppUrlLogic.IRestWebappProvider restWebappProvider, RestWebAppDataHolder initData) {
		// Uses the fin lens type with the boolean flag off, where the impact lens passes true;
		// initData is dereferenced, so it must not be null.
		super(restWebappProvider, RestWebAppType.FIN_LENS, false, initData.valueForAllAccounts("unsupported"));
	}
}
