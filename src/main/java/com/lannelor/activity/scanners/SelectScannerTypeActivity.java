/*
 * Reuses the scanners list layout for choosing a scanner type, driven by a
 * SelectScannerTypeActLogic held in a field. A successful result from the filter screen is
 * forwarded as this activity's own result and the activity finishes; other results go to the base
 * handler.
 */
package com.lannelor.activity.scanners;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.scanners.ISelectScannerTypeProvider;
import com.lannelor.shared.activity.scanners.SelectScannerTypeActLogic;
import com.lannelor.shared.util.ActivityRequestCodes;

public class SelectScannerTypeActivity extends BaseActivity
                                       implements ISelectScannerTypeProvider {
	private SelectScannerTypeActLogic m_logic;

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		setContentView(R.layout.scanners_list);
		// The toolbar navigation icon behaves like the back button.
		getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		m_logic = new SelectScannerTypeActLogic();
		// init receives the decor view, so the logic can reach the whole window's views.
		m_logic.init(this, getWindow().getDecorView());
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode,
										Intent data) {
		// Only a successful filter result closes this screen with its data; every other result,
		// including a cancelled filter, goes to the base handler and the screen stays open.
		if (requestCode == ActivityRequestCodes.REQUEST_SCANNER_FILTER &&
	    	resultCode == RESULT_OK) {
	        setResult(RESULT_OK, data);
	        finish();
		}
		else {
		    super.onActivityResultGuarded(requestCode, resultCode, data);
		}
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
