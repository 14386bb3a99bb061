/*
 * Scanners variant of the watchlist library activity. It creates a ScannersLibraryWebAppFragment
 * from the launching intent's extras, uses a transparent window, and opens contract search for a
 * result.
 */
package com.lannelor.activity.fenlemex;

import android.view.View;

import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.QueryContractStarter;

public class ScannersWebAppActivity extends WatchlistLibraryWebAppActivity<ScannersLibraryWebAppFragment> {

   @Override
   public ScannersLibraryWebAppFragment createFragment() {
      ScannersLibraryWebAppFragment fragment = new ScannersLibraryWebAppFragment();
      fragment.setArguments(getIntent().getExtras());
      return fragment;
   }

   @Override public boolean isTransparent() {
      return true;
   }

   @Override public View.OnClickListener getSearchClickListener() {
      // SEARCH_CONTRACT_REQUEST_CODE is the code ScannersLibraryWebAppFragment checks to force a
      // resubscribe on cancel.
      return v -> startActivityForResult(QueryContractStarter.simpleQueryContractIntent(ScannersWebAppActivity.this), ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE);
   }
}
