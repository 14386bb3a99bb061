/*
 * Generic activity that hosts a lens container fragment with an account selector. By default it
 * builds an impact lens container from its intent extras; subclasses such as the fin lens activity
 * override the fragment factory.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.impact;

import android.content.Context;
import android.content.Intent;

import com.lannelor.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import com.lannelor.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;
import com.lannelor.handydsa.R;

public class ImpLensWebActivity<Frag extends ContainerForWebAppWithAccountSelector> extends BaseLeafWebActivityAccountSelectorAware<Frag> {

	public static Intent getStartIntent(Context context) {
		// Always targets this class itself, so a subclass needs its own start intent to launch
		// itself.
		return new Intent(context, ImpLensWebActivity.class);
	}

	@Override
	public Frag createFragment() {
		final ImpLensContainerFragment fragment = new ImpLensContainerFragment();
		fragment.setArguments(getIntent().getExtras());
		// The unchecked cast holds only when Frag is the impact container or a supertype of it; a
		// subclass with another Frag must override this method, as the fin lens activity does.
		return (Frag) fragment;
	}

	@Override
	public int customTitleLayoutId() {
		// Root screens get the three-dot title layout, and all other screens get the back title
		// layout.
		return openInRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back;
	}

}
