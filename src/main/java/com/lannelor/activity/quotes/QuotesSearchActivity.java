/*
 * Base screen for quotes lists that are not the navigation root, such as search or scanner
 * results. It hosts a QuotesSearchFragment fed with the intent extras, uses a back-button title
 * layout, and turns off the options menu, the search button and tooltips. The navigation button
 * behaves as back.
 */
package com.lannelor.activity.quotes;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.lannelor.handydsa.R;

public class QuotesSearchActivity extends QuotesActivity {

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);
		View view = findViewById(R.id.header_label);
		if( view != null ) {
			// Runs after super.onCreateGuarded so the layout exists; the header view is optional.
			view.setBackgroundDrawable(null);
		}
	}

	@Override
	public BaseRegularQuotesFragment createFragment() {
		BaseRegularQuotesFragment fragment = new QuotesSearchFragment();
		// The intent extras become the fragment arguments, so the subscription can read the
		// contracts and the page name.
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_default_back;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public View.OnClickListener getSearchClickListener() {
		return null; // No Search
	}

	@Override
	public boolean supportsTooltips() {
		return false;
	}

	@Override
	public void onNavMenuClick(View view) {
		// on back
		onBackPressed();
	}

	@Override
	public boolean isNavigationRoot() {
		return false;
	}

}
