/*
 * Screen that shows a single ImpactOptionExpirationListFragment below a custom title bar.
 */
package com.lannelor.impact.options;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;

/**
 * Impact list of the option positions near expiration; hosts ImpactOptionExpirationListFragment.
 */
public class ImpactOptionExpirationActivity extends BaseSingleFragmentActivity<ImpactOptionExpirationListFragment> {

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_feedback_faq_back;
    }

    @Override
    public ImpactOptionExpirationListFragment createFragment() {
        // Returns a new fragment on every call from the base class.
        return new ImpactOptionExpirationListFragment();
    }
}
