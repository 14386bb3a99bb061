/*
 * Container fragment for the impact lens that creates its child web app fragment from its own
 * arguments, so both see the same launch extras.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.impact;

import com.lannelor.activity.melneno.restapiwebapp.lens.LensWebAppContainerWithAccountSelector;

public final class ImpLensContainerFragment extends LensWebAppContainerWithAccountSelector<ImpLensWebAppFragment> {

	@Override
	public ImpLensWebAppFragment createChildWebAppFragment() {
		return ImpLensWebAppFragment.getImpDashFragmentInstance(getArguments());
	}

}
