/*
 * Hosts a single ChainSettingsFragment, built from the launching intent's extras, under a themed
 * toolbar titled with the settings string. The toolbar's navigation view and the system back press
 * both go to the fragment's saveAndExit, so leaving this screen runs the validity check and ends
 * with RESULT_OK.
 */
package com.lannelor.activity.combo.chainsettings;

import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;

public class ChainSettingsActivity extends BaseSingleFragmentActivity {

	/**
	 * Request code for starting this screen for a result; saveAndExit always sets RESULT_OK with
	 * no data intent.
	 */
	public static final int REQUEST_CHAIN_SETTINGS = 666;

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);

		TwsToolbar tws_toolbar = getTwsToolbar();
		tws_toolbar.setTitleText(L.getString(R.string.SETTINGS));
		tws_toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * The default back behaviour is replaced; the fragment's logic finishes the activity itself.
	 */
	@Override
	public void onBackPressed() {
		((ChainSettingsFragment) fragment()).saveAndExit();
	}

	@Override
	public ChainSettingsFragment createFragment() {
		ChainSettingsFragment fragment = new ChainSettingsFragment();
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_default_back;
	}

	@Override
	public boolean supportsTheming() {
		return true;
	}


}
