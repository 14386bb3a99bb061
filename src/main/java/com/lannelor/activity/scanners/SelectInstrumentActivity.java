/*
 * Reuses the scanners list layout for choosing an instrument, with SelectInstrumentActLogic
 * driving the view. When the scanner type screen returns a successful result, its data becomes
 * this activity's result and the activity finishes.
 */
package com.lannelor.activity.scanners;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.scanners.ISelectInstrumentProvider;
import com.lannelor.shared.activity.scanners.SelectInstrumentActLogic;
import com.lannelor.shared.util.ActivityRequestCodes;

import control.AllowedFeatures;

public class SelectInstrumentActivity extends BaseActivity implements ISelectInstrumentProvider, IPageConfigurable {
	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		setContentView(R.layout.scanners_list);
		// The toolbar navigation icon acts as the back button.
		getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The logic object is kept only by whatever init stores, as this activity holds no
		// reference to it.
		new SelectInstrumentActLogic().init(this, getWindow().getDecorView());
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		// A successful scanner type result is passed back unchanged; the base handler still runs
		// afterwards, unlike in SelectScannerTypeActivity.
		if (requestCode == ActivityRequestCodes.REQUEST_SCANNER_TYPE &&
			resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
		super.onActivityResultGuarded(requestCode, resultCode, data);
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_default_back;
	}

	@Override
	public boolean supportsTheming() {
		return true;
	}

	@Override
	public boolean configItemsPresent() {
		// Config items appear only when feedback is allowed.
		return AllowedFeatures.allowFeedback();
	}
}
