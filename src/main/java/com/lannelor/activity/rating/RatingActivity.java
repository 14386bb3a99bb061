package com.lannelor.activity.rating;

import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;

/**
 * Screen that hosts a single RatingFragment under a back-arrow title bar.
 */
public class RatingActivity extends BaseSingleFragmentActivity<RatingFragment> {
    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * The title bar's navigation control acts as a back press, so it leaves the screen.
     */
    @Override
    public void onNavMenuClick(View v) {
        onBackPressed();
    }

    @Override
    public RatingFragment createFragment() {
        // The launching intent's extras (e.g. "no_collapse") become the fragment's arguments.
        RatingFragment fragment = new RatingFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
