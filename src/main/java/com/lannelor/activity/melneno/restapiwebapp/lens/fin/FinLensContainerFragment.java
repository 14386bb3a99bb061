/*
 * Container fragment that creates the fin lens child web app fragment and passes it this
 * container's own arguments.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.fin;

import com.lannelor.activity.melneno.restapiwebapp.lens.LensWebAppContainerWithAccountSelector;

public final class FinLensContainerFragment extends LensWebAppContainerWithAccountSelector<FinLensWebAppFragment> {

	@Override
	public FinLensWebAppFragment createChildWebAppFragment() {
		return FinLensWebAppFragment.getFinLensFragmentInstance(getArguments());
	}

}
