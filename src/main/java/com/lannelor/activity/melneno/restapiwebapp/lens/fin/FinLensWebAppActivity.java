/*
 * Activity that shows the fin lens by reusing the impact lens activity with a fin lens container
 * fragment in its place.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.fin;

import android.content.Context;
import android.content.Intent;

import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebActivity;

public class FinLensWebAppActivity extends ImpLensWebActivity<FinLensContainerFragment> {

	public static Intent getStartIntent(Context context) {
		return new Intent(context, FinLensWebAppActivity.class);
	}

	@Override
	public FinLensContainerFragment createFragment() {
		final FinLensContainerFragment fragment = new FinLensContainerFragment();
		// The intent extras become the fragment arguments, which the container then forwards to
		// its child web app fragment.
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

}
