/*
 * Turns a scanner's result contracts into the launch intent for a quotes screen, and hosts a
 * QuotesFromScannerFragment that takes the same intent extras as its arguments. createStartIntent
 * wraps each result conid in a parcelable quote item and adds the scanner's id, name and read-only
 * flag. The fragment and its subscription read these extras back under the same key strings, so
 * the keys must stay in step across these files.
 */
package com.lannelor.activity.quotes;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import java.util.List;

import scanner.ScannerContentWithResults;

public class QuotesFromScannerActivity extends QuotesSearchActivity {

	static public Intent createStartIntent(Context context,ScannerContentWithResults scanner,boolean collapseStackOnDone) {
		List<ConidEx> conidexes = scanner.scannerResult();
		// Returns null instead of an intent when there is no context or the scan returned no
		// contracts, so callers must check the result before starting it.
		if( context == null || conidexes == null || conidexes.size()<=0 ) return null;
	    Intent intent = new Intent(context, QuotesFromScannerActivity.class);
		int sz = conidexes.size();
		ContractSelectedParcelable[] quoteParams = new ContractSelectedParcelable[sz];
		for(int i=0;i<sz;++i){
			quoteParams[i] = new ContractSelectedParcelable(new QuotePersistentItem(conidexes.get(i)));
		}
		intent.putExtra("com.lannelor.quotes.contracts", quoteParams);
		// The page name is added only when the scanner has one; otherwise the subscription's init
		// reads null for it.
		if( BaseUtils.isNotNull(scanner.name()) ) {
			intent.putExtra("com.lannelor.quotes.pageName", scanner.name());
		}
		intent.putExtra("com.lannelor.activity.QuotesFromScannerActivity.scannerId",scanner.id());
		intent.putExtra("com.lannelor.activity.QuotesFromScannerActivity.scannerReadOnly",scanner.readOnly());

		intent.putExtra("com.lannelor.activity.transparent",true);
		// The flag is written only when true, but the fragment reads it with getBoolean, so a
		// missing key reads as false and the outcome is the same.
		if( collapseStackOnDone ) {
			intent.putExtra("com.lannelor.intent.collapse.stack.on.done",collapseStackOnDone);
		}

	    return intent;
	}

	@Override
	public BaseRegularQuotesFragment createFragment() {
		BaseRegularQuotesFragment fragment = new QuotesFromScannerFragment();
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_OK to the caller, so leaving this screen is never returned as
		// a cancel.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_privacy_back;
	}

}
